/*
 * Detects which 2D scanner hardware variant is present and stores small integer settings in hidden
 * files on external storage. getBarcodeHardwareType records its findings in the shared static
 * fields currentHardwareType, CameraID, isIris and isMTK. When the platform is 1 it reads the
 * first line of /proc/wtk_cameraInfo; otherwise it uses the id that writeScannerCameraId stored
 * earlier and readScannerCameraId reads back. Each write method creates its file if needed, runs
 * chmod 0666 on it, and replaces its contents with the number and a newline, which the read
 * methods parse back from the first line.
 */
package com.zebra.adc.decoder;

import android.os.Environment;
import android.util.Log;

import com.rscja.deviceapi.DeviceConfiguration;
import com.rscja.utility.StringUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

class Barcode2DSoftCommon {
    private static boolean debug = StringUtility.DEBUG;
    private static String TAG = StringUtility.TAG + "SoftCommon";

    /**
     * Holds this default until getBarcodeHardwareType changes it, so code that reads it before
     * that call sees MOTOROLA_4500.
     */
    public static HARDWARE_TYPE currentHardwareType = HARDWARE_TYPE.MOTOROLA_4500;

    /**
     * Only the non-platform-1 branch of getBarcodeHardwareType clears this; the platform-1 branch
     * leaves it as it was.
     */
    public static boolean isMTK = true;

    public enum HARDWARE_TYPE {
        H_6603, MOTOROLA_4500, MOTOROLA_4750, IA400S
    };

    /**
     * Only a 6603 match changes the returned string. IA400S detection and the whole second branch
     * change currentHardwareType but still return "MOTOROLA", so callers that need the exact
     * variant must read currentHardwareType after this call.
     */
    public static String getBarcodeHardwareType() {
        String result = "MOTOROLA";
        try {

            if (DeviceConfiguration.getPlatform() == 1) {
                Log.i(TAG, "2D-------MTK----------");
                File f = new File("/proc/wtk_cameraInfo");
                if (f.exists()) {
                    FileInputStream fis = new FileInputStream("/proc/wtk_cameraInfo");
                    InputStreamReader inputreader = new InputStreamReader(fis);
                    BufferedReader buffreader = new BufferedReader(inputreader, 4096);
                    String line = buffreader.readLine();

                    // The three checks are independent and run in order. A line that contains both
                    // "6603" and "FrontCamera:ialengmipiraw" therefore ends as IA400S, because the
                    // later assignment wins.
                    if (line != null && line.contains("6603")) {
                        result = "H_6003";
                        // CameraID drops from its default 1 to 0 only when a 6603 line also
                        // reports NoBackCamera.
                        if (line.contains("NoBackCamera"))
                            CameraID = 0;
                        currentHardwareType = HARDWARE_TYPE.H_6603;
                    }
                    if (line != null && line.contains("FrontCamera:ialengmipiraw")) {
                        currentHardwareType = HARDWARE_TYPE.IA400S;
                    }

                    if (line != null && (line.contains("BackIris:imx132") || line.contains("FrontIris:imx132"))) {
                        isIris = true;
                    }

                    fis.close();
                    inputreader.close();
                    buffreader.close();
                }
            } else {
                Log.d(TAG, "2D ------------qcomm----------------");
                isMTK = false;
                // The missing-file result -3 and the unreadable result -2 are both negative, so
                // they leave currentHardwareType unchanged. An id of 5 selects H_6603, and any
                // other id of 0 or more, for example 7, selects MOTOROLA_4500.
                int scannerid = readScannerCameraId();
                Log.i(TAG, "Qualcomm   scannerid=" + scannerid);
                if (scannerid == 5) {
                    currentHardwareType = HARDWARE_TYPE.H_6603;
                } else if (scannerid >= 0) {
                    currentHardwareType = HARDWARE_TYPE.MOTOROLA_4500;
                }
            }
        } catch (FileNotFoundException e) {
            if (debug)
                Log.i(TAG, "No cameraInfo file found");
        } catch (IOException e) {
            if (debug)
                Log.w(TAG, "Error reading cameraInfo file:" + e.getMessage());
        }
        return result;
    }

    /**
     * Set to 0 only by the NoBackCamera case in getBarcodeHardwareType.
     */
    public static int CameraID = 1;

    public static boolean isIris = false;

    /**
     * These paths are built once, when the class loads, from the external storage directory. The
     * leading dot hides the file names.
     */
    public static String ScannerCameraIdFile = Environment.getExternalStorageDirectory() + File.separator + ".2DScannerId";
    public static String CameraStateFile = Environment.getExternalStorageDirectory() + File.separator + ".2DScannerCameraState";
    public static String ScannerStateFile = Environment.getExternalStorageDirectory() + File.separator + ".2DScannerState";

    public static void writeScannerCameraId(int scannerCameraId) {
        File scannerCameraIdFile = new File(ScannerCameraIdFile);
        if (!scannerCameraIdFile.exists()) {
            try {
                scannerCameraIdFile.createNewFile();
                Runtime runtime = Runtime.getRuntime();
                // Makes the new file readable and writable by any user. exec starts the command
                // without waiting for it to finish.
                runtime.exec("chmod 0666 " + ScannerCameraIdFile);
            } catch (Exception e) {
                if (debug)
                    Log.w(TAG, "writeScannerCameraId  error: " + e.getMessage());
                e.printStackTrace();
            }
        }
        FileOutputStream scannerCameraIdOps = null;

        try {
            scannerCameraIdOps = new FileOutputStream(scannerCameraIdFile);
            // The file holds the decimal number and a newline, so 5 becomes "5\n", which readLine
            // and parseInt in readScannerCameraId turn back into 5. Opening the stream replaces
            // any earlier contents.
            String state = scannerCameraId + "\n";
            byte[] stateData = state.getBytes();
            scannerCameraIdOps.write(stateData);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                scannerCameraIdOps.close();
            } catch (Exception e) {
                // Ignore errors
            }
        }
    }

    // Returns -3 if the id file is missing, -2 if it cannot be read or parsed
    public static int readScannerCameraId() {
        // The value stays -2 when parseInt throws. This happens for an empty file, where readLine
        // returns null, and for text that is not an integer.
        int result = -2;
        File scannerCameraIdFile = new File(ScannerCameraIdFile);
        if (!scannerCameraIdFile.exists()) {
            result = -3;
            return result;
        }

        FileInputStream fis = null;
        InputStreamReader inputreader = null;
        BufferedReader buffreader = null;
        try {
            fis = new FileInputStream(scannerCameraIdFile);
            inputreader = new InputStreamReader(fis);
            buffreader = new BufferedReader(inputreader);

            String line = buffreader.readLine();

            result = Integer.parseInt(line);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fis.close();
                inputreader.close();
                buffreader.close();
            } catch (Exception e) {
                // Ignore errors
            }
        }
        return result;
    }

    /**
     * Follows the same create, chmod and overwrite steps as writeScannerCameraId. Unlike the other
     * two files, no method in this class reads this one back.
     */
    public static void writeScannerState(int state) {
        File scannerStateFile = new File(ScannerStateFile);
        if (!scannerStateFile.exists()) {
            try {
                scannerStateFile.createNewFile();
                Runtime runtime = Runtime.getRuntime();
                runtime.exec("chmod 0666 " + ScannerStateFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        FileOutputStream ops = null;

        try {
            ops = new FileOutputStream(scannerStateFile);
            String s = state + "\n";
            byte[] data = s.getBytes();
            ops.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                ops.close();
            } catch (Exception e) {
                // Ignore errors
            }
        }
    }

    /**
     * Writes the value that readCameraState parses back from the first line.
     */
    public static void writeCameraState(int state) {
        File cameraStateFile = new File(CameraStateFile);
        if (!cameraStateFile.exists()) {
            try {
                cameraStateFile.createNewFile();
                Runtime runtime = Runtime.getRuntime();
                runtime.exec("chmod 0666 " + CameraStateFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        FileOutputStream ops = null;

        try {
            ops = new FileOutputStream(cameraStateFile);
            String s = state + "\n";
            byte[] data = s.getBytes();
            ops.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                ops.close();
            } catch (Exception e) {
                // Ignore errors
            }
        }
    }

    /**
     * Returns -1 both when the file is missing and when its first line does not parse. Unlike
     * readScannerCameraId, callers cannot tell these two cases apart.
     */
    public static int readCameraState() {
        int result = -1;
        File cameraStateFile = new File(CameraStateFile);
        if (!cameraStateFile.exists()) {
            return result;
        }

        FileInputStream fis = null;
        InputStreamReader inputreader = null;
        BufferedReader buffreader = null;

        try {
            fis = new FileInputStream(cameraStateFile);
            inputreader = new InputStreamReader(fis);
            buffreader = new BufferedReader(inputreader);

            String line = buffreader.readLine();

            // The whole line must be a bare integer, so " 3" with a leading space fails to parse
            // and leaves -1.
            result = Integer.parseInt(line);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fis.close();
                inputreader.close();
                buffreader.close();
            } catch (Exception e) {
                // Ignore errors
            }
        }
        return result;
    }
}
