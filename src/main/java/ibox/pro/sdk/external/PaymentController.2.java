package ibox.pro.sdk.external;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Layout;

import ibox.pro.sdk.external.entities.APIGetHistoryResult;
import ibox.pro.sdk.external.entities.APIResult;
import ibox.pro.sdk.external.entities.AbstractEntity;
import ibox.pro.sdk.external.entities.TransactionItem;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import ru.ibox.hardware.reader.bbpos.WisePad2PlusReaderHandler;

/**
 * A service class which responsible for the entire process of payment.
 */
public class PaymentController {

    private static PaymentController instance;
    private Context mAppContext;
    private String mBtReaderAddress;
    private CancelPaymentContext mCancelPaymentContext;
    private volatile int mEmvRetriesCount;
    private volatile boolean mIsPaymentInProgress;
    private PaymentContext mPaymentContext;
    private PaymentWorker mPaymentWorker;
    private String mReaderConfig;
    private boolean mSingleStepEMV;
    private final SessionData mSessionData;
    private ReaderHelper mReaderHelper;
    private PaymentHandler mPaymentHandler;

    /**
     * Thread safe http client.
     */
    private static class HttpClientFactory {

        private static DefaultHttpClient client;

        public synchronized static DefaultHttpClient getThreadSafeClient(int timeout) {

            if (client != null)
                return client;

            client = new DefaultHttpClient();

            ClientConnectionManager mgr = client.getConnectionManager();
            HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, timeout);

            client = new DefaultHttpClient(
                    new ThreadSafeClientConnManager(params,
                            mgr.getSchemeRegistry()), params);

            return client;
        }
    }

    /**
     * A class for handling API requests.
     */
    private static class APIClient {

        /**
         * API timeout for cash payments.
         */
        public static final int CASH_TIMEOUT = 10000;

        /**
         * Default API timeout.
         */
        public static final int DEFAULT_TIMEOUT = 60000;

        /**
         * Date formatter.
         */
        private static final SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        /**
         * Hardware data formatter.
         */
        private static SimpleDateFormat hdDTstamp = new SimpleDateFormat("yyyyMMddHHmmss");

        /**
         * Calculates MD5 hash.
         *
         * @param in string input value.
         * @return MD5 hash.
         */
        private static String md5(String in) {

            MessageDigest digest;
            String result = null;
            try {
                digest = MessageDigest.getInstance("MD5");
                digest.reset();
                digest.update(in.getBytes());
                byte[] a = digest.digest();
                int len = a.length;
                StringBuilder sb = new StringBuilder(len << 1);
                for (int i = 0; i < len; i++) {
                    sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
                    sb.append(Character.forDigit(a[i] & 0x0f, 16));
                }
                result = sb.toString().toUpperCase(Locale.ENGLISH);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }

        /**
         * Add the hardware data to API request.
         *
         * @param context application context.
         * @param pack    request data.
         * @throws JSONException
         * @throws NullPointerException
         */
        private static void addHardwareDataToRequest(Context context, JSONObject pack) throws JSONException, NullPointerException, PackageManager.NameNotFoundException {

            pack.put("AppID", "ibox.pro.sdk");
            pack.put("DeviceID", Consts.HData.GetString(context, "device_id"));
            pack.put("DeviceType", Consts.HData.GetString(context, "DeviceType"));
            pack.put("datetime", hdDTstamp.format(new Date()));
            pack.put("BuildNumber", "1.5.4.0");
            pack.put("Lang", context.getResources().getConfiguration().locale.getLanguage());
            pack.put("OS", "Android");
            pack.put("OSVersion", Build.VERSION.RELEASE);
            pack.put("PhoneManufacturer", Build.MANUFACTURER);
            pack.put("PhoneModel", Build.MODEL);
            pack.put("AppFramework", "java");
            pack.put("Lang", Consts.HData.Lang);
            float timeZone = (float) (Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET)) / 3600000;
            String GMT = String.format(Locale.ENGLISH, "%.1f", timeZone % 24);
            pack.put("GMT", GMT);
            LocationMngr.Location location = LocationMngr.getInstance().getCurrentLocation();
            if (location != null) {
                pack.put("Latitude", location.getLatitude());
                pack.put("Longitude", location.getLongitude());
            }
        }

        /**
         * Send request package to the server.
         *
         * @param context       application context.
         * @param url           URL to which the package is to be sent.
         * @param methodsDatas  package body.
         * @param account       account data.
         * @param requestTimout timout.
         * @return API response.
         */
        private static String sendRequestPackage(Context context, String url, ArrayList<HashMap<String, Object>> methodsDatas, SessionData account, int requestTimout) {
            String str = null;
            try {
                HttpPost post = new HttpPost(url);
                JSONObject data = new JSONObject();

                JSONArray methods = new JSONArray();

                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                Charset chars = Charset.forName("UTF-8");
                if (methodsDatas != null)
                    for (HashMap<String, Object> methodData : methodsDatas) {
                        JSONObject methodObj = new JSONObject();
                        if (methodData != null)
                            for (Map.Entry<String, Object> entry : methodData.entrySet()) {
                                Object val = entry.getValue();
                                if (val != null) {
                                    if (val instanceof byte[]) {
                                        ByteArrayBody body = new ByteArrayBody((byte[]) val, "application/octet-stream", entry.getKey());
                                        FormBodyPart formBodyPart = new FormBodyPart(entry.getKey(), body);
                                        entity.addPart(formBodyPart);
                                    } else if (val instanceof JSONObject) {
                                        methodObj.put(entry.getKey(), (JSONObject) val);
                                    } else
                                        methodObj.put(entry.getKey(), val.toString());
                                }
                            }
                        methods.put(methodObj);
                    }

                JSONObject params = new JSONObject();
                addHardwareDataToRequest(context, params);

                data.put("Method", methods);
                data.put("Params", params);

                String json = data.toString();
                if (account != null && account.hasAccountData()) {
                    entity.addPart("Login", new StringBody(account.getEmail()));
                    String signature = md5(json + account.getPassword());
                    entity.addPart("Signature", new StringBody(signature));
                }

                StringBody json_body = new StringBody(data.toString(), chars);
                FormBodyPart json_formBodyPart = new FormBodyPart("Request", json_body);
                entity.addPart(json_formBodyPart);

                post.setEntity(entity);

                DefaultHttpClient httpClient = HttpClientFactory.getThreadSafeClient(requestTimout);
                HttpResponse response = httpClient.execute(post);
                str = EntityUtils.toString(response.getEntity());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return str;
        }
    }

    /**
     * The data for the session.
     */
    private class SessionData implements Serializable {

        private static final long serialVersionUID = 6517507325136210952L;

        /**
         * The email of the account.
         */
        private String email;

        /**
         * The password of the account.
         */
        private String password;

        /**
         * The processing center.
         */
        private String processing;

        /**
         * The processing instance.
         */
        private String instance;

        /**
         * Sets the email of the account.
         *
         * @param email email address to log in.
         */
        public void setEmail(String email) {
            this.email = email;
            if (email != null && email.contains(":")) {
                String[] parts = email.split(":");
                this.email = parts[0];
                this.instance = parts[1];
            } else
                this.instance = null;
        }

        /**
         * Gets the email of the account.
         *
         * @return The email of the account.
         */
        public String getEmail() {
            return email;
        }

        /**
         * Sets the password of the account.
         *
         * @param password password to log in.
         */
        public void setPassword(String password) {
            this.password = password;
        }

        /**
         * Gets the password of the account.
         *
         * @return The password of the account.
         */
        public String getPassword() {
            return password;
        }

        /**
         * Sets the processing center.
         *
         * @param processing processing ID.
         */
        public void setProcessing(String processing) {
            this.processing = processing;
        }

        /**
         * Gets the processing center.
         *
         * @return The processing center.
         */
        public String getProcessing() {
            return processing;
        }

        /**
         * Check whether there is credentials was saved.
         *
         * @return true if credentials existential is legal, false otherwise.
         */
        public boolean hasAccountData() {
            return email != null && email.length() > 0 && password != null && password.length() > 0;
        }

        /**
         * Gets the processing instance.
         *
         * @return The processing instance.
         */
        public String getInstance() {
            return instance;
        }
    }

    /**
     * Supported currencies with their numeric code and exponent.
     */
    public enum Currency {
        RUB(643, 2),
        VND(704, 0);

        private int code;
        private int e;

        Currency(int code, int e) {
            this.code = code;
            this.e = e;
        }

        int getCode() {
            return code;
        }

        int getE() {
            return e;
        }
    }

    /**
     * Kind of payment reversal.
     */
    public enum ReverseAction {
        CANCEL("Cancel"),
        RETURN("Return");

        private String value;

        ReverseAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Type of payment input.
     */
    public enum PaymentInputType {
        SWIPE(2),
        CHIP(3),
        NFC(4),
        CASH(10);

        private int value;

        PaymentInputType(int value) {
            this.value = value;
        }
    }

    /**
     * Result of a print operation.
     */
    public enum PrintResult {
        SUCCESS,
        NO_PAPER,
        WRONG_CMD,
        OVERHEAT,
        TIMEOUT,
        PRINTER_ERROR
    }

    /**
     * Events reported by the card reader.
     */
    public enum ReaderEvent {
        CONNECTED,
        DISCONNECTED,
        START_INIT,
        INIT_SUCCESSFULLY,
        INIT_FAILED,
        EJECT_CARD_TIMEOUT,
        SWIPE_CARD,
        EMV_TRANSACTION_STARTED,
        NFC_TRANSACTION_STARTED,
        WAITING_FOR_CARD,
        PAYMENT_CANCELED,
        EJECT_CARD,
        BAD_SWIPE,
        LOW_BATTERY
    }

    /**
     * Errors of the payment process.
     */
    public enum PaymentError {
        CONNECTION_ERROR,
        SERVER_ERROR,
        TRANSACTION_NULL_OR_EMPTY,
        NO_SUCH_TRANSACTION,
        EMV_ERROR,
        EMV_TERMINATED,
        EMV_DECLINED,
        EMV_CANCEL,
        EMV_CARD_ERROR,
        EMV_CARD_BLOCKED,
        EMV_DEVICE_ERROR,
        EMV_CARD_NOT_SUPPORTED,
        EMV_ZERO_TRAN_EMV,
        EMV_NOT_ALLOWED,
        NFC_NOT_ALLOWED
    }

    /**
     * Stops the current payment worker and wakes up threads waiting on the reader.
     */
    private void interrupt() {
        if (mPaymentWorker != null) {
            mPaymentWorker.interrupt();
        }
        if (mReaderHelper != null) {
            synchronized (mReaderHelper.lock) {
                mReaderHelper.lock.notifyAll();
            }
            synchronized (mReaderHelper.selectAppLock) {
                mReaderHelper.selectAppLock.notifyAll();
            }
            if (mReaderHelper.readerHandler != null) {
                mReaderHelper.readerHandler.finalizeTransaction();
            }
        }
        mPaymentWorker = null;
        mIsPaymentInProgress = false;
    }

    public static PaymentController getInstance() {
        if (instance == null) {
            synchronized (PaymentController.class) {
                if (instance == null) {
                    instance = new PaymentController();
                }
            }
        }
        return instance;
    }

    public void onCreate(Context context, Bundle savedInstanceState) throws IllegalStateException {
        if (savedInstanceState != null) {
            mSessionData.setEmail(savedInstanceState.getString("ibox.pro.sdk.external.PaymentController.email"));
            mSessionData.setPassword(savedInstanceState.getString("ibox.pro.sdk.external.PaymentController.password"));
            mReaderConfig = savedInstanceState.getString("ibox.pro.sdk.external.PaymentController.config");
            ReaderType readerType = ReaderType.valueOf(savedInstanceState.getString("ibox.pro.sdk.external.PaymentController.reader"));
            mReaderHelper.setReaderHandler(context, readerType,
                    savedInstanceState.getString("ibox.pro.sdk.external.PaymentController.address"), mReaderConfig);
            mSingleStepEMV = savedInstanceState.getBoolean("ibox.pro.sdk.external.PaymentController.singlestep");
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putString("ibox.pro.sdk.external.PaymentController.email", mSessionData.getEmail());
        outState.putString("ibox.pro.sdk.external.PaymentController.password", mSessionData.getPassword());
        outState.putString("ibox.pro.sdk.external.PaymentController.reader", mReaderHelper.readerType.name());
        outState.putString("ibox.pro.sdk.external.PaymentController.address", mBtReaderAddress);
        outState.putString("ibox.pro.sdk.external.PaymentController.config", mReaderConfig);
        outState.putBoolean("ibox.pro.sdk.external.PaymentController.singlestep", mSingleStepEMV);
    }

    public void onDestroy() {
        mReaderHelper.stop();
    }

    public void enable() {
        if (!mReaderHelper.readerHandler.isConnected()) {
            mReaderHelper.stop();
            mReaderHelper.start();
        } else {
            mReaderHelper.resume();
        }
    }

    public void disable() {
        mReaderHelper.pause();
        interrupt();
    }

    public boolean isConnected() {
        return mReaderHelper.readerHandler == null ? false : mReaderHelper.readerHandler.isConnected();
    }

    public ArrayList<BluetoothDevice> getBluetoothDevices(Context context) {
        return new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
    }

    public void setPaymentControllerListener(PaymentControllerListener listener) {
        mPaymentHandler.setListener(listener);
    }

    public void setCredentials(String email, String password) {
        mSessionData.setEmail(email);
        mSessionData.setPassword(password);
        mSessionData.setProcessing(null);
    }

    public void setReaderType(Context context, ReaderType readerType, String deviceAddress) throws IllegalStateException {
        setReaderType(context, readerType, deviceAddress, null);
    }

    private void setReaderType(Context context, ReaderType readerType, String deviceAddress, String config)
            throws IllegalStateException {
        if (mIsPaymentInProgress) {
            throw new IllegalStateException("payment is already in progress");
        }
        mReaderConfig = config;
        mReaderHelper.setReaderHandler(context, readerType, deviceAddress, mReaderConfig);
    }

    public ReaderType getReaderType() {
        return mReaderHelper != null && mReaderHelper.readerHandler != null ? mReaderHelper.readerType : null;
    }

    /**
     * Prints text on the reader's printer; only the P16R reader supports it.
     */
    public PrintResult printText(String text, Layout.Alignment alignment) throws IllegalStateException {
        if (getReaderType() != ReaderType.P16R) {
            throw new IllegalStateException("operation is not supported for selected reader");
        }
        return ((WisePad2PlusReaderHandler) mReaderHelper.readerHandler).printText(text, alignment);
    }

    public void setSingleStepEMV(boolean singleStepEMV) {
        mSingleStepEMV = singleStepEMV;
    }

    public boolean isSingleStepEMV() {
        return mSingleStepEMV;
    }

    public void startAutoConfig() throws IllegalStateException {
        if (mIsPaymentInProgress) {
            throw new IllegalStateException("payment is already in progress");
        }
        mReaderHelper.startAutoConfig();
    }

    public void startPayment(Context context, PaymentContext paymentContext) throws PaymentException {
        if (isPaymentInProgress()) {
            throw new PaymentException("payment is already in progress");
        }
        if (paymentContext == null || paymentContext.getAmount() < 0.0 || paymentContext.getCurrency() == null) {
            throw new PaymentException("invalid input data");
        }
        mPaymentWorker = null;
        mAppContext = context;
        mPaymentContext = paymentContext;
        mCancelPaymentContext = null;
        mEmvRetriesCount = 0;
        if (!isPaymentRegular()) {
            if (mPaymentContext.isCash()) {
                PaymentWorker paymentWorker = new PaymentWorker(mAppContext, mPaymentContext);
                paymentWorker.setInputType(PaymentInputType.CASH);
                paymentWorker.start();
            } else {
                mReaderHelper.reset();
                mReaderHelper.startEMVonInsert = true;
                mReaderHelper.setCurrencyName(paymentContext.getCurrency().name());
                if (paymentContext.getNFC()) {
                    mReaderHelper.readerHandler.setAcceptEMV(false);
                    mReaderHelper.readerHandler.setAcceptNFC(false);
                }
                mReaderHelper.resume();
            }
        } else {
            PaymentWorker paymentWorker = new PaymentWorker(mAppContext, mPaymentContext);
            paymentWorker.setInputType(PaymentInputType.SWIPE);
            paymentWorker.start();
        }
    }

    public void reversePayment(Context context, String transactionID, ReverseAction action, Double amountToReverse,
            Currency currency) throws PaymentException {
        if (isPaymentInProgress()) {
            throw new PaymentException("payment is already in progress");
        }
        if (transactionID == null || action == null) {
            throw new PaymentException("invalid input data");
        }
        mPaymentWorker = null;
        mAppContext = context;
        mPaymentContext = null;
        mCancelPaymentContext = new CancelPaymentContext(transactionID, action);
        mCancelPaymentContext.setCurrency(currency);
        if (amountToReverse != null) {
            if (amountToReverse < 0.0) {
                throw new PaymentException("invalid amount");
            }
            mCancelPaymentContext.setReturnAmount(amountToReverse.doubleValue());
        }
        new PaymentWorker(mAppContext, mCancelPaymentContext).start();
    }

    public APIResult adjust(Context context, String transactionID, String receiptPhone, String receiptEmail,
            byte[] signature) {
        return APIClient.Payment.adjust(context, mSessionData, transactionID, receiptEmail, receiptPhone, signature);
    }

    public APIResult adjust(Context context, int regularID, byte[] signature) {
        return APIClient.Schedule.adjust(context, mSessionData, regularID, signature);
    }

    public APIResult adjustReverse(Context context, String transactionID, String receiptPhone, String receiptEmail,
            byte[] signature) {
        return APIClient.Reverse.adjust(context, mSessionData, transactionID, receiptEmail, receiptPhone, signature);
    }

    public APIGetHistoryResult getHistory(Context context, int page) {
        return APIClient.Report.getHistory(context, mSessionData, page, null);
    }

    public APIGetHistoryResult getTransactionByID(Context context, String transactionID) {
        return APIClient.Report.getTransactionByID(context, mSessionData, transactionID);
    }

    public APIResult submitFiscal(Context context, String transactionID, int printerID, int docID, int CVC, int shift) {
        return APIClient.Payment.submitFiscal(context, mSessionData, transactionID, printerID, shift, CVC, docID);
    }

    public boolean isPaymentInProgress() {
        return mIsPaymentInProgress;
    }

    private boolean isPaymentRegular() {
        return mPaymentContext instanceof RegularPaymentContext;
    }

    private boolean isPaymentReverse() {
        return mCancelPaymentContext != null;
    }

    private boolean handleError(PaymentError error, String errorMessage) {
        Message message = mPaymentHandler.obtainMessage(1);
        Bundle bundle = new Bundle();
        bundle.putInt("errorOrdinal", error.ordinal());
        bundle.putString("errorMessage", errorMessage);
        message.setData(bundle);
        if (mReaderHelper != null && mReaderHelper.readerHandler != null) {
            mReaderHelper.readerHandler.finalizeTransaction();
        }
        return mPaymentHandler.sendMessage(message);
    }

    /**
     * Forwards a reader event; during a payment only connection changes are forwarded.
     */
    private void handleReaderEvent(ReaderEvent event) {
        if (!isPaymentInProgress() || event == ReaderEvent.CONNECTED || event == ReaderEvent.DISCONNECTED) {
            Message message = mPaymentHandler.obtainMessage(2, event.ordinal(), 0);
            mPaymentHandler.sendMessage(message);
        }
    }

    private boolean handlePaymentFinish(PaymentResultContext paymentResult) {
        mEmvRetriesCount = 0;
        mReaderHelper.pause();
        Message message = mPaymentHandler.obtainMessage(3);
        Bundle bundle = new Bundle();
        bundle.putSerializable("paymentResult", paymentResult);
        message.setData(bundle);
        if (mReaderHelper != null && mReaderHelper.readerHandler != null) {
            mReaderHelper.readerHandler.finalizeTransaction();
        }
        return mPaymentHandler.sendMessage(message);
    }

    /**
     * Falls back to a swipe payment when the listener agrees after a failed schedule creation.
     */
    private void handleScheduleCreationFailed(PaymentError error, String errorMessage) {
        if (mPaymentHandler.mListener != null && mPaymentHandler.mListener.onScheduleCreationFailed(error, errorMessage)) {
            PaymentWorker paymentWorker = new PaymentWorker(mAppContext, mPaymentContext);
            paymentWorker.setInputType(PaymentInputType.SWIPE);
            paymentWorker.start();
        }
    }

    private boolean handleConfirmSchedule(List<Map.Entry<Date, Double>> steps, double totalAmount) {
        return mPaymentHandler.mListener == null ? false
                : mPaymentHandler.mListener.onConfirmSchedule(steps, totalAmount);
    }

    private int handleSelectApplication(List<String> apps) {
        return mPaymentHandler.mListener == null ? 0 : mPaymentHandler.mListener.onSelectApplication(apps);
    }

    private boolean handleCancellationTimeout() {
        return mPaymentHandler.mListener == null ? false : mPaymentHandler.mListener.onCancellationTimeout();
    }

    /**
     * Context of the payment reversal process.
     */
    private static class CancelPaymentContext {
        /**
         * ID of the transaction to be canceled.
         */
        private String transactionID;

        /**
         * Current Action.
         */
        private ReverseAction action;

        /**
         * Transaction to cancel.
         */
        private TransactionItem transactionToCancel;

        /**
         * Result of the payment process.
         */
        private APIResult transactionResult;

        /**
         * Amount to be returned.
         */
        private Double returnAmount;

        /**
         * Transaction currency.
         */
        private Currency currency;

        /**
         * Creates new instance of cancel payment context.
         */
        public CancelPaymentContext(String transactionID, ReverseAction action) {
            this.transactionID = transactionID;
            this.action = action;
        }

        /**
         * Gets transaction id to be cancelled.
         *
         * @return Transaction ID
         */
        public String getTransactionID() {
            return transactionID;
        }

        /**
         * Sets the action that will be performed.
         *
         * @param action the action.
         */
        public void setAction(ReverseAction action) {
            this.action = action;
        }

        /**
         * Gets the action.
         *
         * @return Action of the current reversal payment process
         */
        public ReverseAction getAction() {
            return action;
        }

        /**
         * Sets transaction to be cancelled.
         *
         * @param transactionToCancel transaction object to be cancelled.
         */
        public void setTransactionToCancel(TransactionItem transactionToCancel) {
            this.transactionToCancel = transactionToCancel;
        }

        /**
         * Gets transaction to be cancelled.
         *
         * @return a transaction to cancel.
         */
        public TransactionItem getTransactionToCancel() {
            return transactionToCancel;
        }

        /**
         * Gets result of reverse a transaction.
         *
         * @return a transaction result of the reverse transaction.
         */
        public APIResult getTransactionResult() {
            return transactionResult;
        }

        /**
         * Sets result of reverse a transaction.
         *
         * @param transactionResult transaction result.
         */
        public void setTransactionResult(APIResult transactionResult) {
            this.transactionResult = transactionResult;
        }

        /**
         * Gets amount to be returned.
         *
         * @return Amount to be returned.
         */
        public Double getReturnAmount() {
            return returnAmount;
        }

        /**
         * Sets amount to be returned.
         *
         * @param returnAmount amount to be returned.
         */
        public void setReturnAmount(Double returnAmount) {
            this.returnAmount = returnAmount;
        }

        /**
         * Gets currency of reversal payment.
         *
         * @return Currency of reversal payment.
         */
        public Currency getCurrency() {
            return currency;
        }

        /**
         * Sets currency for the reversal payment.
         *
         * @param currency currency for the reversal payment.
         */
        public void setCurrency(Currency currency) {
            this.currency = currency;
        }
    }

    /**
     * The application configuration container.
     */
    private class Configuration extends AbstractEntity {

        /**
         * Creates new instance of application configuration.
         *
         * @param json application configuration data.
         */
        public Configuration(JSONObject json) {
            super(json);
        }

        /**
         * Gets the init string configured for the given manufacturer and model.
         *
         * @param vendor manufacturer key.
         * @param model  model key.
         * @return init string, or null if absent.
         */
        private String getConfiguration(String vendor, String model) {
            try {
                if (getJSON().has(vendor)
                        && !getJSON().isNull(vendor)
                        && getJSON().getJSONObject(vendor).has(model)
                        && !getJSON().getJSONObject(vendor).isNull(model))
                    return getJSON().getJSONObject(vendor).getJSONObject(model).getString("InitString");
            } catch (JSONException ignored) {
            }
            return null;
        }
    }

}
