/*
 * Switches an LED on and off through native calls keyed by the device model from
 * DeviceConfiguration. It keeps the inherited power flag in step and uses one lazily created
 * shared instance.
 */
package com.rscja.deviceapi;

import android.util.Log;

public class LedLight extends Device {

    private static final String TAG = LedLight.class.getSimpleName();
    private static LedLight single = null;

    public static synchronized LedLight getInstance() {
        if (single == null) {
            synchronized (LedLight.class) {
                if (single == null) {
                    single = new LedLight();
                }
            }
        }
        return single;
    }

    /**
     * Any positive native result counts as success, unlike Infrared, which needs exactly 1. Zero
     * or a negative result is logged and leaves the power flag unchanged.
     */
    public synchronized boolean open() {
        boolean result = false;
        int iResult = DeviceAPI.getInstance().LedOn(DeviceConfiguration.getModel(), 1);
        if (iResult > 0) {
            result = true;
            setPowerOn(true);
        } else {
            Log.e(TAG, "open() err:" + iResult);
        }
        return result;
    }

    /**
     * Mirrors open: a positive result clears the power flag.
     */
    public synchronized boolean close() {
        boolean result = false;
        int iResult = DeviceAPI.getInstance().LedOff(DeviceConfiguration.getModel(), 1);
        if (iResult > 0) {
            result = true;
            setPowerOn(false);
        } else {
            Log.e(TAG, "close() err:" + iResult);
        }
        return result;
    }
}
