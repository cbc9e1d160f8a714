/*
 * Drives an infrared serial port through one shared instance, whose device name and UART come from
 * the infrared configuration built once in the private constructor. Callers open the port with one
 * of the open overloads, then exchange raw bytes with send and receive, and close it again. A
 * successful open sets the inherited power flag and a successful close clears it.
 * getIDAndPowerWithWattmeter runs a native meter query and formats the reply as a hex ID and a
 * reading. The LED methods toggle a GPIO through Module.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

import java.util.Arrays;

public class Infrared extends Device {
    protected DeviceConfiguration config;
    private static final String TAG = Infrared.class.getSimpleName();
    private static Infrared single = null;

    private Infrared() throws ConfigurationException {
        config = DeviceConfiguration.builderInfraredConfiguration();
    }

    /**
     * Creates the instance on first use. A ConfigurationException from building the configuration
     * propagates and leaves single null, so a later call tries again.
     */
    public static synchronized Infrared getInstance() throws ConfigurationException {
        if (single == null) {
            synchronized (Infrared.class) {
                if (single == null) {
                    single = new Infrared();
                }
            }
        }
        return single;
    }

    public synchronized boolean open() {
        return open(config.getBaudrate());
    }

    /**
     * Passes check value 0 through the three-argument overload.
     */
    public synchronized boolean open(int baudrate) {
        return open(baudrate, 0);
    }

    /**
     * Fixes 8 data bits and 1 stop bit. Only a native result of exactly 1 counts as success and
     * sets the power flag; any other value is logged and returns false.
     */
    public synchronized boolean open(int baudrate, int check) {
        boolean result = false;
        int iResult = DeviceAPI.getInstance().Infrared_Open(config.getDeviceName(), config.getUart(), baudrate, 8, 1,
                check);
        if (iResult == 1) {
            result = true;
            setPowerOn(true);
        } else {
            Log.e(TAG, "open() err:" + iResult);
        }
        return result;
    }

    public synchronized boolean open(int baudrate, int dataBits, int stopBits, int check) {
        boolean result = false;
        int iResult = DeviceAPI.getInstance().Infrared_Open(config.getDeviceName(), config.getUart(), baudrate,
                dataBits, stopBits, check);
        if (iResult == 1) {
            result = true;
            setPowerOn(true);
        } else {
            Log.e(TAG, "open() err:" + iResult);
        }
        return result;
    }

    /**
     * Reconfigures the port without touching the power flag. As with open, only a native result of
     * 1 is success.
     */
    public synchronized boolean switchBaudrate(int baudrate, int dataBits, int stopBits, int check) {
        boolean result = false;
        int iResult = DeviceAPI.getInstance().Infrared_SwitchSerialPort(config.getDeviceName(), config.getUart(),
                baudrate, dataBits, stopBits, check);
        if (iResult == 1) {
            result = true;
        } else {
            Log.e(TAG, "open() err:" + iResult);
        }
        return result;
    }

    public synchronized boolean close() {
        boolean result = false;
        int iResult = DeviceAPI.getInstance().Infrared_Close(config.getDeviceName());
        if (iResult == 1) {
            result = true;
            setPowerOn(false);
        } else {
            Log.e(TAG, "close() err:" + iResult);
        }
        return result;
    }

    /**
     * Unlike open, the native write reports success as 0. A null or empty array returns false
     * without any native call.
     */
    public synchronized boolean send(byte[] data) {
        boolean result = false;
        if (data != null && data.length != 0) {
            int iResult = DeviceAPI.getInstance().infrared_write(data, data.length);
            if (iResult == 0) {
                result = true;
            } else {
                Log.e(TAG, "send() err:" + iResult);
            }
        }
        return result;
    }

    /**
     * Not synchronized, so it can run while another thread holds the lock in send or open. Returns
     * the native read's array as is.
     */
    public byte[] receive() {
        return DeviceAPI.getInstance().infrared_read();
    }


    public String getIDAndPowerWithWattmeter() {
        return getIDAndPowerWithWattmeter(0x61);
    }

    /**
     * Only protocols 0x07 and 0x61 issue a query. Any other value leaves readData null, and the
     * method returns null.
     */
    public String getIDAndPowerWithWattmeter(int protocol) {
        String result = null;
        byte[] readData = null;
        switch (protocol) {
            case 0x07:
                readData = DeviceAPI.getInstance().Infared_IDPOWER07();
                break;
            case 0x61:
                readData = DeviceAPI.getInstance().Infared_IDPOWER();
                break;
        }
        if (readData != null) {
            // Byte 0 is the response code and only 0 is success. Bytes 1 to 6 form the ID and
            // bytes 7 to 10 the reading; copyOfRange fills positions past the end of a short reply
            // with zero bytes.
            if (readData != null && readData[0] == 0) {// readData[0]定义为响应码， 为0是成功，其它失败，
                byte[] id = Arrays.copyOfRange(readData, 1, 7);//取6byte数据定义为id,
                byte[] dl = Arrays.copyOfRange(readData, 7, 11);//取4byte数据定义为dl,
                String temp = StringUtility.bytes2HexString(dl, dl.length);
                // The last two hex characters become the fraction, so hex text 00001234 yields
                // 000012.34. The result is the ID hex, a colon, then that value.
                String dlPost = temp.substring(temp.length() - 2, temp.length());
                String dlPre = temp.substring(0, temp.length() - 2);
                String displaySb = dlPre + "." + dlPost;

                result = StringUtility.bytes2HexString(id, id.length) + ":" + displaySb;
            }
        }
        return result;
    }

    /**
     * Turns GPIO action 0x43 on through Module. A ConfigurationException from getting Module is
     * printed, and no GPIO call is made.
     */
    public synchronized void openLED() {
        try {
            Module.getInstance().ioctl_gpio(0x43, true);
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as openLED, but sends the off state for action 0x43.
     */
    public synchronized void closeLED() {
        try {
            Module.getInstance().ioctl_gpio(0x43, false);
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }

    }
}
