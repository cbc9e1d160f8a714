/*
 * Wraps a UHF reader reached through the shared DeviceAPI singleton, exposing link setup, clock,
 * parameter, authentication, tag memory and transfer commands as thin pass-through methods. init
 * initialises the device named in the configuration and then opens the link on its UART, and free
 * undoes these in reverse order: link first, then device. Most methods hand back the native result
 * unchanged. The Java side does work only where it derives a length argument from an array, or
 * strips a leading status byte from a reply in getRTC and requestRandom.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

public class RFIDWithUHF706 extends Device {
	private static final String TAG = "RFIDWithUHF706";

	/**
	 * Supplies the device name used by init and free and the UART used to open the link; both must
	 * name the same device for free to release what init set up.
	 */
	protected DeviceConfiguration config = DeviceConfiguration.builderUHFConfiguration();

	/**
	 * Every hardware call in this class goes through here, so each method talks to the one shared
	 * DeviceAPI instance.
	 */
	protected DeviceAPI getDeviceAPI() {
		return DeviceAPI.getInstance();
	}

	private static RFIDWithUHF706 single = null;

	/**
	 * The first call creates the instance and every later call returns that same object; the
	 * private constructor does no work, so creation cannot fail here.
	 */
	public synchronized static RFIDWithUHF706 getInstance() throws ConfigurationException {
		if (single == null) {
			synchronized (RFIDWithUHF706.class) {
				if (single == null) {
					single = new RFIDWithUHF706();
				}
			}
		}
		return single;
	}

	private RFIDWithUHF706() throws ConfigurationException {

	}

	public synchronized boolean init() {
		boolean result = false;
		// The do/while(false) body runs exactly once.
		do {
			// Both steps must return 0 or more. The link is opened only after UHFInit succeeds,
			// and power is marked on only when both succeed. If the link fails, the UHF device is
			// freed again.
			int ret = getDeviceAPI().UHFInit(config.getDeviceName());
			if (-1 < ret) {
				ret = getDeviceAPI().UHF706_OpenAndConnect(config.getUart());
				if (-1 < ret) {
					result = true;
				} else {
					Log.e(TAG, "init() err UHF706_OpenAndConnect result:"+ret);
					getDeviceAPI().UHFFree(config.getDeviceName());
				}
			} else {
				Log.e(TAG, "init() err UHFInit result:"+ret);
				result = false;
			}
		} while (false);
		if (result) {
			setPowerOn(true);
		}
		return result;
	}

	public synchronized boolean free() {
		boolean result = false;
		// The link is closed unconditionally, even if init never opened it. Only then is the
		// device released.
		getDeviceAPI().UHF706_CloseAndDisconnect();
		int ret = getDeviceAPI().UHFFree(config.getDeviceName());
		// Release counts as success only when UHFFree returns exactly 0, stricter than init's test
		// of 0 or more. On failure the power flag is left as it was.
		if (0 == ret) {
			result = true;
		} else {
			Log.e(TAG, "free() err UHFFree result:"+ret);
		}
		if (result) {
			setPowerOn(false);
		}
		return result;
	}

	public int setRTC(long mRoTime) {
		// The long is turned into bytes by StringUtility.long2Bytes, and the native status code is
		// returned as is.
		return getDeviceAPI().Config_SetRTC(StringUtility.long2Bytes(mRoTime));
	}

	public long getRTC() {
		long result = -1;
		byte[] mRoRtcbag = getDeviceAPI().Config_ReadRTC();
		// A status byte of 0 means success; the reply must then hold at least 9 bytes, or the copy
		// below throws ArrayIndexOutOfBoundsException.
		if (mRoRtcbag[0] == 0) {
			byte[] rtc = new byte[8];
			// Bytes 1 to 8 are copied in reverse order: rtc[0] takes reply[8] and rtc[7] takes
			// reply[1]. On a nonzero status the method returns -1.
			for (int k = 0; k < rtc.length; k++) {
				rtc[k] = mRoRtcbag[8 - k];
			}
			result = StringUtility.byteArrayTolong(rtc);
		}else {
			Log.e(TAG, "getRTC() err result[0]:"+mRoRtcbag[0]);
		}
		return result;
	}

	public int setPara(int state, byte[] opera) {
		// The length is cast to byte, so arrays longer than 127 wrap: a 200-byte array is sent
		// with length -56.
		return getDeviceAPI().Config_SetPara(state, (byte) opera.length,
				opera);
	}

	public byte[] getPara(int para) {
		return getDeviceAPI().Config_GetPara(para);
	}

	public byte[] getAccess() {
		return getDeviceAPI().Config_GetAccess();
	}

	public int setWorkMode(int state, byte[] workmode) {
		return getDeviceAPI().Config_SetWorkMode((byte) state, workmode);
	}

	public int SetTestMode() {
		return getDeviceAPI().SetTestMode();
	}

	public byte[] requestRandom() {
		int index = 1;
		byte[] temp = getDeviceAPI().Auth_RequestRandom();
		// On status 0, the 8 bytes after the status byte are returned. Any other status logs the
		// code and yields null, so callers must check for null.
		if (temp[0] == 0) {
			byte[] returnbag = new byte[8];
			for (int i = 0; i < returnbag.length; i++) {
				returnbag[i] = temp[i + index];
			}
			return returnbag;
		}
		Log.e(TAG, "requestRandom() result = "+temp[0]);
		return null;
	}

	public int sendAuthData(byte[] hand1, byte[] hand2, byte[] rand,
			byte[] mCertificate, byte[] len, byte[] state) {
		return getDeviceAPI().Auth_SendData(hand1, hand2, rand, mCertificate,
				len, state.length, state);
	}

	public byte[] sendUserInfo(byte[] province, byte[] city, byte[] dw,
			byte[] jwd, byte[] type, byte[] name, byte[] zr, byte[] cphone,
			byte[] fr, byte[] frphone, byte[] faddress, byte[] zrthree) {
		return getDeviceAPI().Auth_UserInfo(province, city, dw, jwd, type,
				name, zr, cphone, fr, frphone, faddress, zrthree);
	}

	public int sendActiveFile(byte testmode, byte[] issueid, byte[] master,
			byte[] pfcode) {
		return getDeviceAPI().Auth_ActiveFile(testmode, issueid, master, pfcode);
	}

	public byte[] readInfo() {
		return getDeviceAPI().Update_ReadInfo();
	}

	public int requsetReadPart(byte bank, byte ant, byte btenabled, byte btpar,
			byte bywordptr, byte bywordcnt) {

		return getDeviceAPI().Requset_ReadPart(bank, ant, btenabled, btpar,
				bywordptr, bywordcnt);
	}

	public int requsetWritePart(byte[] realpar, byte btpar, byte bywordptr,
			byte[] aimpara) {

		// As in setPara, the length of aimpara is cast to byte and wraps above 127.
		return getDeviceAPI().Requset_WritePart(realpar, btpar, bywordptr,
				(byte) aimpara.length, aimpara);

	}

	public int writeSpecialPart(byte[] writeinfo) {

		return getDeviceAPI().Request_WriteSpecialPart(writeinfo.length,
				writeinfo);

	}

	public byte[] TransBuf(byte id, byte[] value) {
		return getDeviceAPI().TransBuf(id, value.length, value);
	}

	public int setPower(byte[] power) {
		// Arrays shorter than 2 bytes are rejected with -2 without reaching the device. Longer
		// arrays are passed whole.
		if (power.length < 2) {
			return -2;
		}
		return getDeviceAPI().SetConfig(power);
	}

	public int SetInventorySper(int spear) {

		return getDeviceAPI().SetInventorySper(spear);
	}

	public int EventReport() {

		return getDeviceAPI().EventReport();
	}

	public int setFrequency(int low) {

		return getDeviceAPI().SetInventoryFixed(low);
	}

	public int Auth_CertificationChain(byte can, byte certLevel, int len,
			byte[] pKeyData) {
        return getDeviceAPI().Auth_CertificationChain(can, certLevel, len, pKeyData);
    }

    public byte[] TransData(byte[] dataIn, int inLen, byte size) {
        // inLen is passed as given and is not checked against dataIn.length.
        return getDeviceAPI().TransData(dataIn, inLen, size);
    }
}
