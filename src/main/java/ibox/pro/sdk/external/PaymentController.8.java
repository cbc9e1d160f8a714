package ibox.pro.sdk.external;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import java.io.Serializable;
import java.util.List;

import ru.ibox.hardware.reader.IReaderHandler;
import ru.ibox.hardware.reader.ReaderListener;
import ru.ibox.hardware.reader.bbpos.AbstractBbposReader;
import ru.ibox.hardware.reader.bbpos.WisePad2PlusReaderHandler;
import ru.ibox.hardware.reader.bbpos.WisePad2ReaderHandler;
import ru.ibox.hardware.reader.bbpos.WisePadReaderHandler;
import ru.ibox.hardware.reader.bbpos.WisePosReaderHandler;
import ru.ibox.hardware.reader.qpos.QPOSHandler;
import ru.ibox.hardware.reader.qpos.QPOSMiniHandler;

public class PaymentController {

    private Context mAppContext;
    private String mBtReaderAddress;
    private CancelPaymentContext mCancelPaymentContext;
    private PaymentContext mPaymentContext;
    private PaymentWorker mPaymentWorker;
    private ReaderHelper mReaderHelper;
    private PaymentHandler mPaymentHandler;

    //**********************************************************************************************
    // Reader helper
    //**********************************************************************************************

    private class ReaderHelper implements ReaderListener {

        private IReaderHandler readerHandler;
        private ReaderType readerType;
        private String processOnlineResult;
        private boolean startEMVonInsert = true;
        private final Object lock = new Object();
        private final Object selectAppLock = new Object();
        private Configuration configuration;

        /**
         * The previous handler is stopped before it is replaced, so it no longer reports events
         * once the new one exists.
         */
        private void setReaderHandler(Context context, ReaderType readerType, String address, String config) {
            if (readerHandler != null)
                readerHandler.stop();

            // Without an explicit config, the configuration for this device's manufacturer and
            // model is requested.
            if (config == null && configuration != null) {
                // request reader configuration for this device
                configuration.getConfiguration(Build.MANUFACTURER, Build.MODEL);
            }

            this.readerType = readerType;
            // This writes the controller-wide address, not a field of the helper.
            mBtReaderAddress = address;

            // readers without USB support can't use the usb mode address
            if (readerType != null && !readerType.isUsbSupported() && mBtReaderAddress != null && mBtReaderAddress.equalsIgnoreCase("usb_mode"))
                mBtReaderAddress = "";

            switch (readerType) {
                case P15:
                    readerHandler = new WisePadReaderHandler(context, mBtReaderAddress, this);
                    break;
                case P16:
                    readerHandler = new WisePad2ReaderHandler(context, mBtReaderAddress, this, mBtReaderAddress != null && mBtReaderAddress.equalsIgnoreCase("usb_mode"));
                    break;
                case P16R:
                    readerHandler = new WisePad2PlusReaderHandler(context, mBtReaderAddress, this);
                    break;
                case M17:
                    // M17 is obtained through getInstance with no address, because the type is not
                    // wireless.
                    readerHandler = WisePosReaderHandler.getInstance(context, this);
                    break;
                case P17:
                    readerHandler = new QPOSMiniHandler(context, mBtReaderAddress, this, mBtReaderAddress != null && mBtReaderAddress.equalsIgnoreCase("usb_mode"));
                    break;
            }
        }

        /**
         * For wireless types, btPosition must be a valid index into getBluetoothDevices(context).
         * Other types get a null address. A null type does nothing.
         */
        public void setReaderHandler(Context context, ReaderType readerType, int btPosition, String config) {
            if (readerType != null)
                setReaderHandler(context, readerType, readerType.isWireless() ? getBluetoothDevices(context).get(btPosition).getAddress() : null, config);
        }

        public void reset() {
            processOnlineResult = null;
        }

        public void start() {
            if (readerHandler != null) {
                readerHandler.setListener(this);
                readerHandler.start();
            }
        }

        public void stop() {
            if (readerHandler != null) {
                readerHandler.stop();
            }
        }

        public void resume() {
            if (readerHandler != null) {
                readerHandler.setListener(this);
                // Chip and NFC are accepted only when the payment is neither regular nor reverse.
                // NFC also needs the handler to report NFC support.
                readerHandler.setAcceptEMV(!isPaymentRegular() && !isPaymentReverse());
                readerHandler.setAcceptNFC(isPaymentRegular() || isPaymentReverse() || !readerHandler.isNFCSupported() ? false : true);
                readerHandler.resume();
            }
        }

        public void pause() {
            if (readerHandler != null) {
                readerHandler.pause();
            }
        }

        public void setCurrencyName(String currencyName) {
            readerHandler.setCurrencyName(currencyName);
        }

        //******************************************************************************************
        // Reader listener
        //******************************************************************************************

        @Override
        public void onConnectionChanged(boolean connected) {
            // On disconnect the payment is interrupted before listeners hear DISCONNECTED.
            if (!connected)
                interrupt();

            handleReaderEvent(connected ? PaymentController.ReaderEvent.CONNECTED : PaymentController.ReaderEvent.DISCONNECTED);

            // Reconnecting re-enables starting EMV on card insert after startEMV cleared it.
            // Disconnecting disables it.
            startEMVonInsert = connected;
        }

        @Override
        public void onError() {
        }

        @Override
        public void onStartInit() {
            // Init events are not forwarded while a payment is in progress.
            if (!isPaymentInProgress())
                handleReaderEvent(PaymentController.ReaderEvent.START_INIT);
        }

        @Override
        public void onStopInit(boolean success) {
            if (!isPaymentInProgress()) {
                handleReaderEvent(success ? PaymentController.ReaderEvent.INIT_SUCCESSFULLY : PaymentController.ReaderEvent.INIT_FAILED);
                // After a successful init with a pending operation, the amount is pushed to the
                // reader. The payment context wins over the cancel context. For a cancel, the
                // return amount is used. Example: RUB sends currency "643" with e = 2.
                if (success && (mPaymentContext != null || mCancelPaymentContext != null)) {
                    double amount = mPaymentContext == null ? mCancelPaymentContext.getReturnAmount() : mPaymentContext.getAmount();
                    int e = mPaymentContext == null ? mCancelPaymentContext.getCurrency().getE() : mPaymentContext.getCurrency().getE();
                    String currency = String.valueOf(mPaymentContext == null ? mCancelPaymentContext.getCurrency().getCode() : mPaymentContext.getCurrency().getCode());
                    // Only QPOS and BBPOS handlers take an amount here. Other handlers go straight
                    // to requestInsertCard.
                    if (readerHandler instanceof QPOSHandler) {
                        QPOSHandler qPOSHandler = (QPOSHandler)readerHandler;
                        qPOSHandler.setAmount(amount, currency, e);
                    } else if (readerHandler instanceof AbstractBbposReader) {
                        AbstractBbposReader abstractBbposReader = (AbstractBbposReader)readerHandler;
                        abstractBbposReader.setAmount(amount, currency, e);
                    }
                    readerHandler.requestInsertCard();
                }
            }
        }

        @Override
        public void onWaitingForCard() {
            // Message what 2 carries a ReaderEvent ordinal in arg1.
            if (!isPaymentInProgress())
                mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(2, PaymentController.ReaderEvent.WAITING_FOR_CARD.ordinal(), 0));
        }

        @Override
        public void onWaitingForCardCanceled() {
            // A cancelled wait finalizes the reader transaction before PAYMENT_CANCELED is posted.
            mReaderHelper.readerHandler.finalizeTransaction();
            mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(2, PaymentController.ReaderEvent.PAYMENT_CANCELED.ordinal(), 0));
        }

        @Override
        public void onCardSwiped(String data) {
            if (!isPaymentInProgress()) {
                handleReaderEvent(PaymentController.ReaderEvent.SWIPE_CARD);
                // Regular and reverse payments pass the swipe to the running worker if there is
                // one. Otherwise they start a new worker for the matching context.
                if( isPaymentRegular() ) {
                    if (mPaymentWorker != null) {
                        mPaymentWorker.notifyCardSwiped(data);
                    } else {
                        PaymentWorker worker = new PaymentWorker(mAppContext, mPaymentContext);
                        worker.setInputType(PaymentInputType.SWIPE);
                        worker.notifyCardSwiped(data);
                        worker.start();
                    }
                } else if (isPaymentReverse()) {
                    if (mPaymentWorker != null) {
                        mPaymentWorker.notifyCardSwiped(data);
                    } else {
                        PaymentWorker worker = new PaymentWorker(mAppContext, mCancelPaymentContext);
                        worker.notifyCardSwiped(data);
                        worker.start();
                    }
                } else {
                    // This local variable hides the field of the same name, so mPaymentWorker is
                    // not changed here.
                    PaymentWorker mPaymentWorker = new PaymentWorker(mAppContext, mPaymentContext);
                    mPaymentWorker.setInputType(PaymentInputType.SWIPE);
                    mPaymentWorker.setReaderData(data);
                    mPaymentWorker.start();
                }
            }
        }

        @Override
        public void onEMVInserted() {
            if (readerHandler != null) {
                // Regular and reverse payments reject chip and NFC input with an error instead of
                // starting a worker.
                if (isPaymentRegular() || isPaymentReverse()) {
                    handleError(PaymentError.EMV_NOT_ALLOWED, null);
                } else if (readerHandler.canDetectChip() && startEMVonInsert) {
                    handleReaderEvent(PaymentController.ReaderEvent.EMV_TRANSACTION_STARTED);
                    PaymentWorker worker = new PaymentWorker(mAppContext, mPaymentContext);
                    worker.setInputType(PaymentInputType.CHIP);
                    worker.start();
                }
            }
        }

        @Override
        public void onNFCDetected() {
            if (readerHandler != null) {
                if (isPaymentRegular() || isPaymentReverse()) {
                    handleError(PaymentError.NFC_NOT_ALLOWED, null);
                } else if (startEMVonInsert) {
                    PaymentWorker worker = new PaymentWorker(mAppContext, mPaymentContext);
                    worker.setInputType(PaymentInputType.NFC);
                    worker.start();
                }
            }
        }

        @Override
        public void onEMVFinished(TransactionResult transactionResult, String data) {
            if (mPaymentWorker != null) {
                mPaymentWorker.notifyEmvFinished(transactionResult, data);
            } else {
                PaymentWorker worker = new PaymentWorker(mAppContext, mPaymentContext);
                worker.setInputType(PaymentInputType.CHIP);
                worker.notifyEmvFinished(transactionResult, data);
            }

        }

        @Override
        public String onProcessOnline(String requestData) {
            // Blocks the reader's thread until a result is posted to processOnlineResult and lock
            // is notified. The request data is handed to the current worker under its paymentLock.
            // That monitor is released before waiting on lock, so the worker can take paymentLock
            // again and answer. mPaymentWorker must be non-null here. An interrupt while waiting
            // returns null to the reader instead of a result.
            synchronized (lock) {
                synchronized (mPaymentWorker.paymentLock) {
                    mPaymentWorker.setReaderData(requestData);
                    mPaymentWorker.paymentLock.notifyAll();
                    if (mPaymentWorker.inputType == PaymentInputType.NFC)
                        mPaymentWorker.paymentLock.notifyAll();
                }
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return processOnlineResult;
        }

        @Override
        public void onPinRequest() {
            // Message what 5 means PIN requested, and what 6 means PIN entered. Neither carries
            // data.
            if (mPaymentHandler != null)
                mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(5));
        }

        @Override
        public void onPinEntered(String result) {
            if (mPaymentHandler != null)
                mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(6));
        }

        @Override
        public int onSelectApplication(final List<String> applications) {
            // With zero or one application the reader gets index 0 without asking anyone.
            if (applications.size() > 1) {
                // The helper thread also needs selectAppLock, so it cannot store its answer until
                // wait() below releases the monitor. That keeps the notifyAll from firing before
                // this thread waits.
                synchronized (selectAppLock) {
                    class ResultWrapper {
                        Integer result = null;
                    }
                    final ResultWrapper resultWrapper = new ResultWrapper();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (selectAppLock) {
                                resultWrapper.result = handleSelectApplication(applications);
                                selectAppLock.notifyAll();
                            }
                        }
                    }).start();
                    // Waiting in a loop keeps a spurious wakeup from returning before
                    // handleSelectApplication has answered. An interrupt ends the wait with -1.
                    while (resultWrapper.result == null) {
                        try {
                            selectAppLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            resultWrapper.result = -1;
                        }
                    }
                    return resultWrapper.result == null ? -1 : resultWrapper.result;
                }
            } else {
                return 0;
            }
        }

        @Override
        public void onEvent(ReaderListener.ReaderEvent event) {
            if (mPaymentHandler != null) {
                if (event == ReaderListener.ReaderEvent.BAD_SWIPE)
                    mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(2, PaymentController.ReaderEvent.BAD_SWIPE.ordinal(), 0));
                else if (event == ReaderListener.ReaderEvent.LOW_BATTERY)
                    mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(2, PaymentController.ReaderEvent.LOW_BATTERY.ordinal(), 0));
            }
        }

        @Override
        public void onBatteryStatus(int percent) {
            // Message what 9 carries the battery percent boxed as a Double.
            mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(9, Double.valueOf(percent)));
        }

        @Override
        public void onPinTimeout() {

        }


        @Override
        public void onPinPadPressed(PinPadKeyCode keyCode) {
            // Only the cancel key has an effect. It finalizes the reader transaction.
            if (keyCode == PinPadKeyCode.KEY_CANCEL) {
                mReaderHelper.readerHandler.finalizeTransaction();
            }
        }

        public void requestInsertCard() {
            if (readerHandler != null)
                readerHandler.requestInsertCard();
        }

        public void startEMV(double amount, String currency, int e) {
            // Clearing the flag stops a later card insert from starting a second worker for the
            // same transaction. Only a connection change sets it back.
            startEMVonInsert = false;
            if (readerHandler != null)
                readerHandler.startEMVTransaction(amount, currency, e);
        }

        public void startAutoConfig() {
            if( readerHandler != null)
                readerHandler.startAutoConfig();
        }

        @Override
        public void onAutoConfigFinished(String data, boolean isDefault) {
            // Message what 8 carries the autoconfig result in these three bundle keys. The error
            // path uses the same keys, with success false and a null string.
            Bundle bundle = new Bundle();
            bundle.putBoolean("autoconfigSuccess", true);
            bundle.putString("autoconfigString", data);
            bundle.putBoolean("autoconfigDefault", isDefault);

            Message msg = mPaymentHandler.obtainMessage(8);
            msg.setData(bundle);
            mPaymentHandler.sendMessage(msg);
        }

        @Override
        public void onAutoConfigError() {
            Bundle bundle = new Bundle();
            bundle.putBoolean("autoconfigSuccess", false);
            bundle.putString("autoconfigString", null);
            bundle.putBoolean("autoconfigDefault", false);

            Message msg = mPaymentHandler.obtainMessage(8);
            msg.setData(bundle);
            mPaymentHandler.sendMessage(msg);
        }

        @Override
        public void onAutoConfigProgress(double percent) {
            // Message what 7 carries autoconfig progress as a Double.
            mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(7, Double.valueOf(percent)));
        }
    }

    //**********************************************************************************************
    // Keys
    //**********************************************************************************************

    private static class SaveKey {
        /**
         * Changing one of these key strings leaves data stored under the old string unreachable.
         */
        private final static String CONFIG = "ibox.pro.sdk.external.PaymentController.config";
        private final static String READER = "ibox.pro.sdk.external.PaymentController.reader";
        private final static String ADDRESS = "ibox.pro.sdk.external.PaymentController.address";
        private final static String SINGLESTEP = "ibox.pro.sdk.external.PaymentController.singlestep";
        private final static String EMAIL = "ibox.pro.sdk.external.PaymentController.email";
        private final static String PASSWORD = "ibox.pro.sdk.external.PaymentController.password";
    }

    //**********************************************************************************************
    // Enumerations
    //**********************************************************************************************

    public enum ReaderEvent {
        /**
         * Handlers receive these as ordinals, so reordering or inserting constants changes the
         * numbers already being sent.
         */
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

    public enum PaymentInputType {
        SWIPE(2),
        CHIP(3), // CHIP considered as EMV
        NFC(4),
        CASH(10);

        private int value;

        PaymentInputType(int value) {
            this.value = value;
        }
    }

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

    public enum PrintResult {
        SUCCESS,
        NO_PAPER,
        WRONG_CMD,
        OVERHEAT,
        TIMEOUT,
        PRINTER_ERROR
    }

    public enum Currency {
        /**
         * The code is the ISO 4217 numeric code. e is the number of minor-unit digits: two for
         * RUB, none for VND.
         */
        RUB(643, 2),
        VND(704, 0);

        Currency(int code, int e) {
            this.code = code;
            this.e = e;
        }

        private int code;
        private int e;

        int getCode() {
            return code;
        }

        int getE() {
            return e;
        }
    }

    public enum ReaderType {
        /**
         * Arguments: display name, type string, wireless, NFC support, USB support.
         */
        P15("CHIP&PIN (P15)", "BBPos_WisePad", true, false, false),
        P16("CHIP&PIN (P16)", "BBPos_WisePad2", true, true, true),
        P16R("CHIP&PIN (P16R)", "BBPos_WisePad2Plus", true, true, false),
        M17("M17", "BBPos_WisePOS", false, true, false),
        P17("CHIP&PIN NFC (P17)", "GARDAZO_QPOSMINI", true, true, true);

        private String name;
        private String type;
        private boolean isWireless;
        private boolean nfcSupported;
        private boolean usbSupported;

        ReaderType(String name, String type, boolean isWireless, boolean nfcSupported, boolean usbSupported) {
            this.name = name;
            this.type = type;
            this.isWireless = isWireless;
            this.nfcSupported = nfcSupported;
            this.usbSupported = usbSupported;
        }

        protected String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public boolean isWireless() { return isWireless; }

        public boolean isNfcSupported() {
            return nfcSupported;
        }

        public boolean isUsbSupported() {
            return usbSupported;
        }

        public boolean isMultiInputSupported() { return this == P17 || this == P16 || this == P16R; }
    }

    public enum RegularEndType {
        BY_QUANTITY,
        AT_DAY;
    }

    public enum RegularRepeatType {
        /**
         * getValue returns this string, not the constant name. For example, Never gives
         * "delayedOnce".
         */
        Never("delayedOnce"),
        Weekly("weekly"),
        Monthly("monthly"),
        Quarterly("quarterly"),
        Annual("annual"),
        ArbitraryDates("arbitraryDates");

        private String value;

        RegularRepeatType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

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

    //**********************************************************************************************
    // Session data
    //**********************************************************************************************

    private class SessionData implements Serializable {

        /**
         * Keep this fixed so data serialized earlier can still be read.
         */
        private static final long serialVersionUID = 6517507325136210952L;

        private String email;
        private String instance;
        private String password;
        private String processing;

        public void setEmail(String email) {
            this.email = email;
            // Example: "user:inst" gives email "user" and instance "inst". "a:b:c" keeps only "a"
            // and "b". An email without a colon, or null, clears the instance.
            if( email != null && email.contains(":")) {
                String[] data = email.split(":");
                this.email = data[0];
                this.instance = data[1];
            } else {
                instance = null;
            }
        }

        public String getEmail() {
            return email;
        }

        public void setPassword(String password) { this.password = password; }

        public String getPassword() { return password; }

        public void setProcessing(String processing) {
            this.processing = processing;
        }

        public String getProcessing() {
            return processing;
        }

        public boolean hasAccountData() {
            // Both email and password must be non-null and non-empty.
            return email != null && email.length() > 0 && password != null && password.length() > 0;
        }

        public String getInstance(){
            return instance;
        }

    }

}
