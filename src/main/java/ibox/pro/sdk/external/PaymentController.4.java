package ibox.pro.sdk.external;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import ibox.pro.sdk.external.entities.APIResult;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import ru.ibox.hardware.reader.ReaderListener;

@SuppressWarnings({"WeakerAccess", "unused"})
public class PaymentController {

    private class SessionData implements Serializable {
        private String email, password, processing;

        // An e-mail of the form "email:instance" carries the instance name after the colon
        public void setEmail(String email) {
            this.email = email;
            if (email != null && email.contains(":")) {
                String[] split = email.split(":");
                this.email = split[0];
                instance = split[1];
            } else
                instance = null;
        }

        public String getEmail() {
            return email;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getPassword() {
            return password;
        }

        public void setProcessing(String processing) {
            this.processing = processing;
        }

        public String getProcessing() {
            return processing;
        }

        public boolean hasAccountData() {
            return email != null && email.length() > 0
                    && password != null && password.length() > 0;
        }

        private static final long serialVersionUID = 6517507325136210952L;
        private String instance;

        public String getInstance() {
            return instance;
        }
    }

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

    private static PaymentController instance;

    private static class APIClient {
        private static class Consts {
            private static final String Login = "Login";

            private static final String Params = "Params";
            private static final String Requset = "Request";

            private static final String Signature = "Signature";

            private static final String ServiceID = "CARDPORT-PRO.ACCEPT-PAYMENT";

            private static class Reverse {
                private static class Submit {
                    private static final String Action = "Reverse.Submit";
                    private static final String TransactionId = "TransactionID";
                    private static final String Mode = "Mode";
                    private static final String PartialReverse = "PartialReverse";
                    private static final String Amount = "Amount";
                    private static final String ReaderType = "ReaderType";
                    private static final String ReaderData = "ReaderData";
                    private static final String InputType = "InputType";
                }

                private static class Adjust {
                    private static final String Action = "Reverse.Adjust";
                    private static final String TransactionId = "TransactionID";
                    private static final String Email = "ReceiptEmail";
                    private static final String Phone = "ReceiptPhone";
                    private static final String Signature = "Sign";
                }
            }

            private static class Payment {
                private static class Submit {
                    private static final String Action = "Payment.Submit";
                    private static final String CurrencyId = "CurrencyID";
                    private static final String TransactionId = "TransactionID";
                    private static final String ServiceId = "ServiceID";
                    private static final String Description = "Description";
                    private static final String Amount = "Amount";
                    private static final String ReaderType = "ReaderType";
                    private static final String ReaderData = "ReaderData";
                    private static final String InputType = "InputType";
                    private static final String Args = "Args";
                    private static final String AllowSwipeOverChip = "AllowSwipeOverChip";
                    private static final String SingleStepAuthMode = "SingleStepAuthMode";
                    private static final String Photo = "Photo";
                    private static final String Products = "Products";

                    private static class Response {
                        private static final String Transaction = "Transaction";
                        private static final String TerminalName = "TerminalName";
                        private static final String EMVOnlineProcessingResult = "EMVOnlineProcessingResult";
                        private static final String EMVData = "EMVData";
                        private static final String RequireSignature = "RequireSignature";
                    }

                    private static class Product {
                        private static final String ProductCode = "ProductCode";
                        private static final String Fields = "Fields";

                        private static final String FieldCode = "FieldCode";
                        private static final String TextVal = "TextVal";
                        private static final String ImageBytesGuid = "ImageBytesGuid";
                    }
                }

                private static class EMVSendMessage {
                    private static final String Action = "Payment.EMVSendMessage";
                    private static final String TransactionId = "TransactionID";
                    private static final String EMVMessage = "EMVMessage";
                }

                private static class Adjust {
                    private static final String Action = "Payment.Adjust";
                    private static final String TransactionId = "TransactionID";
                    private static final String Email = "ReceiptEmail";
                    private static final String Phone = "ReceiptPhone";
                    private static final String Signature = "Sign";
                }

                private static class SubmitFiscal {
                    private static final String Action = "Payment.SubmitFiscal";

                    private static final String TransactionID = "TransactionID";
                    private static final String FiscalPrinterSN = "FiscalPrinterSN";
                    private static final String FiscalShift = "FiscalShift";
                    private static final String FiscalCryptoVerifCode = "FiscalCryptoVerifCode";
                    private static final String FiscalDocSN = "FiscalDocSN";
                }
            }

            private static class Regular {
                private static class Submit {
                    private static final String Action = "Schedule.Submit";
                    private static final String WithSteps = "WithSteps";
                    private static final String Description = "Description";

                    private static final String ServiceId = "ServiceID";
                    private static final String Amount = "Amount";
                    private static final String ReaderType = "ReaderType";
                    private static final String ReaderData = "ReaderData";
                    private static final String InputType = "InputType";
                    private static final String Photo = "Photo";

                    private static final String Phone = "ReceiptPhone";
                    private static final String Email = "ReceiptEmail";

                    private static final String Start = "start";
                    private static final String Type = "Type";
                    private static final String EndType = "EndType";
                    private static final String DayOfWeek = "DayOfWeek";
                    private static final String Day = "Day";
                    private static final String Month = "Month";
                    private static final String MonthNumber = "MonthNumber";
                    private static final String Hour = "Hour";
                    private static final String Minute = "Minute";
                    private static final String Count = "Count";
                    private static final String End = "End";
                    private static final String Run = "Run";
                    private static final String Runs = "Runs";

                    private static final String Products = "Products";

                    private static class Product {
                        private static final String ProductCode = "ProductCode";
                        private static final String Fields = "Fields";

                        private static final String FieldCode = "FieldCode";
                        private static final String TextVal = "TextVal";
                        private static final String ImageBytesGuid = "ImageBytesGuid";
                    }
                }

                private static class Adjust {
                    private static final String Action = "Schedule.Adjust";
                    private static final String ScheduleID = "ID";
                }

                private static class Step {
                    private static class Get {
                        private static final String Action = "ScheduleStep.Get";

                        private static final String Run = "Run";
                        private static final String Runs = "Runs";
                        private static final String Start = "start";
                        private static final String DayOfWeek = "DayOfWeek";
                        private static final String Day = "Day";
                        private static final String Hour = "Hour";
                        private static final String Minute = "Minute";
                        private static final String Month = "Month";
                        private static final String MonthNumber = "MonthNumber";
                        private static final String Amount = "Amount";
                        private static final String Type = "Type";
                        private static final String Count = "Count";
                        private static final String End = "End";
                        private static final String EndType = "EndType";
                    }
                }
            }

            private static class Report {
                private static class History {
                    private static final String Action = "Report.History";
                    private static final String Page = "Page";
                    private static final String Search = "Search";
                    private static final String ID = "ID";
                }
            }

            private static class Method {
                private static final String Method = "Method";
                private static final String Name = "Name";
                private static final String Args = "Args";
            }

            private static class Dispatch {
                private static final String[] DispatchServers = {
                        "http://dispatch-one.example/",
                        "http://dispatch-two.example/",
                        "http://dispatch-three.example/"
                };

                private static class GetServer {
                    private static final String Action = "Dispatch.GetServer";
                    private static final String EmailHash = "EmailHash";
                    private static final String COMPONENT_TYPE_DEFAULT = "API_ROBOT";
                    private static final String ComponentType = "ComponentType";

                    private static class Response {
                        private static final String Hosts = "Hosts";
                        private static final String URL = "URL";
                    }
                }
            }

            private static class HData {
                private static final String DateTimeFormat = "yyyyMMddHHmmss";
                private static final String DEFAULT_AppID = "ibox.pro.sdk";
                private static final String OS = "OS";
                private static final String OSAndroid = "Android";
                private static final String OSVersion = "OSVersion";
                private static final String PhoneManufacturer = "PhoneManufacturer";
                private static final String PhoneModel = "PhoneModel";
                private static final String Java = "java";

                private static final String AppId = "AppID";
                private static final String DeviceId = "DeviceID";
                private static final String resId_DeviceId = "device_id";
                private static final String Lat = "Latitude";
                private static final String Lng = "Longitude";
                private static final String DateTime = "datetime";
                private static final String DeviceType = "DeviceType";
                private static final String Tablet = "2";
                private static final String Phone = "1";
                private static final String GMT = "GMT";
                private static final String BuildNumber = "BuildNumber";

                private static final String Language = "Lang";
                private static final String AppFramework = "AppFramework";
                private static final String Lang = Locale.getDefault().getLanguage();

                // Device type, device id or a string resource of the host application by name
                private static String GetString(Context c, String paramName) {
                    String result = "";
                    try {
                        if (paramName.equalsIgnoreCase(HData.DeviceType))
                            result = (c.getResources().getConfiguration().screenLayout
                                    & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
                                    ? HData.Tablet : HData.Phone;
                        else if (paramName.equalsIgnoreCase(HData.resId_DeviceId))
                            result = ((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                        else {
                            int rId = c.getResources().getIdentifier(paramName, "string", c.getPackageName());
                            result = c.getString(rId);
                        }
                    } catch (Exception ex) {
                    }
                    return result;
                }
            }
        }

        private static class APISendMessageResult extends APIResult {
            private static class Consts {
                private static final String EMVResultCriticalError = "EMVResultCriticalError";
                private static final String RequireSignature = "RequireSignature";
            }

            public APISendMessageResult(JSONObject json) throws JSONException {
                super(json);
            }

            public Boolean getRequireSignature() {
                Boolean result = null;
                try {
                    if (getJSON().has(Consts.RequireSignature) && !getJSON().isNull(Consts.RequireSignature))
                        result = getJSON().getBoolean(Consts.RequireSignature);
                } catch (Exception ignore) {
                }
                return result;
            }

            public Boolean isCritical() {
                Boolean result = null;
                try {
                    if (getJSON().has(Consts.EMVResultCriticalError) && !getJSON().isNull(Consts.EMVResultCriticalError))
                        result = getJSON().getBoolean(Consts.EMVResultCriticalError);
                } catch (Exception ignore) {
                }
                return result;
            }
        }

        private static class APIResultPackage {
            private static class Consts {
                private static final String MethodArray = "Method";
                private static final String MethodName = "Name";
            }

            private JSONArray mJSON;
            private HashMap<String, Integer> responseMap;

            protected APIResultPackage(String responseString) {
                try {
                    mJSON = (new JSONObject(responseString)).getJSONArray(Consts.MethodArray);
                    responseMap = new HashMap<>(mJSON.length());
                    for (int i = 0; i < mJSON.length(); i++)
                        responseMap.put(mJSON.getJSONObject(i).getString(Consts.MethodName), i);
                } catch (Exception ignore) {
                }
            }

            public JSONObject getResponseByIndex(int index) {
                JSONObject result = null;
                try {
                    result = mJSON.getJSONObject(index);
                } catch (Exception ignore) {
                }
                return result;
            }

            @Override
            public final String toString() {
                return mJSON.toString();
            }
        }

        private static class Payment {
            public static APIResult submit(Context c,
                                           SessionData sd,
                                           String trID,
                                           String description,
                                           double amountUSD,
                                           String currency,
                                           ReaderType readerType,
                                           String readerMessage,
                                           PaymentInputType inputType,
                                           boolean allowSwipeOverChip,
                                           byte[] photo,
                                           String itemCode,
                                           Map<String, String> textFields,
                                           Map<String, byte[]> imageFields,
                                           boolean singleStepAuthMode) {
                return submit(c, sd, trID, currency, description, amountUSD, readerType, readerMessage, inputType, allowSwipeOverChip, photo, itemCode, textFields, imageFields, singleStepAuthMode);
            }

            private static APIResult submit(Context c,
                                            SessionData sd,
                                            String trID,
                                            String currencyId,
                                            String description,
                                            double amountUSD,
                                            ReaderType readerType,
                                            String readerMessage,
                                            PaymentInputType inputType,
                                            boolean allowSwipeOverChip,
                                            byte[] photo,
                                            String itemCode,
                                            Map<String, String> textFields,
                                            Map<String, byte[]> imageFields,
                                            boolean singleStepAuthMode) {
                APIResult result = null;
                try {
                    HashMap<String, Object> parameters = new HashMap<>();
                    String transactionId = trID;
                    parameters.put(Consts.Method.Name, Consts.Payment.Submit.Action);

                    JSONObject args = new JSONObject();
                    args.put(Consts.Method.Args, new JSONObject());
                    args.put(Consts.Payment.Submit.CurrencyId, currencyId);
                    args.put(Consts.Payment.Submit.TransactionId, transactionId != null ? transactionId : UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH));
                    args.put(Consts.Payment.Submit.ServiceId, Consts.ServiceID);
                    args.put(Consts.Payment.Submit.Description, description);
                    args.put(Consts.Payment.Submit.Amount, amountUSD);

                    if (inputType == PaymentInputType.SWIPE && allowSwipeOverChip)
                        args.put(Consts.Payment.Submit.AllowSwipeOverChip, allowSwipeOverChip ? 1 : 0);

                    if ((inputType == PaymentInputType.CHIP || inputType == PaymentInputType.NFC) && singleStepAuthMode)
                        args.put(Consts.Payment.Submit.SingleStepAuthMode, singleStepAuthMode ? 1 : 0);

                    if (readerType != null)
                        args.put(Consts.Payment.Submit.ReaderType, readerType.getType());
                    if (readerMessage != null)
                        args.put(Consts.Payment.Submit.ReaderData, readerMessage);
                    args.put(Consts.Payment.Submit.InputType, inputType.value);

                    if (itemCode != null) {
                        JSONArray products = new JSONArray();
                        JSONObject product = new JSONObject();
                        product.put(Consts.Payment.Submit.Product.ProductCode, itemCode);
                        if (textFields != null || imageFields != null) {
                            JSONArray fields = new JSONArray();
                            if (textFields != null) {
                                Iterator<Map.Entry<String, String>> iterator = textFields.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry<String, String> entry = iterator.next();
                                    if (entry != null && entry.getValue().length() > 0) {
                                        JSONObject f = new JSONObject();
                                        f.put(Consts.Payment.Submit.Product.FieldCode, entry.getKey());
                                        f.put(Consts.Payment.Submit.Product.TextVal, entry.getValue());
                                        fields.put(f);
                                    }
                                }
                            }
                            if (imageFields != null) {
                                Iterator<Map.Entry<String, byte[]>> iterator = imageFields.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry<String, byte[]> entry = iterator.next();
                                    if (entry != null && entry.getValue() != null) {
                                        JSONObject f = new JSONObject();
                                        f.put(Consts.Payment.Submit.Product.FieldCode, entry.getKey());
                                        // Image bytes travel as a separate request parameter keyed by this GUID
                                        String uuid = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
                                        f.put(Consts.Payment.Submit.Product.ImageBytesGuid, uuid);
                                        parameters.put(uuid, entry.getValue());
                                        fields.put(f);
                                    }
                                }
                            }
                            product.put(Consts.Payment.Submit.Product.Fields, fields);
                        }
                        products.put(product);
                        args.put(Consts.Payment.Submit.Products, products);
                    }
                    parameters.put(Consts.Method.Args, args);
                    if (photo != null)
                        parameters.put(Consts.Payment.Submit.Photo, photo);
                    String responseStr = APIClient.sendRequest(c, parameters, sd);
                    if (responseStr != null)
                        result = new APIResult((new APIResultPackage(responseStr)).getResponseByIndex(0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            public static APISendMessageResult emvConfirm(Context c, SessionData sd, String transactionID, ReaderListener.TransactionResult responseCode, String batchData) {
                APISendMessageResult result = null;
                try {
                    HashMap<String, Object> parameters = new HashMap<>();
                    parameters.put(Consts.Method.Name, "Payment.EMVConfirm");

                    JSONObject args = new JSONObject();
                    args.put(Consts.Payment.EMVSendMessage.TransactionId, transactionID);
                    if (batchData != null)
                        args.put("batchData", batchData);
                    Object respCodeObj = "null";
                    if (responseCode != null)
                        respCodeObj = Integer.valueOf(responseCode.getValue());
                    args.put("EMVResultCode", respCodeObj);

                    parameters.put(Consts.Method.Args, args);
                    String responseStr = APIClient.sendRequest(c, parameters, sd);
                    if (responseStr != null)
                        result = new APISendMessageResult((new APIResultPackage(responseStr)).getResponseByIndex(0));
                } catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                }
                return result;
            }

            public static APIResult adjust(Context c, SessionData sd, String transactionID, String email, String phone, byte[] sign) {
                APIResult result = null;
                try {
                    HashMap<String, Object> parameters = new HashMap<>();
                    parameters.put(Consts.Method.Name, Consts.Payment.Adjust.Action);

                    JSONObject args = new JSONObject();
                    args.put(Consts.Payment.Adjust.TransactionId, transactionID);
                    args.put(Consts.Payment.Adjust.Email, email);
                    args.put(Consts.Payment.Adjust.Phone, phone);

                    parameters.put(Consts.Method.Args, args);
                    if (sign != null)
                        parameters.put(Consts.Payment.Adjust.Signature, sign);
                    String responseStr = APIClient.sendRequest(c, parameters, sd);
                    if (responseStr != null)
                        result = new APIResult((new APIResultPackage(responseStr)).getResponseByIndex(0));
                } catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                }
                return result;
            }


            public static APIResult submitFiscal(Context c, SessionData sd, String transactionID, int fiscalPrinterSN, int fiscalShift, int fiscalCryptoVerifCode, int fiscalDocSN) {
                APIResult result;
                try {
                    HashMap<String, Object> parameters = new HashMap<>();
                    parameters.put(Consts.Method.Name, Consts.Payment.SubmitFiscal.Action);

                    JSONObject args = new JSONObject();
                    args.put(Consts.Payment.SubmitFiscal.TransactionID, transactionID);
                    args.put(Consts.Payment.SubmitFiscal.FiscalPrinterSN, fiscalPrinterSN);
                    args.put(Consts.Payment.SubmitFiscal.FiscalShift, fiscalShift);
                    args.put(Consts.Payment.SubmitFiscal.FiscalCryptoVerifCode, fiscalCryptoVerifCode);
                    args.put(Consts.Payment.SubmitFiscal.FiscalDocSN, fiscalDocSN);

                    parameters.put(Consts.Method.Args, args);
                    String responseStr = APIClient.sendRequest(c, parameters, sd);
                    result = new APIResult((new APIResultPackage(responseStr)).getResponseByIndex(0));
                } catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                }
                return result;
            }
        }

        private static class Dispatch {
            // Asks each dispatch server in turn for the processing host of the account
            private static String getProcessingServer(Context c, String email, String instanceName) {
                try {
                    HashMap<String, Object> parameters = new HashMap<>();
                    parameters.put(Consts.Method.Name, Consts.Dispatch.GetServer.Action);

                    JSONObject args = new JSONObject();
                    args.put(Consts.Dispatch.GetServer.EmailHash, APIClient.md5(email.toUpperCase(Locale.ENGLISH)));
                    args.put(Consts.Dispatch.GetServer.ComponentType, Consts.Dispatch.GetServer.COMPONENT_TYPE_DEFAULT);

                    if (instanceName != null)
                        args.put("Instance", instanceName);

                    parameters.put(Consts.Method.Args, args);
                    for (int i = 0; i < Consts.Dispatch.DispatchServers.length; i++) {
                        String responseStr = APIClient.sendRequest(c, Consts.Dispatch.DispatchServers[i], parameters);
                        try {
                            APIResult response = new APIResult((new APIResultPackage(responseStr)).getResponseByIndex(0));
                            if (response != null && response.isValid() && response.getJSON().has(Consts.Dispatch.GetServer.Response.Hosts)
                                    && !response.getJSON().isNull(Consts.Dispatch.GetServer.Response.Hosts))
                                return response.getJSON().getJSONArray(Consts.Dispatch.GetServer.Response.Hosts).getJSONObject(0).getString(Consts.Dispatch.GetServer.Response.URL);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }
    }

    @SuppressLint("unused")
    private static class LocationMngr implements LocationListener {
        private static final int EXPIRATION_TIME = 1000 * 60 * 5;

        interface LocationChangedListener {
            void onLocationChanged(Location l);
        }

        private class Location {
            private double Latitude;

            @SuppressLint("unused")
            public void setLatitude(double latitude) {
                Latitude = latitude;
            }

            public double getLatitude() {
                return Latitude;
            }

            private double Longitude;

            @SuppressLint("unused")
            public void setLongitude(double longitude) {
                Longitude = longitude;
            }

            public double getLongitude() {
                return Longitude;
            }

            private double Accuracy;

            @SuppressLint("unused")
            public void setAccuracy(double accuracy) {
                Accuracy = accuracy;
            }

            public double getAccuracy() {
                return Accuracy;
            }

            public Location(double latitude, double longitude, double accuracy) {
                Latitude = latitude;
                Longitude = longitude;
                Accuracy = accuracy;
            }
        }

        private static LocationMngr instance;
        private LocationManager manager;
        private Location mLocation;
        private Date mLocationUpdated;
        private LocationChangedListener mLocationChangedListener;

        private LocationMngr() {
            mLocationUpdated = new Date(0);
        }

        static LocationMngr getInstance() {
            if (instance == null)
                synchronized (LocationMngr.class) {
                    if (instance == null)
                        instance = new LocationMngr();
                }
            return instance;
        }

        // Keeps the first fix and afterwards only more accurate ones
        @Override
        public void onLocationChanged(android.location.Location nl) {
            if (nl == null)
                return;
            if (mLocation != null) {
                if (nl.getAccuracy() < mLocation.getAccuracy()) {
                    mLocation = new Location(nl.getLatitude(), nl.getLongitude(), nl.getAccuracy());
                    mLocationUpdated = new Date();
                    if (mLocationChangedListener != null)
                        mLocationChangedListener.onLocationChanged(mLocation);
                }
            } else {
                mLocation = new Location(nl.getLatitude(), nl.getLongitude(), nl.getAccuracy());
                mLocationUpdated = new Date();
                if (mLocationChangedListener != null)
                    mLocationChangedListener.onLocationChanged(mLocation);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @SuppressWarnings("SameParameterValue")
        @SuppressLint({"MissingPermission", "unused"})
        public void setLocationDelegate(LocationChangedListener delegate) {
            mLocationChangedListener = delegate;
        }

        @SuppressWarnings("ResourceType")
        @SuppressLint({"MissingPermission", "unused"})
        public void start(Context c) {
            manager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = manager.getAllProviders();
            for (String provider : providers) {
                manager.requestLocationUpdates(provider, 0, 0, this);
            }
        }

        @SuppressLint({"MissingPermission", "unused"})
        public void stop() {
            if (manager != null)
                manager.removeUpdates(this);
        }

        // A location older than EXPIRATION_TIME counts as unknown
        public Location getCurrentLocation() {
            if (mLocationUpdated.getTime() + EXPIRATION_TIME < (new Date()).getTime())
                return null;
            else
                return mLocation;
        }
    }
}
