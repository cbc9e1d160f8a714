/*
 * Controls numbered hardware modules through DeviceAPI native calls from one shared instance.
 * powerOn, init and SerailOpen choose a DeviceConfiguration by module number and store it in the
 * shared config field. powerOff, free, SerailClose and uartSwitch then act on the device name that
 * field last held, so one of the former must succeed first. Without it, powerOff, free and
 * SerailClose return false. send, receive and sendAndReceive pass raw bytes to the native layer,
 * and uartSwitch2 coordinates UART switching with the BDNavigation port.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;

public class Module {
    private static Module single = null;
    /**
     * Last configuration chosen by powerOn, init or SerailOpen. Each of those calls replaces it
     * when given a module number it maps, and every later call on this instance reads it.
     */
    protected DeviceConfiguration config;
    private static final String TAG = "DeviceAPI_Module";

    private Module() {
    }

    /**
     * Lazy singleton; the private constructor does no work, so creation itself cannot fail.
     */
    public static synchronized Module getInstance() throws ConfigurationException {
        if (single == null) {
            synchronized (Module.class) {
                if (single == null) {
                    single = new Module();
                }
            }
        }
        return single;
    }

    /**
     * Used by the power, GPIO, init, switch and free paths. The byte-transfer methods call
     * DeviceAPI.getInstance() directly.
     */
    protected DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }

    public boolean powerOn(int module) {
        // Modules 2, 5 and 6 all use the RFID configuration. A builder that throws returns false.
        // An unknown module keeps the previous config, which may belong to another module.
        switch (module) {
            case 1:
                try {
                    config = DeviceConfiguration.builder1DConfiguration();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                    return false;
                }
                break;
            case 2:
                try {
                    config = DeviceConfiguration.builderRFIDConfiguration();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                    return false;
                }
                break;
            case 3:
                try {
                    config = DeviceConfiguration.builderUHFConfiguration();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                    return false;
                }
                break;
            case 4:
                try {
                    config = DeviceConfiguration.builderFingerprintConfiguration();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                    return false;
                }
                break;
            case 5:
            case 6:
                try {
                    config = DeviceConfiguration.builderRFIDConfiguration();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                    return false;
                }
                break;
        }
        // Only -1 from the native call means failure. If config is still null (an unknown module
        // with no earlier success), the method returns false without a native call. For example,
        // powerOn(9) after powerOn(3) powers module 9 using the UHF device name.
        int iResult = -1;
        if (config != null) {
            Log.i(TAG, "config.getDeviceName()=" + config.getDeviceName() + "  module=" + module);
            iResult = getDeviceAPI().ModulePowerOn(config.getDeviceName(), module);
        }
        return iResult != -1;
    }

    public void ioctl_gpio(int action, boolean status) {
        // Uses the device model rather than config, so it works before any powerOn or init. true
        // is sent as 1 and false as 0.
        getDeviceAPI().ioctl_gpio(DeviceConfiguration.getModel(), action, status ? 1 : 0);
    }

    public boolean powerOff(int module) {
        // Uses the last configuration's device name. With none set it returns false without a
        // native call; otherwise only -1 means failure.
        boolean bRet = false;
        if (config != null)
            bRet = getDeviceAPI().ModulePowerOff(config.getDeviceName(), module) != -1;
        return bRet;
    }

    @Deprecated
     boolean uartSwitch(int module) {
        // Reads the device name from config, so powerOn, init or SerailOpen must have set it
        // first.
        return getDeviceAPI().UartSwitch(config.getDeviceName(), module) != -1;
    }

    @Deprecated
    public synchronized boolean uartSwitch2(int module) {
        int result = -1;
        // Modules 2 and 4 close the BDNavigation port before switching; module 7 switches first
        // and then reopens it. Any other module makes no native call and returns false. A
        // ConfigurationException from BDNavigation is printed, and the switch still goes ahead.
        switch (module) {
            case 2:
                try {
                    BDNavigation.getInstance().setClosePort();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                }
                result = getDeviceAPI().UartSwitch(DeviceConfiguration.getModel(), module);
                break;
            case 4:
                try {
                    BDNavigation.getInstance().setClosePort();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                }
                result = getDeviceAPI().UartSwitch(DeviceConfiguration.getModel(), module);
                break;
            case 7:
                result = getDeviceAPI().UartSwitch(DeviceConfiguration.getModel(), module);
                try {
                    BDNavigation.getInstance().setOpenPort();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                }
                break;
        }
        return result != -1;
    }

    public synchronized boolean init(int module) {

        // Uses the same module-to-configuration mapping as powerOn, so an unknown module reuses
        // the previous config. The UART and baud rate come from that configuration, and any native
        // result above -1 is success.
        switch (module) {
            case 1:
                try {
                    config = DeviceConfiguration.builder1DConfiguration();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                    return false;
                }
                break;
            case 2:
                try {
                    config = DeviceConfiguration.builderRFIDConfiguration();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                    return false;
                }
                break;
            case 3:
                try {
                    config = DeviceConfiguration.builderUHFConfiguration();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                    return false;
                }
                break;
            case 4:
                try {
                    config = DeviceConfiguration.builderFingerprintConfiguration();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                    return false;
                }
                break;
            case 5:
            case 6:
                try {
                    config = DeviceConfiguration.builderRFIDConfiguration();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                    return false;
                }
                break;
        }
        boolean result = false;
        if (config != null) {
            int iResult = getDeviceAPI().ModuleInit(config.getDeviceName(), config.getUart(), config.getBaudrate(),
                    module);
            result = iResult > -1;
        }
        return result;
    }

    public synchronized boolean init(int module, int baudRate) {
        // Same as init(module), except the caller's baud rate replaces the configuration's. For
        // example, init(3, 115200) passes the UHF configuration's device name and UART, with
        // 115200, to ModuleInit.
        switch (module) {
            case 1:
                try {
                    config = DeviceConfiguration.builder1DConfiguration();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                    return false;
                }
                break;
            case 2:
                try {
                    config = DeviceConfiguration.builderRFIDConfiguration();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                    return false;
                }
                break;
            case 3:
                try {
                    config = DeviceConfiguration.builderUHFConfiguration();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                    return false;
                }
                break;
            case 4:
                try {
                    config = DeviceConfiguration.builderFingerprintConfiguration();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                    return false;
                }
                break;
            case 5:
            case 6:
                try {
                    config = DeviceConfiguration.builderRFIDConfiguration();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                    return false;
                }
                break;
        }
        boolean result = false;
        if (config != null) {
            int iResult = getDeviceAPI().ModuleInit(config.getDeviceName(), config.getUart(), baudRate, module);
            result = iResult > -1;
        }
        return result;
    }


    @Deprecated
    synchronized boolean SerailOpen(int module, int baudrate, int check) {
        int nResult = -1;
        // Maps only modules 1 to 3; for 4, 5 or 6 it keeps the earlier config, unlike powerOn and
        // init. The check value is passed unchanged, and only -1 means failure.
        switch (module) {
            case 1:
                try {
                    config = DeviceConfiguration.builder1DConfiguration();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                    return false;
                }
                break;
            case 2:
                try {
                    config = DeviceConfiguration.builderRFIDConfiguration();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                    return false;
                }
                break;
            case 3:
                try {
                    config = DeviceConfiguration.builderUHFConfiguration();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                    return false;
                }
                break;
        }
        boolean result = false;
        if (config != null) {
            nResult = getDeviceAPI().SerailOpen(config.getDeviceName(), config.getUart(), baudrate, module, check);
            result = nResult != -1;
        }
        return result;
    }

    @Deprecated
    synchronized boolean SerailClose() {
        // Closes the last configuration's port, and returns false when no config has been set.
        boolean result = false;
        if (config != null) {
            int nResult = getDeviceAPI().SerailClose(config.getDeviceName());
            result = nResult != -1;
        }
        return result;
    }

    public synchronized boolean free() {
        // Releases the module on the last configuration's device name. With no config it returns
        // false without a native call.
        int nResult = -1;
        if (config != null) {
            nResult = getDeviceAPI().ModuleFree(config.getDeviceName());
        }
        return nResult != -1;
    }

    public synchronized boolean send(byte[] data) {
        // Success is a native result of 0. Null or empty data returns false, and nothing is sent.
        boolean result = false;
        if (data != null && data.length != 0) {
            int iResult = DeviceAPI.getInstance().ModuleSend(data, data.length);
            if (iResult == 0) {
                result = true;
            } else {
                Log.e(TAG, "send() err:" + iResult);
            }
        }
        return result;
    }

    /**
     * Neither receive method is synchronized, so either can run while another thread is inside
     * send or sendAndReceive.
     */
    public byte[] receive() {
        return DeviceAPI.getInstance().ModuleReceive();
    }

    public byte[] receiveEx() {
        return DeviceAPI.getInstance().ModuleReceiveEx();
    }

    public synchronized int sendAndReceive(byte[] inData, byte[] outData) {

        // Stays -1, with no native call, when either buffer is null or empty. Otherwise it returns
        // the native result unchanged, with outData and its length passed as the receive buffer.
        int iResult = -1;
        if (inData != null && inData.length != 0 && outData != null && outData.length != 0) {
            iResult = DeviceAPI.getInstance().ModuleSendAndReceive(inData, inData.length, outData, outData.length);
            Log.d(TAG, "sendAndReceive result:" + iResult);
        }
        return iResult;
    }

}
