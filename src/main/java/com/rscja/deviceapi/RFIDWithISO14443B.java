/*
 * Exposes ISO 14443 type B card operations through one shared instance, passing each request to
 * getDeviceAPI() and turning the native char array it returns into hex text or bytes. Each method
 * checks the status element, copies the payload into a new array sized by the length element, and
 * returns null after logging when the call fails.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

public class RFIDWithISO14443B extends RFIDBase{
    private static RFIDWithISO14443B single = null;
    private static final String TAG = "RFIDWithISO14443B";

    public static RFIDBase getInstance() throws com.rscja.deviceapi.exception.ConfigurationException {
        return getInstance_2();
    }

    /**
     * Creates the instance on the first call and hands back that same object on every later call.
     */
    public synchronized static RFIDWithISO14443B getInstance_2() throws ConfigurationException {
        if (single == null) {
            synchronized (RFIDWithISO14443B.class) {
                if (single == null) {
                    single = new RFIDWithISO14443B();
                }
            }
        }
        return single;
    }
    protected RFIDWithISO14443B() throws com.rscja.deviceapi.exception.ConfigurationException {
    }

    public String getUID(){
        // result[0] is the status (0 = success), result[1] the data length, data starts at index 2
        char[] result = getDeviceAPI().ISO14443B_UID();
        if (result == null || result[0] != 0) {
            Log.e(TAG,"getUID() err:"+(result==null?"null":result[0]));
            return null;
        }

        // The copy size comes from result[1]: a result of {0, 4, w, x, y, z} copies the four chars
        // at indices 2 to 5. A success with length 0 yields an empty string here.
        char[] rs = new char[result[1]];
        for (int i = 0; i < rs.length; i++) {
            rs[i] = result[i + 2];
        }
        return StringUtility.chars2HexString(rs, rs.length);
    }

    public byte[] getUIDBytes(){
        char[] result = getDeviceAPI().ISO14443B_UID();
        if (result == null || result[0] != 0) {
            Log.e(TAG,"getUID() err:"+(result==null?"null":result[0]));
            return null;
        }

        char[] rs = new char[result[1]];
        for (int i = 0; i < rs.length; i++) {
            rs[i] = result[i + 2];
        }
        // Same UID extraction as getUID, but the chars are returned as bytes instead of hex text.
        return StringUtility.charsTobytes(rs, rs.length);
    }

    public String sendCommand(String cmd) {
        if (StringUtility.isEmpty(cmd)) {
            Log.e(TAG,"sendCommand() err:cmd  is empty");
            return null;
        }

        // Only hex input reaches the conversion below; empty or non-hex input returns null without
        // calling the device.
        if(!StringUtility.isHexNumberRex(cmd)){
            Log.e(TAG,"sendCommand() err:cmd  not hex");
            return null;
        }

        char[] c=StringUtility.hexString2Chars(cmd);

        char[] result = getDeviceAPI().ISO14443B_cpu_command(c,c.length);
        // Unlike getUID, a successful reply with zero data length is also treated as an error.
        if (result == null || result[0] != 0 || result[1] == 0) {
            Log.e(TAG,"sendCommand() err:"+(result==null?"null":result[0]));
            return null;
        }

        char[] rs = new char[result[1]];
        for (int i = 0; i < rs.length; i++) {
            rs[i] = result[i + 2];
        }

        return StringUtility.chars2HexString(rs, rs.length);
    }

    public String reset() {
        // The reset reply is returned as hex. Null means a failed status or an empty reply.
        char[] result = getDeviceAPI().ISO14443B_cpu_reset();
        if (result == null || result[0] != 0 || result[1] == 0) {
            Log.e(TAG,"reset() err:"+(result==null?"null":result[0]));
            return null;
        }

        char[] rs = new char[result[1]];
        for (int i = 0; i < rs.length; i++) {
            rs[i] = result[i + 2];
        }

        return StringUtility.chars2HexString(rs, rs.length);
    }
}
