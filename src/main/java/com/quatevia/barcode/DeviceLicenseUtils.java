/*
 * Collects device identifiers (Wi-Fi MAC address, IMEI, Android ID) and builds device codes, UUIDs
 * and fingerprint strings from them. It also reads and writes a two-line license file under
 * external storage and saves camera preview frames as bmp files. MAC and IMEI lookups store fresh
 * values through SPUtils under the keys "mac" and "imei" and fall back on those cached values, so
 * a later call can still answer when the hardware source returns nothing. The patterns and
 * licensePath are static state shared by every caller, and they only take effect if they are set
 * before isDeviceInfoValid or loadLicenseFromLicensePath runs.
 */
package com.quatevia.barcode;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.quatevia.barcode.camera.CameraLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Encapsulate methods for getting license data
 */
public class DeviceLicenseUtils {

    public static final String TAG = DeviceLicenseUtils.class.getSimpleName();

    /**
     * Receives the first and second lines of a license file; either argument is null when the file
     * has fewer lines, because readLine returns null at end of stream.
     */
    public interface LicenseLoadCallback{
        void onLicenseLoaded(String activationCode, String digitSignature);
    }

    /**
     * Holds alternatives joined by "|"; while a pattern is empty, isDeviceInfoValid skips that
     * check entirely.
     */
    private static String imeiPattern = "";
    private static String macPattern = "";

    /**
     * Stays empty until setLicensePath is called, and loadLicenseFromLicensePath returns false
     * while it is empty.
     */
    private static String licensePath = "";

    public static void setLicensePath(String licensePath) {
        DeviceLicenseUtils.licensePath = licensePath;
    }

    /**
     * Example: DeviceLicenseUtils.setImeiPattern("NH","DF","MC")
     * @param imeiStrs imei string
     */
    public static void setImeiPattern(String...imeiStrs){
        // Example: setImeiPattern("NH", "", " DF ") skips the empty entry, trims the others into
        // "NH|DF|", and leaves imeiPattern as "NH|DF"; null entries are skipped the same way by
        // TextUtils.isEmpty.
        if(imeiStrs.length < 1){
            return;
        }
        StringBuffer sb = new StringBuffer();
        for (String s:imeiStrs) {
            if(!TextUtils.isEmpty(s)) {
                sb.append(s.trim()).append("|");
            }
        }
        // When every argument was empty nothing was appended, so the previously set pattern is
        // kept rather than cleared.
        if(sb.toString().length() >= 1) {
            imeiPattern = sb.deleteCharAt(sb.toString().length() - 1).toString();//去掉最后一个|
        }
    }

    /**
     * Example: DeviceLicenseUtils.setMacPattern("23-07","00-20","20-30")
     * @param macStrs mac string
     */
    public static void setMacPattern(String...macStrs){
        if(macStrs.length < 1){
            return;
        }
        StringBuffer sb = new StringBuffer();
        for (String s:macStrs) {
            if(!TextUtils.isEmpty(s)) {
                sb.append(s.trim()).append("|");
            }
        }
        if(sb.toString().length() >= 1) {
            macPattern = sb.deleteCharAt(sb.toString().length() - 1).toString();//去掉最后一个|
        }
    }

    /**
     * Get license file path
     * @return full path of license file
     */
    public static String getLicenseFilePath(){
        // Resolves to <external storage>/decodeEngine/lic.data, the same file writeLicenseFile
        // writes and loadLicenseFile reads.
        return String.format("%s/lic.data",getDecodeEngineDir());
    }

    private static String getDecodeEngineDir(){
        return String.format("%s/decodeEngine",Environment.getExternalStorageDirectory().getPath());
    }

    private static String getImagesDir(){
        return String.format("%s/decodeEngine/Images",Environment.getExternalStorageDirectory().getPath());
    }

    /**
     * Load activation code and digit signature from the license file set by setLicensePath
     * @param context current Android application context
     * @param callback Callback containing license information
     * @return true if license data was read and handed to the callback, otherwise false
     */
    static boolean loadLicenseFromLicensePath(Context context, LicenseLoadCallback callback) {
        if(TextUtils.isEmpty(licensePath)){
            return false;
        }

        File licFile = new File(licensePath);
        if(!licFile.exists()){
            Log.w(TAG,String.format("File[%s] is not found",licensePath));
            return false;
        }

        // Stays false when callback is null, so the file is still read but the caller is told
        // nothing was loaded.
        boolean loaded = false;
        try {
            FileInputStream fileInputStream = new FileInputStream(licFile.getAbsolutePath());
            InputStreamReader reader = new InputStreamReader(fileInputStream, Charset.forName("UTF-8"));
            BufferedReader characterBufferedReader = new BufferedReader(reader);
            // Line order matches writeLicenseFile: activation code first, then digit signature.
            String activationCode = characterBufferedReader.readLine();
            String digitSignature = characterBufferedReader.readLine();
            if(callback != null){
                callback.onLicenseLoaded(activationCode, digitSignature);
                loaded = true;
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG,String.format("File[%s] is not found",licFile.getAbsolutePath()),e);
            return false;
        } catch (IOException e) {
            Log.e(TAG,String.format("Read file[%s] encountered IO error",licFile.getAbsolutePath()),e);
            return false;
        }

        return loaded;
    }

    /**
     * Load activation code and digit signature from license file
     * @param context current Android application context
     * @param callback Callback containing license information
     * @return true if license data was read and handed to the callback, otherwise false
     */
    static boolean loadLicenseFile(Context context, LicenseLoadCallback callback) {
        // Same reading steps as loadLicenseFromLicensePath, but against the fixed path from
        // getLicenseFilePath; licensePath is not consulted.
        File licFile = new File(getLicenseFilePath());
        if(!licFile.exists()){
            Log.w(TAG,String.format("File[%s] is not found",licFile.getAbsolutePath()));
            return false;
        }

        boolean loaded = false;
        try {
            FileInputStream fileInputStream = new FileInputStream(licFile.getAbsolutePath());
            InputStreamReader reader = new InputStreamReader(fileInputStream, Charset.forName("UTF-8"));
            BufferedReader characterBufferedReader = new BufferedReader(reader);
            String activationCode = characterBufferedReader.readLine();
            String digitSignature = characterBufferedReader.readLine();
            if(callback != null){
                Log.i(TAG,"Load license file");
                callback.onLicenseLoaded(activationCode, digitSignature);
                loaded = true;
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG,String.format("File[%s] is not found",licFile.getAbsolutePath()),e);
            return false;
        } catch (IOException e) {
            Log.e(TAG,String.format("Read file[%s] encountered IO error",licFile.getAbsolutePath()),e);
            return false;
        }

        return loaded;
    }

    /**
     * Get mac address, falling back to the cached one; retries up to six times.
     *
     * @param context
     * @return the MAC address ,mac地址,格式:xx:xx:xx:xx:xx:xx
     */
    public static String getMacAddress2(Context context) {
        // The cached value is read once, before any hardware lookup, and is used only when a
        // lookup comes back empty.
        String mac = SPUtils.getString(context, "mac", "");
        int count = 0;
        String mac1;

        // Runs at most six attempts: count reaches 6 on the last one and the count <= 5 check then
        // stops the loop. After every empty result it sleeps one second, so with no cache and no
        // hardware MAC the call blocks about six seconds and returns null or an empty string.
        do {
            count++;
            mac1 = getWifiMacAddress(context);
            if(!TextUtils.isEmpty(mac) && TextUtils.isEmpty(mac1)){
                mac1= mac;
            }
            if (TextUtils.isEmpty(mac1)) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
            } else {
                // Any non-empty result, including one taken from the cache, is written back so
                // later calls can fall back on it.
                SPUtils.put(context,"mac",mac1);
            }
        } while (TextUtils.isEmpty(mac1) && count <= 5);

        return mac1;
    }

    /**
     * Does mac address and imei meet patterns.
     *
     * @param context
     * @return
     */
    public static boolean isDeviceInfoValid(Context context) {
        // String.matches must cover the whole string, so "(pattern)[\s\S]*" accepts any value that
        // begins with one of the alternatives. Example: with macPattern "23-07|00-20" the regex is
        // "(23-07|00-20)[\s\S]*". Each alternative is treated as a regex, not as literal text.
        if (!TextUtils.isEmpty(macPattern)) {
            String mac = getMacAddress2(context);
            if (!mac.matches("(" + macPattern + ")[\\s\\S]*")) {
                Log.e(TAG, "mac address is illegal:" + mac);
                return false;
            }
        }

        if (!TextUtils.isEmpty(imeiPattern)) {
            // The IMEI check works the same way and runs only after the MAC check has passed.
            String imei = getImei(context);
            if (!imei.matches("(" + imeiPattern + ")[\\s\\S]*")) {
                Log.e(TAG, "imei address is illegal:" + imei);
                return false;
            }
        }

        return true;
    }

    /**
     * Build device id. Use mac address and imei to allocate a 32 chars string for device id.
     *
     * @param context Android application context
     * @return the allocated device id
     * @throws UnsupportedEncodingException
     */
    public static String buildDeviceCode(Context context) throws
            UnsupportedEncodingException {

        // Example: MAC "aa:bb:cc:dd:ee:ff" becomes 12 characters; with a 15-digit IMEI the string
        // is 27 long, and five '0' characters pad it to 32. When the combined string is already
        // longer than 32, surplusBytes is negative, the loop does not run, and nothing is cut off.
        String mac1 = getMacAddress2(context);
        String mac = mac1.replace(":", "");
        String imei = getImei(context);
        String s = mac + imei;

        int surplusBytes = 32 - s.length();
        for (int i = 0; i < surplusBytes; i++) {
            s = s + "0";
        }

        return s;
    }

    /**
     * Name-based UUID of mac address, imei and android id, without dashes.
     *
     * @throws UnsupportedEncodingException
     */
    public static String getDeviceUuid(Context context) throws
            UnsupportedEncodingException {
        // Null parts are left out of the name. UUID.nameUUIDFromBytes yields an MD5-based type 3
        // UUID, so the same MAC, IMEI and Android ID always give the same id, and removing the
        // dashes leaves 32 hex characters.
        String mac = getMacAddress2(context);
        String imei = getImei(context);
        String ANDROID_ID = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);

        StringBuilder buffer = new StringBuilder();

        if (mac != null) {
            buffer.append(mac);
        }

        if (imei != null) {
            buffer.append(imei);
        }

        if (ANDROID_ID != null) {
            buffer.append(ANDROID_ID);
        }

        UUID uuid = UUID.nameUUIDFromBytes(buffer.toString().getBytes("utf-8"));
        return uuid.toString().replace("-", "");
    }

    /**
     * dir is the images folder path, headData the bmp header bytes, and time the millisecond
     * timestamp taken when saving started; an implementation may throw and savePreviewData logs
     * the failure.
     */
    interface FrameSaveCallback {
        void writeFrame(byte[] frameData, int width, int height, long time, String dir, byte[] headData) throws FileNotFoundException, IOException;
    }

    /**
     * Load the bmp header template for the preview size and hand the frame to the callback.
     */
    private static void savePreviewData(Context context, byte[] data, int
            width, int height, FrameSaveCallback callback) {
        long startTime = System.currentTimeMillis();
        new YuvImage(data, ImageFormat.NV21, width, height, null);

        try {
            File imagesFolder = getImagesFolder();
            if (imagesFolder == null || TextUtils.isEmpty(imagesFolder.getAbsolutePath())) {
                return;
            }

            // Header templates exist only for 1280x800 and 640x480 previews; any other size is
            // logged and no file is written.
            int resId = -1;
            if (width == 1280 && height == 800) {
                resId = R.raw.bh_1280_800;
            } else if (width == 640 && height == 480) {
                resId = R.raw.bh_640_480;
            } else {
                CameraLogger.log(TAG, String.format("savePreviewData - Unknown preview size[%d,%d]", width,
                        height));
            }

            if (resId != -1) {
                InputStream is = context.getResources().openRawResource(resId);
                // readStreamBytes returns null on a read error, in which case the frame is
                // skipped.
                byte[] bmpHead = readStreamBytes(is);
                is.close();
                if (bmpHead != null) {
                    if (callback != null) {
                        callback.writeFrame(data, width, height, startTime, imagesFolder.getAbsolutePath(), bmpHead);
                    }
                }
                CameraLogger.log(TAG, "save preview bmp data successfully");
            } else {
                CameraLogger.log(TAG, String.format("No bmp head template found for preview data[%dX%d]",
                        width, height));
            }

            // The elapsed time covers loading the header and writing the file, measured from the
            // same startTime used in the file name.
            long takeTime = System.currentTimeMillis() - startTime;
            CameraLogger.log(TAG, String.format("It takes %d milliseconds to save barcode.", takeTime));
        } catch (FileNotFoundException e) {
            CameraLogger.logError(TAG, "savePreviewData failed due to file not found.", e);
        } catch (IOException e) {
            CameraLogger.logError(TAG, "savePreviewData failed due to unknown IO exception", e);
        }
    }

    /**
     * Save a preview frame as bmp according to the save mode.
     */
    public static void saveFrame(Context context,
                          byte[] data,
                          int width,
                          int height,
                          SaveMode saveMode)
    {
        // The ALL modes name each file by its start time, so every frame is kept. The LAST modes
        // overwrite temp.bmp, so only the newest frame remains. Any other mode writes nothing.
        switch (saveMode) {
            case SAVEPREVIEWALLBMP:
            case SAVEDECODESUCCESSALLBMP:
                savePreviewData(context, data, width, height, new FrameSaveCallback() {
                    @Override
                    public void writeFrame(byte[] frameData, int width, int height, long time, String dir, byte[] headData) throws FileNotFoundException, IOException {
                        String fileName = String.format("%s/barcode_frame_%d.bmp", dir, time);
                        FileOutputStream outputStream = new FileOutputStream(fileName);
                        try {
                            outputStream.write(headData);
                            // Only width * height bytes are written, which for NV21 data is the
                            // luminance plane alone; for 640x480 that is 307200 bytes after the
                            // header.
                            outputStream.write(frameData, 0, width * height);
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }
                    }
                });
                break;
            case SAVEPREVIEWLASTBMP:
            case SAVEDECODESUCCESSLASTBMP:
                savePreviewData(context, data, width, height, new FrameSaveCallback() {
                    @Override
                    public void writeFrame(byte[] frameData, int width, int height, long time, String dir, byte[] headData) throws FileNotFoundException, IOException {
                        String fileName = String.format("%s/temp.bmp", dir);
                        FileOutputStream outputStream = new FileOutputStream(fileName);
                        try {
                            outputStream.write(headData);
                            outputStream.write(frameData, 0, width * height);
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Get imei
     *
     * @param context Android application context
     * @return imei
     */
    private static String getImei(Context context) {
        // The device id is read only when READ_PHONE_STATE is granted, and any exception is logged
        // and treated as no IMEI. An empty result falls back to the cached "imei" value, whose
        // default is an empty string, while a non-empty one replaces the cache.
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(
                        Context.TELEPHONY_SERVICE);

        PhonePermissionUtils permissionUtils = new PhonePermissionUtils(context);
        String imei = null;
        try {
            if (permissionUtils.hasReadPhoneStatePermission()) {
                imei = telephonyManager.getDeviceId();
            }
        } catch (Exception e) {
            CameraLogger.logError(TAG, "get IMEI failed.", e);
        }
        if (TextUtils.isEmpty(imei)) {
            imei = SPUtils.getString(context, "imei", "");
        } else {
            SPUtils.put(context, "imei", imei);
        }

        return imei;
    }

    /**
     * Enable wifi
     *
     * @param wifiManager Android wifi manager
     * @return true if wifi was turned on here, false if it was already enabled or enabling
     */
    private static boolean enableWifi(WifiManager wifiManager) {
        // Wi-Fi is switched on only when it is neither enabled nor enabling. Returning true tells
        // the caller that this call turned it on and should turn it off again.
        int wifiState = wifiManager.getWifiState();
        if (wifiState != WifiManager.WIFI_STATE_ENABLED && wifiState !=
                WifiManager.WIFI_STATE_ENABLING) {
            wifiManager.setWifiEnabled(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Disable wifi
     *
     * @param wifiManager Android wifi manager
     */
    private static void disableWifi(WifiManager wifiManager) {
        wifiManager.setWifiEnabled(false);
    }

    /**
     * Get wifi mac address
     *
     * @param context Android application context
     * @return mac address
     */
    private static String getWifiMacAddress(Context context) {
        String macAddr = null;
        try {
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            // When the first read is empty, Wi-Fi is enabled and the address read once more right
            // away, with no wait. Wi-Fi is then disabled only if this call enabled it, leaving the
            // device's Wi-Fi state as it was found. Any exception is logged and whatever value was
            // read so far, possibly null, is returned.
            macAddr = wifiManager.getConnectionInfo().getMacAddress();
            if (TextUtils.isEmpty(macAddr)) {
                boolean isWifiJustEnabled = enableWifi(wifiManager);
                macAddr = wifiManager.getConnectionInfo().getMacAddress();
                if (isWifiJustEnabled) {
                    disableWifi(wifiManager);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "get wifi mac address failed.", e);
        }
        return macAddr;
    }

    /**
     * Get the mac address, imei and android id string.
     *
     * @param context Android application context
     * @return mac address, imei and android id separated by commas
     */
    static String getDeviceInfoString(Context context) {
        // String.format prints a null part as "null", so the result always has three
        // comma-separated fields.
        String macAddress = getMacAddress2(context);

        String imei = getImei(context);
        String ANDROID_ID = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return String.format("%s,%s,%s", macAddress, imei, ANDROID_ID);
    }

    /**
     * mkdir creates only the last directory level, and the folder is returned whether or not
     * creation succeeded.
     */
    private static File getDecodeEngineFolder() {
        File imagesFolder = new File(getDecodeEngineDir());
        if (!imagesFolder.exists()) {
            imagesFolder.mkdir();
        }
        return imagesFolder;
    }

    /**
     * mkdirs also creates the decodeEngine parent if it is missing; the File is returned even if
     * creation failed, so the write that follows is where a failure would surface.
     */
    private static File getImagesFolder() {
        File imagesFolder = new File(getImagesDir());
        if (!imagesFolder.exists()) {
            imagesFolder.mkdirs();
        }
        return imagesFolder;
    }

    /**
     * Write license data to license file
     * @param context Android application context
     * @param activationCode activation code
     * @param digitSignature digit signature
     * @return true if license data successfully written, otherwise return false
     */
    public static boolean writeLicenseFile(Context context, String activationCode, String digitSignature){
        // Called for its side effect of creating the decodeEngine directory before the license
        // file is opened for writing.
        File decodeEngineFolder = getDecodeEngineFolder();
        File licenseFile = new File(getLicenseFilePath());
        if(licenseFile.exists()){
            Log.w(TAG,String.format("File[%s] exists when writing license file",licenseFile.getAbsolutePath()));
            // An existing license file is removed and rewritten from scratch, so only the newest
            // activation code and signature remain.
            licenseFile.delete();
        }

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(licenseFile.getAbsolutePath());
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, Charset.forName("UTF-8"));
            BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
            // Each value is followed by a newline, so loadLicenseFile's two readLine calls get
            // them back in the same order.
            bufferedWriter.write(activationCode);
            bufferedWriter.newLine();
            bufferedWriter.write(digitSignature);
            bufferedWriter.newLine();
            bufferedWriter.flush();
            bufferedWriter.close();
        } catch (FileNotFoundException e) {
            CameraLogger.logError(TAG,String.format("writeLicenseInfo-File[%s] is not found",licenseFile.getAbsolutePath()),e);
            return false;
        } catch (IOException e) {
            CameraLogger.logError(TAG,String.format("writeLicenseInfo- Write file[%s] encountered IO error",licenseFile.getAbsolutePath()),e);
            return false;
        }

        return true;
    }

    /**
     * Read stream content into byte
     * @param inputStream file input stream
     * @return byte array of file content
     */
    static byte[] readStreamBytes(InputStream inputStream) {
        // Reads 2048-byte chunks until read returns -1 and collects them in memory. The stream is
        // not closed here; savePreviewData closes it after this returns. On an IOException, null
        // is returned instead of a partial array.
        int bufferSize = 2048;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        int bytesRead;
        byte[] content = new byte[bufferSize];
        try {
            while ((bytesRead = inputStream.read(content, 0, content.length)) != -1) {
                outputStream.write(content, 0, bytesRead);
            }
            outputStream.flush();
        } catch (IOException e) {
            CameraLogger.logError(TAG, "inputStreamToBuffer failed.", e);
            return null;
        }

        return outputStream.toByteArray();
    }

    /**
     * Get device Mac address and Imei, style: "Mac|Imei|Version"
     */
    static String getDeviceFingerprint(Context context) {
        // Reads the Wi-Fi MAC directly, with no retry and no cache fallback, so a missing address
        // appears as "null". Example result: "aa:bb:cc:dd:ee:ff|123456789012345|2.0".
        String mac = getWifiMacAddress(context);
        String imei = getImei(context);
        StringBuffer sb = new StringBuffer("");
        sb.append(mac);
        sb.append("|");
        sb.append(imei);
        sb.append("|");
        sb.append("2.0");

        return sb.toString();
    }
}
