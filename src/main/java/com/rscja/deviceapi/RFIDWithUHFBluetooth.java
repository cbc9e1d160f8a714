/*
 * Wraps a UHF RFID reader behind one singleton that talks over one of two transports, chosen by
 * the static isBluetooth flag. One transport is a bound BTService Bluetooth link driven through
 * native DeviceAPI calls; the other is the local RFIDWithUHF module. Calls must go in order: init
 * binds the service or obtains the module, then connect attaches the status, key and data
 * callbacks, then tag, key and firmware operations run, and free releases everything. Incoming
 * Bluetooth bytes arrive through DataReceiveBTData and are appended to two static 1024-byte
 * buffers, which sendAndReceiveData, receiveData and receiveDataTAG drain through shared read and
 * write indices. Most public methods are synchronized on the singleton, and each one checks
 * isBluetooth to pick its branch.
 */
package com.rscja.deviceapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.deviceapi.service.BTService;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;

public class RFIDWithUHFBluetooth
{
	/**
	 * Set asynchronously by onServiceConnected after init binds, so calls that need it do nothing
	 * until binding completes.
	 */
	private BTService mService = null;
	private BluetoothAdapter mBtAdapter = null;
	private String TAG = "DeviceAPI_UHFBluetooth";
	private boolean isDebug = true;
	/**
	 * Static, so the last address passed to connect is shared by every user of the class.
	 */
	public static String deviceAddress;
	private ScanBTCallback scanBTCallback = null;
	private BTStatusCallback btStatusCallback = null;
	/**
	 * Kept so connect can hand it to the service again, even if setKeyEventCallback ran before the
	 * service existed.
	 */
	KeyEventCallback KeyEventCallback = null;
	

	/**
	 * Receive buffer for command replies: receiveData(byte[], boolean) appends at wIndex, and
	 * sendAndReceiveData and receiveData() read from rIndex up to wIndex. Bytes that arrive once
	 * 1024 are held are dropped.
	 */
	public static byte[] tempData = new byte[1024];
	public static int wIndex = 0;
	public static int rIndex = 0;
	/**
	 * Raised by stopInventoryTag while it stops inventory; readTagFromBuffer returns null whenever
	 * it sees this set.
	 */
	public static boolean isStop = false;
	
	
	/**
	 * Second copy of every incoming byte, with its own indices, so receiveDataTAG can drain it
	 * without disturbing the command-reply buffer.
	 */
	public static byte[] tempDataTAG = new byte[1024];
	public static int wIndexTAG = 0;
	public static int rIndexTAG = 0;
	
	/**
	 * Static transport switch read by every method; true selects BTService and DeviceAPI Bluetooth
	 * calls, false selects the RFIDWithUHF module.
	 */
	private static boolean isBluetooth = true;

	private RFIDWithUHFBluetooth()
	{
	}

	protected DeviceAPI getDeviceAPI()
	{
		return DeviceAPI.getInstance();
	}

	private static RFIDWithUHFBluetooth single = null;

	public enum StatusEnum
	{
		CONNECTED, DISCONNECTED, CONNECTING
	}

	/**
	 * The byte values 0 to 3 are cast to char and passed to the DeviceAPI Bluetooth calls as the
	 * memory-bank code.
	 */
	public enum BankEnum
	{
		RESERVED((byte) 0),EPC((byte) 1),TID((byte) 2),USER((byte) 3);
		private final byte value;
		
		private BankEnum(byte value)
		{
			this.value = value;
		}

		public byte getValue()
		{
			return value;
		}
	}
	
	public interface BTStatusCallback
	{
		public void getStatus(StatusEnum connectStatus, BluetoothDevice bluetoothDevice);
	}

	public interface KeyEventCallback
	{
		public void getKeyEvent(int keyCode);
	}

	public interface ScanBTCallback
	{
		public void getDevices(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord);
	}

	/**
	 * Double-checked creation inside a method that is itself synchronized, so at most one instance
	 * is ever built and every caller shares it.
	 */
	public static synchronized RFIDWithUHFBluetooth getInstance()
	{
		if (single == null)
		{
			synchronized (RFIDWithUHFBluetooth.class)
			{
				if (single == null)
				{
					single = new RFIDWithUHFBluetooth();
				}
			}
		}
		return single;
	}
    
	private Context context = null;
	private RFIDWithUHF rfidWithUHF = null;
	
	/**
	 * In Bluetooth mode it resets the read index, stores the context and binds BTService, but only
	 * when a default adapter exists. Otherwise it obtains the RFIDWithUHF module. A
	 * ConfigurationException is only printed, which leaves rfidWithUHF null, so later calls return
	 * their failure values.
	 */
	public synchronized void init(Context context)
	{
		if (isBluetooth)
		{
			rIndex = 0;
			this.context = context;
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBtAdapter != null)
			{
				Log.d(TAG, "----init------");
				service_init(this.context);
			}
		}
		else
		{
			if(rfidWithUHF == null)
			{
				try
				{
					rfidWithUHF = RFIDWithUHF.getInstance();
				}
				catch (ConfigurationException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Bluetooth mode stops scanning and closes the link before unbinding and stopping the service,
	 * then drops the reference. The other mode frees the module and reports DISCONNECTED with a
	 * null device.
	 */
	public synchronized void free()
	{
		if (isBluetooth)
		{
			rIndex = 0;
			if (mService != null)
			{
				mService.stoptBTScan();
				mService.close();
			}
			// init binds only when there is an adapter, and the context is cleared so that a second
			// free does not unbind again.
			if (context != null && mBtAdapter != null)
			{
				context.unbindService(mServiceConnection);
			}
			context = null;
	        if (mService != null) {
	        	mService.stopSelf();
	        }
			mService = null;
		}
		else
		{
			if(rfidWithUHF != null)
			{
				rfidWithUHF.free();
			}
			if (btStatusCallback != null)
			{
				btStatusCallback.getStatus(StatusEnum.DISCONNECTED, null);
			}
		}
	}
	
	/**
	 * The callback is stored even when the service is not bound yet, but no scan starts in that
	 * case.
	 */
	public void scanBTDevices(ScanBTCallback scanBTCallback)
	{
		if (isBluetooth)
		{
			this.scanBTCallback = scanBTCallback;
			if (mService != null)
			{
				mService.startBTScan(scanBTCallback);
			}
		}
	}
	
	public void stopScanBTDevices()
	{
		if (isBluetooth)
		{
			if (mService != null)
			{
				mService.stoptBTScan();
			}
		}
	}
	
	/**
	 * Bluetooth mode does nothing unless the address, the bound service and the callback are all
	 * non-null. It also gives the service the stored key callback and datareceive, so that
	 * incoming bytes reach the shared buffers. The other mode reports CONNECTING, then CONNECTED
	 * if init_R2000 succeeds; otherwise it frees the module and reports DISCONNECTED.
	 */
	public synchronized void connect(String address, BTStatusCallback btStatusCallback)
	{
		if (isBluetooth)
		{
			if (address != null && mService != null && btStatusCallback != null)
			{
				this.deviceAddress = address;
				this.btStatusCallback = btStatusCallback;
				mService.connect(deviceAddress, btStatusCallback);
				mService.setKeyEventCallback(KeyEventCallback);
				mService.setDataCallBack(datareceive);
			}
		}
		else
		{
			if (rfidWithUHF == null)
			{
				try
				{
					rfidWithUHF = RFIDWithUHF.getInstance();
				}
				catch (ConfigurationException e)
				{
					e.printStackTrace();
				}
			}
			this.btStatusCallback = btStatusCallback;
			if(rfidWithUHF != null)
			{
				if (this.btStatusCallback != null)
				{
					this.btStatusCallback.getStatus(StatusEnum.CONNECTING, null);
				}
				if(rfidWithUHF.init_R2000())
				{
					if (this.btStatusCallback != null)
					{
						this.btStatusCallback.getStatus(StatusEnum.CONNECTED, null);
					}
				}
				else
				{
					rfidWithUHF.free();
					if (this.btStatusCallback != null)
					{
						this.btStatusCallback.getStatus(StatusEnum.DISCONNECTED, null);
					}
				}
			}
			else if (this.btStatusCallback != null)
			{
				this.btStatusCallback.getStatus(StatusEnum.DISCONNECTED, null);
			}
		}
	}
	
	/**
	 * Stored even when no service is bound, so connect can apply it later; only Bluetooth mode
	 * keeps it.
	 */
	public synchronized void setKeyEventCallback(KeyEventCallback KeyEventCallback)
	{
		if (isBluetooth)
		{
			if (mService != null)
			{
				mService.setKeyEventCallback(KeyEventCallback);
			}
			this.KeyEventCallback = KeyEventCallback;
		}
	}

	/**
	 * Bluetooth mode only asks the service to disconnect, while the other mode frees the module
	 * and reports DISCONNECTED itself.
	 */
	public synchronized void disconnect()
	{
		if (isBluetooth)
		{
			if (mService != null)
			{
				mService.disconnect();
			}
		}
		else
		{
			if(rfidWithUHF != null)
			{
				rfidWithUHF.free();
			}
			if (btStatusCallback != null)
			{
				btStatusCallback.getStatus(StatusEnum.DISCONNECTED, null);
			}
		}
	}

	/**
	 * The module's status comes from its powerOn field, not from a live query.
	 */
	public synchronized StatusEnum getConnectStatus()
	{
		if (isBluetooth)
		{
			if (mService != null)
			{
				return mService.getBTConnectStatus();
			}
			else
			{
				return StatusEnum.DISCONNECTED;
			}
		}
		else
		{
			if (rfidWithUHF != null && rfidWithUHF.powerOn)
			{
				return StatusEnum.CONNECTED;
			}
			else
			{			
				return StatusEnum.DISCONNECTED;
			}
		}
	}

	/**
	 * Returns -1 in the non-Bluetooth mode, which has no battery query.
	 */
	public synchronized int getBattery()
	{
		if (isBluetooth)
		{
			return getDeviceAPI().UHFBTGetBattery();
		}
		else
		{
			return -1;
		}
	}

	/**
	 * The native call fills up to 512 chars and returns how many it filled; a count of zero or
	 * less gives an empty string.
	 */
	public synchronized String scanBarcode()
	{
		if (isBluetooth)
		{
			char[] buffer = new char[512];
			int code = getDeviceAPI().UHFBTGetBarcode(buffer);
			if(code <= 0)
			{
				return "";
			}
			else
			{
				return new String(buffer, 0, code);
			}
		}
		else
		{
			return "";
		}
	}
	
	/**
	 * Resets both indices and zero-fills the buffer, so the next reply is read from position 0.
	 */
	private void cleanData()
	{
		if (isBluetooth)
		{
			wIndex = 0;
			rIndex = 0;

			for (int i = 0; i < tempData.length; i++)
			{
				tempData[i] = 0;
			}
		}
	}
	
	private void cleanDataTAG()
	{
		if (isBluetooth)
		{
			wIndexTAG = 0;
			rIndexTAG = 0;
			
			for (int i = 0; i < tempDataTAG.length; i++)
			{
				tempDataTAG[i] = 0;
			}
		}
	}
	
	/**
	 * Clears the buffer, writes the first len bytes of data, then polls every 1 ms, for up to
	 * timeout polls, until the receive callback raises isFlag. The minimum is 10 polls. It copies
	 * as many received bytes as fit into received but returns the full count in wIndex. For
	 * example, 20 bytes arriving with a 16-byte array gives 16 copied and 20 returned. The result
	 * is 0 when nothing arrived and -1 when there is no service or the write fails.
	 */
	int sendAndReceiveData(byte[] data, int len, int timeout, byte[] received)
	{
		if (isBluetooth)
		{
			if (timeout < 10)
			{
				timeout = 10;
			}
			int result = -1;
			if (mService != null)
			{
				// Lowered before the write, so that only an end marker from this exchange's reply
				// ends the wait.
				isFlag = false;
				cleanData();
				byte[] tempBuf = Arrays.copyOf(data, len);
				if (mService.writeRXCharacteristic(tempBuf))
				{
					for (int i = 0; i < timeout; i++)
					{
						if (!isFlag)
						{
							try
							{
								Thread.sleep(1);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
						else
						{
							break;
						}
					}
					int recvNum = wIndex;
					if (recvNum > 0)
					{
						for (int j = 0; j < recvNum; j++)
						{
							if (received.length > j)
							{
								received[j] = tempData[j];
							}
						}
						result = recvNum;
						// Clears the buffer after copying, so the next exchange starts empty.
						cleanData();
					}
					else
					{
						result = recvNum;
					}
				}
				else
				{
					Log.e(TAG, "sendAndReceiveData  ==> 发送数据失败!");
				}
			}
			return result;
		}
		return -1;
	}
	
	/**
	 * Written by the receive callback with its end-of-reply flag and polled by sendAndReceiveData.
	 */
	boolean isFlag = false;

	/**
	 * Only clears the buffer and writes; the reply is collected later through receiveData().
	 */
	boolean sendData(byte[] data, int len)
	{
		Log.d(TAG, "sendData");
		if (isBluetooth)
		{
			isFlag = false;
			if (mService != null)
			{
				cleanData();
				byte[] tempBuf = Arrays.copyOf(data, len);
				if (mService.writeRXCharacteristic(tempBuf))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the bytes between rIndex and the current wIndex and moves rIndex to the end, so
	 * repeated calls give only new data. It returns null when nothing new has arrived. For
	 * example, with rIndex 4 and wIndex 10 it returns 6 bytes and sets rIndex to 10.
	 */
	byte[] receiveData() 
	{
		if (isBluetooth)
		{
			byte[] data = null;
			
			int num = wIndex;
			
			if (num > rIndex)
			{
				data = Arrays.copyOfRange(tempData, rIndex, num);
				Log.d(TAG, "返回的数据 receiveData ===> receiveData:" + StringUtility.bytes2HexString2(data, data.length));
				rIndex = num;
			}
			return data;
		}
		return null;
	}
	
	/**
	 * Same incremental read as receiveData(), but over the tag buffer and its own indices.
	 */
	byte[] receiveDataTAG() 
	{
		if (isBluetooth)
		{
			byte[] data = null;
			
			int num = wIndexTAG;
			
			if (num > rIndexTAG)
			{
				data = Arrays.copyOfRange(tempDataTAG, rIndexTAG, num);
				Log.d(TAG, "返回的数据 receiveData ===> receiveData:" + StringUtility.bytes2HexString2(data, data.length));
				rIndexTAG = num;
			}
			return data;
		}
		return null;
	}
	
	class DataReceiveBTData implements BTService.IDataCallBack
	{
		@Override
		public void receiveBTData(byte[] datas, boolean isReceiveEnd) 
		{
			receiveData(datas, isReceiveEnd);
		}
	}
	
	DataReceiveBTData datareceive = new DataReceiveBTData();

	/**
	 * Appends the chunk to both buffers, each capped at 1024 bytes. isFlag takes the chunk's end
	 * flag, so it stays false for partial chunks, and sendAndReceiveData keeps waiting until a
	 * final chunk arrives.
	 */
	private void receiveData(byte[] datas, boolean isReceiveEnd) {
		if (isBluetooth) {
			if (datas != null) {
				for (int i = 0; i < datas.length; i++) {
					if (wIndex < tempData.length) {
						tempData[wIndex] = datas[i];
						wIndex++;
					}
				}
				for (int i = 0; i < datas.length; i++) {
					if (wIndexTAG < tempDataTAG.length) {
						tempDataTAG[wIndexTAG] = datas[i];
						wIndexTAG++;
					}
				}
			}
			isFlag = isReceiveEnd;
		}
	}
	
	//启动BLE服务
	private void service_init(Context context) {
		Intent bindIntent = new Intent(context, BTService.class);
		context.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		
	}

	//管理Service的生命周期
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The reference is kept even when initialize fails; that outcome is only logged.
			mService = ((BTService.LocalBinder) rawBinder).getService();
			if (mService.initialize()) {
				if (isDebug) {
					Log.d(TAG, "mService.initialize   ok");
				}
			} else {
				if (isDebug) {
					Log.d(TAG, "mService.initialize   fail");
				}
			}
		}

		public void onServiceDisconnected(ComponentName classname) {
			// Disconnects and clears the reference, so the methods that check mService then behave
			// as if the service was never bound.
			mService.disconnect();
			mService = null;
			if (isDebug) {
				Log.d(TAG, "mService.disconnect()");
			}
		}
	};


	/**
	 * 加密
	 * @param pszdata  要加密的原数据
	 * @param outdata  返回加密后的数据
	 * @return true：成功
             *         false：失败
	 */
	public synchronized boolean uhfEncryptSM4(String pszdata, StringBuilder outdata)
	{
		if(pszdata == null || pszdata.isEmpty())
		{
			return false;
		}
		if(!StringUtility.isHexNumberRex(pszdata))
		{
			Log.e(TAG, "uhfEncryptSM4 error pszkeydata fail!");
			return false;
		}
		int len = pszdata.length() / 2;
		int ret;
		byte[] newData = new byte[len];
		if (isBluetooth)
		{
		    char[] oldData = StringUtility.hexString2Chars(pszdata);
			ret = getDeviceAPI().UHFEncryptSM4((char) len, oldData, newData);
			if (ret == 0)
			{
				//返回的数据为16进制字符串型
				if(outdata != null)
				{
				    outdata.append(StringUtility.bytes2HexString(newData));
				}
				return true;
			}
		}
		else
		{
			byte[] oldData = StringUtility.hexString2Bytes(pszdata);
			newData = getDeviceAPI().UHFEncSM4(oldData, len);
			if (newData != null && newData[0] == 0)
			{
				//返回的数据为16进制字符串型
				if(outdata != null)
				{
					byte[] temp = Arrays.copyOfRange(newData, 2, (newData[1] & 0xff) + 2);
					outdata.append(StringUtility.bytes2HexString(temp));
				}
				return true;
			}
		}
		
		return false;
	}

	/**
	 * 解密
	 * @param pszdata 要解密的原数据
	 * @param outdata  返回解密后的数据
	 * @return true：成功
             *         false：失败
	 */
	public synchronized boolean uhfDecryptSM4(String pszdata, StringBuilder outdata)
	{
		if(pszdata == null || pszdata.isEmpty())
		{
			return false;
		}
		if(!StringUtility.isHexNumberRex(pszdata))
		{
			Log.e(TAG, "uhfDecryptSM4 error pszkeydata fail!");
			return false;
		}
		int len = pszdata.length() / 2;
		int ret;
		byte[] newData = new byte[len];
		if (isBluetooth)
		{
		    char[] oldData = StringUtility.hexString2Chars(pszdata);
			ret = getDeviceAPI().UHFDecryptSM4((char) len, oldData, newData);
			if (ret == 0)
			{
				//返回的数据为16进制字符串型
				if(outdata != null)
				{
				    outdata.append(StringUtility.bytes2HexString(newData));
				}
				return true;
			}
		}
		else
		{
			byte[] oldData = StringUtility.hexString2Bytes(pszdata);
			newData = getDeviceAPI().UHFDecSM4(oldData, len);
			if (newData != null && newData[0] == 0)
			{
				//返回的数据为16进制字符串型
				if(outdata != null)
				{
					byte[] temp = Arrays.copyOfRange(newData, 2, (newData[1] & 0xff) + 2);
					outdata.append(StringUtility.bytes2HexString(temp));
				}
				return true;
			}
		}
		
		return false;
	}

	/**
	 * 读取配置信息
	 * @param mode  密钥类型
	 * @param keydata  密钥数据
	 * @param lvdata  向量值数据
	 * @return true：成功
         *         false：失败
	 */
	public synchronized boolean uhfGetSMKey(byte[] mode, StringBuilder keydata, StringBuilder lvdata)
	{
		if(mode == null || mode.length == 0)
		{
			return false;
		}
		byte[] bKeyData = new byte[16];
		byte[] blvData = new byte[16];
		if (isBluetooth)
		{
			int ret = getDeviceAPI().UHFGETSM4(mode, bKeyData, blvData);
			if (ret == 0)
			{
				if(keydata != null)
				{
				    keydata.append(StringUtility.bytes2HexString(bKeyData));
				}
				if(lvdata != null)
				{
				    lvdata.append(StringUtility.bytes2HexString(blvData));
				}
				
				return true;
			}
		}
		else
		{
			byte[] data = getDeviceAPI().UHFGetSM4();
			if(data != null && data[0] == 0)
			{
				if(mode != null && mode.length > 0)
				{
					mode[0] = data[2];
				}
				if(keydata != null)
				{
				    keydata.append(StringUtility.bytes2HexString(Arrays.copyOfRange(data, 3, 3+16)));
				}
				if(lvdata != null)
				{
				    lvdata.append(StringUtility.bytes2HexString(Arrays.copyOfRange(data, 3+16, 3+32)));
				}
				return true;
			}
		}
		
		return false;
	}
	

	/**
	 * 配置密钥信息
	 * @param mode 密钥类型
	 * @param pszkeydata 密钥数据(密钥长度必须为16字节)
	 * @param pszlvdata 向量值数据(向量值长度必须为16字节)
	 * @return true：成功
         *         false：失败
	 */
	public synchronized boolean uhfSetSM4Key(int  mode, String pszkeydata, String pszlvdata)
	{
		if(mode != 0 && mode != 2 && mode != 4 && mode != 6)
		{
			Log.e(TAG, "uhfSetSM4Key error  mode="+ mode);
			return false;
		}
		
		if(pszkeydata == null || pszkeydata.isEmpty() || pszlvdata == null || pszlvdata.isEmpty())
		{
			Log.e(TAG, "uhfSetSM4Key error 1");
			return false;
		}
		if(!StringUtility.isHexNumberRex(pszlvdata) || !StringUtility.isHexNumberRex(pszkeydata))
		{
			Log.e(TAG, "uhfSetSM4Key error 2!");
			return false;
		}
		if (isBluetooth)
		{
			char[] ckeyData = StringUtility.hexString2Chars(pszkeydata);
			char[] cpszlvData = StringUtility.hexString2Chars(pszlvdata);
			if(ckeyData.length != 16 || cpszlvData.length != 16)
			{
				Log.e(TAG, "uhfSetSM4Key error 3!");
				return false;
			}
			
			int ret = getDeviceAPI().UHFSETSM4((char) mode, ckeyData, cpszlvData);
			if (ret == 0)
			{
				return true;
			}
		}
		else
		{
			byte[] ckeyData = StringUtility.hexString2Bytes(pszkeydata);
			byte[] cpszlvData = StringUtility.hexString2Bytes(pszlvdata);
			if(ckeyData.length != 16 || cpszlvData.length != 16)
			{
				Log.e(TAG, "uhfSetSM4Key error 3!");
				return false;
			}
			
			int ret = getDeviceAPI().UHFSetSM4((char) mode, ckeyData, cpszlvData);
			if (ret == 0)
			{
				return true;
			}
		}
		
		return false;
	}
	

	/**
	 * User区加密写
	 * @param ptr：起始地址
	 * @param len：写入数据长度
	 * @param pszdata：写入的16进制字符串数据(不能短于len)
	 * @return true：成功
         *         false：失败
	 */
	public synchronized boolean uhfEncWriteUser(int ptr, int len, String pszdata)
	{
		if(ptr < 0)
		{
			return false;
		}
		if(pszdata == null || pszdata.isEmpty())
		{
			return false;
		}
		if(!StringUtility.isHexNumberRex(pszdata))
		{
			Log.e(TAG, "uhfEncWriteUser error pszkeydata fail!");
			return false;
		}
		byte[] data = StringUtility.hexString2Bytes(pszdata);
		if(data.length < len)
		{
			Log.e(TAG, "uhfEncWriteUser  len  error!");
			return false;
		}
		if (isBluetooth)
		{
			int ret = getDeviceAPI().UHFBTEncWriteUser(ptr, len, data);
			if (ret == 0)
			{
				return true;
			}
		}
		else
		{
			int ret = getDeviceAPI().UHFEncUSER(ptr, len, data);
			if (ret == 0)
			{
				return true;
			}
		}
		
		return false;
	}
	

	/**
	 * User区加密读
	 * @param ptr：起始地址
	 * @param len：读出数据长度
	 * @param outdata：读出的16进制字符串数据
	 * @return true：成功
         *         false：失败
	 */
	public synchronized boolean uhfEncReadUser(int ptr, int len, StringBuilder outdata)
	{
		if(ptr < 0 || len <= 0)
		{
			return false;
		}
		byte[] newData = new byte[len];
		if (isBluetooth)
		{
			int ret = getDeviceAPI().UHFBTEncReadUser(ptr, len, newData);
			if (ret == 0)
			{
				//返回的数据为16进制字符串型
				if(outdata != null)
				{
					outdata.append(StringUtility.bytes2HexString(newData));
				}
				return true;
			}
		}
		else
		{
			newData = getDeviceAPI().UHFDecUSER(ptr, len);
			if (newData != null && newData[0] == 0)
			{
				//返回的数据为16进制字符串型
				if(outdata != null)
				{
					byte[] temp = Arrays.copyOfRange(newData, 2, (newData[1] & 0xff) + 2);
					outdata.append(StringUtility.bytes2HexString(temp));
				}
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * In the non-Bluetooth mode, mode 0 goes through the module's uhfJump2Boot and needs the
	 * module; any other mode calls the DeviceAPI STM32 jump.
	 */
	public synchronized boolean uhfReBoot(int mode)
	{
		if(isBluetooth)
		{
			int ret = getDeviceAPI().UHFBTReBootAPP((char) mode);
			if (ret == 0)
			{
				return true;
			}
		}
		else
		{
			if(mode == 0)
			{
				if(rfidWithUHF == null)
				{
					return false;
				}
				else
				{
					return rfidWithUHF.uhfJump2Boot();
				}
			}
			else
			{
				if(getDeviceAPI().UHFJump2BootSTM32() == 0)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	
	
	/**
	 * Opens a firmware update, which uhfUpdateData blocks then follow and uhfEndUpdate closes.
	 */
	public synchronized boolean uhfStartUpdate()
	{
		if(isBluetooth)
		{
			int ret = getDeviceAPI().UHFBTStartUpdate();
			if (ret == 0)
			{
				return true;
			}
		}
		else
		{
			if(rfidWithUHF != null)
			{
				
				return rfidWithUHF.uhfStartUpdate();
			}
		}
		return false;
	}
	
	
	/**
	 * Always sends a 64-byte block. Shorter input is zero-padded and longer input is cut, so 10
	 * bytes gives 54 trailing zeros and 100 bytes sends only the first 64.
	 */
	public synchronized boolean uhfUpdateData(byte[] buff)
	{
		if(buff == null || buff.length == 0)
		{
			return false;
		}
		
		byte[] data = new byte[64];
		if(buff.length < 64)
		{
			for(int i=0; i < buff.length; i++)
			{
				data[i] = buff[i];
			}
		}
		else
		{
			for(int i=0; i < 64; i++)
			{
				data[i] = buff[i];
			}
		}
		
		if(isBluetooth)
		{
			
			int ret = getDeviceAPI().UHFBTUpdateData(data);
			if (ret == 0)
			{
				return true;
			}
		}
		else
		{
			if(rfidWithUHF != null)
			{
				return rfidWithUHF.uhfUpdating(data);
			}
		}
		return false;
	}
	

	public synchronized boolean uhfEndUpdate()
	{
		if(isBluetooth)
		{
			int ret = getDeviceAPI().UHFBTEndUpdate();
			if (ret == 0)
			{
				return true;
			}
		}
		else
		{
			if(rfidWithUHF != null)
			{
				return rfidWithUHF.uhfStopUpdate();
			}
		}
		return false;
	}	
	
    /**
     * Writes with no tag filter. Bluetooth mode delegates with an EPC filter at pointer 0x20,
     * count 0 and data "00". The other mode calls the module directly with a UII filter, mapping
     * any bank that is not RESERVED, TID or USER to UII.
     */
    public synchronized boolean writeData(String uAccessPwd, BankEnum ubank, int uPtr, int ucCnt, String ufData_write)
    {
		if(StringUtility.isEmpty(uAccessPwd) || StringUtility.isEmpty(ufData_write))
		{
			return false;
		}
		if(isBluetooth)
		{
			int filter_ptr = 0x20;
			int filter_cnt = 0;
			String filter_data = "00";
			return writeData(uAccessPwd,BankEnum.EPC,filter_ptr,filter_cnt,filter_data, ubank, uPtr, ucCnt, ufData_write);
		}
		else
		{
			if(rfidWithUHF == null)
			{
				return false;
			}
			int filter_ptr = 0x20;
			int filter_cnt = 0;
			String filter_data = "00";
			RFIDWithUHF.BankEnum filter_bank = RFIDWithUHF.BankEnum.UII;
			RFIDWithUHF.BankEnum uhfbank = RFIDWithUHF.BankEnum.UII;
			if(ubank == BankEnum.RESERVED)
			{
				uhfbank = RFIDWithUHF.BankEnum.RESERVED;
			}
			else if(ubank == BankEnum.TID)
			{
				uhfbank = RFIDWithUHF.BankEnum.TID;
			}
			else if(ubank == BankEnum.USER)
			{
				uhfbank = RFIDWithUHF.BankEnum.USER;
			}

			return rfidWithUHF.writeData(uAccessPwd,filter_bank,filter_ptr,filter_cnt,filter_data, uhfbank, uPtr, ucCnt, ufData_write);
		}
	}	
    
    /**
     * Both hex strings must be valid. When filterCnt is positive, filterData must cover filterCnt
     * bits, rounded up to whole bytes. For example, filterCnt 12 needs 2 bytes, which is 4 hex
     * digits with spaces ignored. A zero or negative filterCnt becomes 0 with data "00". The
     * BankEnum values are then passed as char codes or mapped to the module's banks.
     */
    public synchronized boolean writeData(String uAccessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData,
    		BankEnum ubank, int uPtr, int ucCnt, String ufData_write)
    {
    	if(StringUtility.isEmpty(uAccessPwd) || !StringUtility.isHexNumberRex(uAccessPwd))
    	{
    		return false;
    	}
    	if(StringUtility.isEmpty(ufData_write) || !StringUtility.isHexNumberRex(ufData_write))
    	{
    		return false;
    	}
    	
		if(filterCnt > 0)
		{
			if(StringUtility.isEmpty(filterData))
	    	{
	    		return false;
	    	}
			int tempLen = (filterCnt/8) + ((filterCnt%8)==0?0:1);
			int tempdataLen = filterData.replace(" ","").length() / 2;
			if(tempdataLen < tempLen)
			{
				return false;
			}
		}
		else
		{
			filterCnt = 0;
			filterData = "00";
		}
		
    	if (isBluetooth)
    	{
			char[] pszuAccessPwd = StringUtility.hexString2Chars(uAccessPwd);
			char[] filter_data = StringUtility.hexString2Chars(filterData);
			char[] ufData_write1 = StringUtility.hexString2Chars(ufData_write);
    		
        	int ret = getDeviceAPI().UHFBTWriteData(pszuAccessPwd, (char)filterBank.getValue(), filterPtr, filterCnt, filter_data, (char)ubank.getValue(), uPtr, (char)ucCnt, ufData_write1);
    		if (ret == 0)
    		{
    			return true;
    		}
    	}
    	else
    	{
    		if (rfidWithUHF == null)
    		{
    			return false;
    		}
		
    		RFIDWithUHF.BankEnum filter_bank = RFIDWithUHF.BankEnum.UII;
    		if(filterBank == BankEnum.RESERVED)
    		{
    			filter_bank = RFIDWithUHF.BankEnum.RESERVED;
    		}
    		else if(filterBank == BankEnum.TID)
    		{
    			filter_bank = RFIDWithUHF.BankEnum.TID;
    		}
    		else if(filterBank == BankEnum.USER)
    		{
    			filter_bank = RFIDWithUHF.BankEnum.USER;
    		}
    		RFIDWithUHF.BankEnum uhfbank = RFIDWithUHF.BankEnum.UII;
    		if(ubank == BankEnum.RESERVED)
    		{
    			uhfbank = RFIDWithUHF.BankEnum.RESERVED;
    		}
    		else if(ubank == BankEnum.TID)
    		{
    			uhfbank = RFIDWithUHF.BankEnum.TID;
    		}
    		else if(ubank == BankEnum.USER)
    		{
    			uhfbank = RFIDWithUHF.BankEnum.USER;
    		}

    		return rfidWithUHF.writeData(uAccessPwd,filter_bank,filterPtr,filterCnt,filterData, uhfbank, uPtr, (char)ucCnt, ufData_write);
    	}
    	
    	return false;
    }
    
	/**
	 * Uses the same validation and filter normalisation as writeData. Only Bluetooth mode can
	 * succeed. A positive native return is the number of chars written into the 60-char reply, and
	 * that many are appended to rev as hex.
	 */
	public synchronized boolean authentication(String uAccessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData,
			BankEnum ubank, int uPtr, int ucCnt, String ufData_write, StringBuffer rev)
	{
		if(StringUtility.isEmpty(uAccessPwd) || !StringUtility.isHexNumberRex(uAccessPwd))
		{
			return false;
		}
		if(StringUtility.isEmpty(ufData_write) || !StringUtility.isHexNumberRex(ufData_write))
		{
			return false;
		}
		
		if(filterCnt > 0)
		{
			if(StringUtility.isEmpty(filterData))
			{
				return false;
			}
			int tempLen = (filterCnt/8) + ((filterCnt%8)==0?0:1);
			int tempdataLen = filterData.replace(" ","").length() / 2;
			if(tempdataLen < tempLen)
			{
				return false;
			}
		}
		else
		{
			filterCnt = 0;
			filterData = "00";
		}
		
		if (isBluetooth)
		{
			char[] crev = new char[60];
			char[] pszuAccessPwd = StringUtility.hexString2Chars(uAccessPwd);
			char[] filter_data = StringUtility.hexString2Chars(filterData);
			char[] ufData_write1 = StringUtility.hexString2Chars(ufData_write);

			int nRet = getDeviceAPI().UHFBTAuthentication(pszuAccessPwd, (char)filterBank.getValue(), filterPtr, filterCnt, filter_data, (char)ubank.getValue(), uPtr, (char)ucCnt, ufData_write1, crev);
			if(nRet > 0)
			{
				if(rev != null)
				{
					rev.append(StringUtility.chars2HexString(crev, nRet));
				}
				return true;
			}
		}
		else
		{
			return false;
		}
		
		return false;
	}
	
	
	/**
	 * Returns false outside Bluetooth mode; otherwise it applies the same default EPC filter as
	 * the short writeData.
	 */
	public synchronized boolean authentication(String uAccessPwd, BankEnum ubank, int uPtr, int ucCnt, String ufData_write, StringBuffer rev)
	{
		if(StringUtility.isEmpty(uAccessPwd) || StringUtility.isEmpty(ufData_write))
		{
			return false;
		}
		
		if(isBluetooth)
		{
			int filter_ptr = 0x20;
			int filter_cnt = 0;
			String filter_data = "00";
			return authentication(uAccessPwd,BankEnum.EPC,filter_ptr,filter_cnt,filter_data, ubank, uPtr, ucCnt, ufData_write, rev);
		}
		
		return false;
	}
	
	
	/**
	 * Works only in Bluetooth mode, and only with a 16-byte key and a 4-byte mac array.
	 */
	public synchronized boolean uhfKeydataMac(byte[] keyData, byte[] mac)
	{
		if(isBluetooth)
		{
			if(keyData == null || keyData.length != 16)
			{
				return false;
			}
			
			if(mac == null || mac.length != 4)
			{
				return false;
			}
			
			int ret = getDeviceAPI().UHFBTKeydataMac(keyData, mac);
			if(ret == 0)
			{
				return true;
			}
		}
		
		return false;
	}	
    
	/**
	 * Unlike the short writeData, the default filter pointer here is 0. With the module missing it
	 * returns an empty string, while invalid input gives null.
	 */
	public synchronized String readData(String uAccessPwd, BankEnum ubank, int uPtr, int ucCnt)
	{
		if(StringUtility.isEmpty(uAccessPwd))
		{
			return null;
		}
		if(isBluetooth)
		{
			int filter_ptr = 0;
			int filter_cnt = 0;
			String filter_data = "00";
			return readData(uAccessPwd,BankEnum.EPC,filter_ptr,filter_cnt,filter_data, ubank, uPtr, ucCnt);
		}
		else
		{
			if(rfidWithUHF == null)
			{
				return "";
			}
			int filter_ptr = 0;
			int filter_cnt = 0;
			String filter_data = "00";
			RFIDWithUHF.BankEnum filter_bank = RFIDWithUHF.BankEnum.UII;
			RFIDWithUHF.BankEnum uhfbank = RFIDWithUHF.BankEnum.UII;
			if(ubank == BankEnum.RESERVED)
			{
				uhfbank = RFIDWithUHF.BankEnum.RESERVED;
			}
			else if(ubank == BankEnum.TID)
			{
				uhfbank = RFIDWithUHF.BankEnum.TID;
			}
			else if(ubank == BankEnum.USER)
			{
				uhfbank = RFIDWithUHF.BankEnum.USER;
			}
			return rfidWithUHF.readData(uAccessPwd,filter_bank,filter_ptr,filter_cnt,filter_data, uhfbank, uPtr, ucCnt);
		}
		
	}	
	
    /**
     * filterData must be non-empty hex even when filterCnt is 0, because that check runs before
     * the filter normalisation. Any non-zero status in the Bluetooth reply gives null. Otherwise
     * result[1] is the data length; for example, [0, 3, x, y, z] returns the 3 chars x, y and z as
     * hex.
     */
    public synchronized String readData(String uAccessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData,
    		BankEnum ubank, int uPtr, int ucCnt)
    {
    	if(StringUtility.isEmpty(uAccessPwd) || !StringUtility.isHexNumberRex(uAccessPwd))
    	{
    		return null;
    	}
    	if(StringUtility.isEmpty(filterData) || !StringUtility.isHexNumberRex(filterData))
    	{
    		return null;
    	}
    	if(filterCnt > 0)
    	{
    		if(StringUtility.isEmpty(filterData))
    		{
    			return null;
    		}
    		int tempLen = (filterCnt/8) + ((filterCnt%8)==0?0:1);
			int tempdataLen = filterData.replace(" ","").length() / 2;
    		if(tempdataLen < tempLen)
    		{
    			return null;
    		}
    	}
    	else
    	{
    		filterCnt = 0;
    		filterData = "00";
    	}
    	
		if (isBluetooth)
		{
			char[] result = getDeviceAPI().UHFBTReadData(StringUtility.hexString2Chars(uAccessPwd),
					(char)filterBank.getValue(),
					filterPtr,
					filterCnt,
					StringUtility.hexString2Chars(filterData),
					(char)ubank.getValue(),
					uPtr,
					(char) ucCnt);

			if (result[0] != 0)
			{
				Log.e(TAG, "readData() err :" + (int)result[0]);
				return null;
			}
			char[] data = Arrays.copyOfRange(result, 2, result[1] + 2);
			return StringUtility.chars2HexString(data, data.length);
		}
		else
		{
			if(rfidWithUHF == null)
			{
				return "";
			}
    		RFIDWithUHF.BankEnum filter_bank = RFIDWithUHF.BankEnum.UII;
    		if(filterBank == BankEnum.RESERVED)
    		{
    			filter_bank = RFIDWithUHF.BankEnum.RESERVED;
    		}
    		else if(filterBank == BankEnum.TID)
    		{
    			filter_bank = RFIDWithUHF.BankEnum.TID;
    		}
    		else if(filterBank == BankEnum.USER)
    		{
    			filter_bank = RFIDWithUHF.BankEnum.USER;
    		}
    		RFIDWithUHF.BankEnum uhfbank = RFIDWithUHF.BankEnum.UII;
    		if(ubank == BankEnum.RESERVED)
    		{
    			uhfbank = RFIDWithUHF.BankEnum.RESERVED;
    		}
    		else if(ubank == BankEnum.TID)
    		{
    			uhfbank = RFIDWithUHF.BankEnum.TID;
    		}
    		else if(ubank == BankEnum.USER)
    		{
    			uhfbank = RFIDWithUHF.BankEnum.USER;
    		}
    		return rfidWithUHF.readData(uAccessPwd,filter_bank,filterPtr,filterCnt,filterData, uhfbank, uPtr, (char)ucCnt);
		}
	}
    
	/**
	 * Bluetooth mode delegates with an EPC filter at pointer 0, count 0 and data "00"; the other
	 * mode calls the module with a UII filter. A failure is logged in both modes.
	 */
	public synchronized boolean lockMem(String uAccessPwd, String ufData_lock)
	{
		if(isBluetooth)
		{
			boolean result = lockMem(uAccessPwd,BankEnum.EPC,0,0,"00", ufData_lock);
			if (result)
			{
				return true;
			}
			else
			{
				Log.e(TAG, "lockMem() err :" + result);
				return false;
			}
		}
		else
		{
			if(rfidWithUHF == null)
			{
				return false;
			}
			int filter_ptr = 0;
			int filter_cnt = 0;
			String filter_data = "00";
			RFIDWithUHF.BankEnum filter_bank = RFIDWithUHF.BankEnum.UII;
			boolean result = rfidWithUHF.lockMem(uAccessPwd, filter_bank, filter_ptr, filter_cnt, filter_data, ufData_lock);
			if (!result)
			{
				Log.e(TAG, "lockMem() err :" + result);
			}
			
			return result;
		}
	}	

	/**
	 * Unlike writeData, nothing here checks that the strings are hex, and a non-positive filterCnt
	 * only replaces filterData with "00". The count itself is left as given.
	 */
	public synchronized boolean lockMem(String uAccessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData, String ufData_lock)
	{
		if(StringUtility.isEmpty(uAccessPwd))
		{
			return false;
		}
		if(StringUtility.isEmpty(ufData_lock))
		{
			return false;
		}
    	if(filterCnt > 0)
    	{
    		if(StringUtility.isEmpty(filterData))
    		{
    			return false;
    		}
    		int tempLen = (filterCnt/8) + ((filterCnt%8)==0?0:1);
			int tempdataLen = filterData.replace(" ","").length() / 2;
    		if(tempdataLen < tempLen)
    		{
    			return false;
    		}
    	}
    	else
    	{
    		filterData = "00";
    	}
    	
		if (isBluetooth)
		{
			char[] bAccessPwd = StringUtility.hexString2Chars(uAccessPwd);
			char[] filter = StringUtility.hexString2Chars(filterData);
			char[] bLockData = StringUtility.hexString2Chars(ufData_lock);
			if(DeviceAPI.getInstance().UHFBTLockMemEx(bAccessPwd, (char)filterBank.getValue(), filterPtr, filterCnt, filter, bLockData) == 0)
			{
				return true;
			}
		}
		else
		{
			if(rfidWithUHF == null)
	    	{
				return false;
	    	}
			
			RFIDWithUHF.BankEnum uhfbank = RFIDWithUHF.BankEnum.UII;
			if(filterBank == BankEnum.RESERVED)
			{
				uhfbank = RFIDWithUHF.BankEnum.RESERVED;
			}
			else if(filterBank == BankEnum.TID)
			{
				uhfbank = RFIDWithUHF.BankEnum.TID;
			}
			else if(filterBank == BankEnum.USER)
			{
				uhfbank = RFIDWithUHF.BankEnum.USER;
			}
			return rfidWithUHF.lockMem(uAccessPwd, uhfbank, filterPtr, filterCnt, filterData, ufData_lock);
		}
		return false;
	}
	
	/**
	 * The non-Bluetooth mode skips filtering entirely and calls killTag_Ex with just the password.
	 */
	public synchronized boolean kill(String uAccessPwd)
	{
		if(isBluetooth)
		{
			int filter_ptr = 0;
			int filter_cnt = 0;
			String filter_data ="00";
			return kill(uAccessPwd, BankEnum.EPC,filter_ptr,filter_cnt,filter_data);
		}
		else
		{
			if(rfidWithUHF == null)
	    	{
				return false;
	    	}
			
			return rfidWithUHF.killTag_Ex(uAccessPwd);
		}
	}	
	
	/**
	 * Uses the same filter-length rule as writeData, then calls the Bluetooth kill or the module's
	 * killTag with the mapped filter bank.
	 */
	public synchronized boolean kill(String uAccessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData)
	{
		if(StringUtility.isEmpty(uAccessPwd))
		{
			return false;
		}
    	if(filterCnt > 0)
    	{
    		if(StringUtility.isEmpty(filterData))
    		{
    			return false;
    		}
    		int tempLen = (filterCnt/8) + ((filterCnt%8)==0?0:1);
			int tempdataLen = filterData.replace(" ","").length() / 2;
    		if(tempdataLen < tempLen)
    		{
    			return false;
    		}
    	}
    	else
    	{
    		filterData = "00";
    	}
    	
		if (isBluetooth)
		{
			char[] bAccessPwd = StringUtility.hexString2Chars(uAccessPwd);
			char[] filter = StringUtility.hexString2Chars(filterData);
			if(DeviceAPI.getInstance().UHFBTKill(bAccessPwd, (char)filterBank.getValue(), filterPtr, filterCnt, filter) == 0)
			{
				return true;
			}
		}
		else
		{
			if(rfidWithUHF == null)
	    	{
				return false;
	    	}
			
			RFIDWithUHF.BankEnum uhfbank = RFIDWithUHF.BankEnum.UII;
			if(filterBank == BankEnum.RESERVED)
			{
				uhfbank = RFIDWithUHF.BankEnum.RESERVED;
			}
			else if(filterBank == BankEnum.TID)
			{
				uhfbank = RFIDWithUHF.BankEnum.TID;
			}
			else if(filterBank == BankEnum.USER)
			{
				uhfbank = RFIDWithUHF.BankEnum.USER;
			}
			return rfidWithUHF.killTag(uAccessPwd, uhfbank, filterPtr, filterCnt, filterData);
		}
		return false;
	}	
	
	/**
	 * Translates the module's mode codes into the codes the Bluetooth path uses: 0 to 2, 1 to 1, 2
	 * to 4, 4 to 8, 5 to 22, 6 to 50 and 7 to 128. Any other code is returned unchanged, and a
	 * missing module gives -1.
	 */
	public synchronized int getFrequencyMode()
	{
		if (isBluetooth)
		{
			return getDeviceAPI().UHFGetBTFrequency();
		}
		else
		{
			if(rfidWithUHF == null)
			{
				return -1;
			}
			int mode = rfidWithUHF.getFrequencyMode();
			switch (mode) 
			{
				case 0:
					mode = 2;
					break;
				case 1:
					mode = 1;
					break;
				case 2:
					mode = 4;
					break;
				case 4:
					mode = 8;
					break;
				case 5:
					mode = 22;
					break;
				case 6:
					mode = 50;
					break;
				case 7:
					mode = 128;
					break;
				default:
					break;
			}
	        return mode;

		}
	}
	
	public synchronized boolean setFreHop(float frePoint)
	{
		// The Bluetooth call takes the value scaled by 1000 and truncated, so 920.125 becomes
		// 920125. The module path receives the float unchanged.
		int ifre = (int)(frePoint*1000);
		if (isBluetooth)
		{
			int result = getDeviceAPI().UHFBTFreHopSet(ifre);
			if (result == 0)
			{
				return true;
			}
			else
			{
				Log.e(TAG, "setFreHop() err :" + result);
				return false;
			}
		}
		else
		{
			if(rfidWithUHF == null)
			{
				return false;
			}
			else
			{
				return rfidWithUHF.setFreHop(frePoint);
			}
		}
	}

	public synchronized boolean setFrequencyMode(byte frequency_mode)
    {
		if (isBluetooth)
		{
	        int result = getDeviceAPI().UHFSetBTFrequency(frequency_mode);
			if (result == 0)
			{
				return true;
			}
			else
			{
				Log.e(TAG, "setFrequencyMode() err :" + result);
				return false;
			}
		}
		else
		{
			// The inverse of getFrequencyMode's table. 0x16 (22) maps to 5 and 0x32 (50) maps to
			// 6, so setting 0x16 and reading it back gives 22. Any other value passes through
			// unchanged.
			switch (frequency_mode & 0xFF)
			{
			case 0x01:
				frequency_mode = 1;
				break;
			case 0x02:
				frequency_mode = 0;
				break;
			case 0x04:
				frequency_mode = 2;
				break;
			case 0x08:
				frequency_mode = 4;
				break;
			case 0x16:
				frequency_mode = 5;
				break;
			case 0x32:
				frequency_mode = 6;
				break;
			case 0x80:
				frequency_mode = 7;
				break;
			default:
				break;
			}
			if(rfidWithUHF != null)
			{
				Log.e(TAG, "setFrequencyMode() freMode :" + frequency_mode);
				return rfidWithUHF.setFrequencyMode(frequency_mode);
			}
		}
		return false;
    }
	
	public synchronized int getPower()
	{
		if (isBluetooth)
		{
	        return getDeviceAPI().UHFBTGetPower();
		}
		else
		{
			if(rfidWithUHF == null)
			{
				return -1;
			}
			return rfidWithUHF.getPower();
		}
	}
	
	public synchronized boolean setPower(int power)
	{		
		if (isBluetooth)
		{
	        // The power value is cast to a byte, so only its low 8 bits reach the native call.
	        int result = getDeviceAPI().UHFBTSetPower((byte)power);
			if (result == 0)
			{
				return true;
			}
			else
			{
				Log.e(TAG, "setPower() err :" + result);
				return false;
			}
		}
		else
		{
			if(rfidWithUHF != null)
			{
				return rfidWithUHF.setPower(power);
			}
		}
		return false;
	}
	
	
	
	public synchronized String getR2000Version()
	{
        if (isBluetooth)
		{
        	// The native call fills up to 256 bytes and returns the count, and that prefix is
        	// decoded with the platform default charset.
        	byte[] ver = new byte[256];
        	Log.d("DeviceAPI", "getVersion");
			int len = getDeviceAPI().UHFBTR2000Version(ver);
			if (len > 0)
			{
				Log.d("DeviceAPI", "UHFBTR2000Version result ver=" + StringUtility.bytes2HexString2(ver, len));
				return new String(ver, 0, len);
			}
			else
			{
				return "";
			}
		}
        else
        {
        	if(rfidWithUHF == null)
			{
				return "";
			}
			return rfidWithUHF.getHardwareType();
        }
	}

	public synchronized String getSTM32Version()
	{
        if (isBluetooth)
		{
        	byte[] ver = new byte[256];
        	Log.d("DeviceAPI", "getSTM32Version");
			int len = getDeviceAPI().UHFBTSTM32Version(ver);
			if (len > 0)
			{
				Log.d("DeviceAPI", "getSTM32Version result ver=" + StringUtility.bytes2HexString2(ver, len));
				return new String(ver, 0, len);
			}
			else
			{
				return "";
			}
		}
        else
        {
        	// The reply is laid out as status char, length char, then the version chars; any
        	// non-zero status gives an empty string.
        	char[] result = getDeviceAPI().UHFGetHwTypeM3();

        	if (result != null && result[0] == 0)
        	{
        		char[] arrs = Arrays.copyOfRange(result, 2, result[1] + 2);
        		return new String(arrs);
        	}
        	else
        	{
        		return "";
        	}
        }
	}
	
	public synchronized boolean startInventoryTag()
	{
		if(isBluetooth)
		{
			// isStop is cleared only when the native start reports 0.
			int result = getDeviceAPI().UHFBTStartInventory();
			if(result == 0)
			{
				isStop = false;
				return true;
			}
		}
		else
		{
			if(rfidWithUHF != null)
			{
				// The module is started with the fixed arguments 0, 0 and 4.
				return rfidWithUHF.startInventoryTag(0,0,4);
			}
		}
		
		return false;
	}
	
	public synchronized boolean stopInventoryTag()
	{
		boolean result = false;
		if(isBluetooth)
		{
			// Raised before the native stop, with a 10 ms pause before and a 100 ms pause after.
			// The read index is reset in between, and the flag is cleared at the end.
			isStop = true;
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			rIndex = 0;
			result = getDeviceAPI().UHFBTStopInventory() == 0;
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			isStop = false;
		}
		else
		{
			if(rfidWithUHF != null)
			{
				result = rfidWithUHF.stopInventory();
			}
		}
		return result;
	}
	
	/**
	 * Clears the tag buffer and sends a fixed command over the write characteristic, then asks
	 * DeviceAPI for the buffered tags. A reply must be longer than 2 bytes to be parsed, and an
	 * empty result gives null.
	 */
	public synchronized ArrayList<UHFTAGInfo> readTagFromBuffer()
	{
		if (isBluetooth)
		{
			if (isStop || mService == null)
			{
				return null;
			}
			cleanDataTAG();
			String cmdA5 = "A55A0008E0E80D0A";

			byte[] tempBufA5 = StringUtility.hexString2Bytes(cmdA5);
			if (mService.writeRXCharacteristic(tempBufA5))
			{
				Log.d("DeviceAPI", "readTagFromBuffer 发送数据成功(" + cmdA5 + ")!");
				byte tags[] = new byte[1024];
				int result = getDeviceAPI().UHFBTGetTag(tags);
				Log.d("DeviceAPI", "读取标签返回长度:" + result);
				if (result > 2)
				{
					byte[] reply = Arrays.copyOf(tags, result);
					ArrayList<UHFTAGInfo> tagList = new ArrayList<UHFTAGInfo>();
					UHFTAGInfo info = null;
					if (reply != null)
					{
						String strData = StringUtility.bytes2HexString2(reply, reply.length);
						// reply[2] is a signed byte, so a count above 127 comes out negative and
						// the loop reads no tags.
						int tagsnum = reply[2];
						// The parse treats the hex string as two characters per byte. It skips the
						// first 3 bytes, then reads records of one length byte followed by that
						// many EPC bytes. For example, a count of 2 with records 02 AA BB and 01
						// CC yields the EPCs AABB and CC. A record that runs past the end stops
						// the loop.
						int index = 6;
						for (int i = 0; i < tagsnum; i++)
						{
							info = new UHFTAGInfo();
							if (index + 2 > strData.length())
							{
								break;
							}
							String strEPCLen = strData.substring(index, index + 2);
							int nEPCLen = Integer.parseInt(strEPCLen, 16);
							index += 2;
							if (index + (nEPCLen * 2) > strData.length())
							{
								break;
							}
							String EPC = strData.substring(index, index + (nEPCLen * 2));
							info.setEPC(EPC);
							tagList.add(info);
							index += nEPCLen * 2;
						}
					}
					if (tagList.size() > 0)
					{
						return tagList;
					}
				}
			}
			else
			{
				Log.d("DeviceAPI", "readTagFromBuffer 发送数据失败(" + cmdA5 + ")!");
			}
		}
		else
		{
			if(rfidWithUHF == null)
			{
				return null;
			}
			// The module returns at most one tag per call; element 1 is converted from UII to EPC
			// form.
			String[] info = rfidWithUHF.readTagFromBuffer();
			if(info != null)
			{
				ArrayList<UHFTAGInfo> tagList = new ArrayList<>();
				String strEPC = rfidWithUHF.convertUiiToEPC(info[1]);
				UHFTAGInfo uhfINfo = new UHFTAGInfo();
				uhfINfo.setEPC(strEPC);
				tagList.add(uhfINfo);
				return tagList;
			}
		}
		return null;
	}

	public boolean getBluetoothMode()
	{
		return isBluetooth;
	}

	/**
	 * Writes the static field, so the switch applies to every later call on the shared instance.
	 */
	public void setBluetoothMode(boolean isBluetooth)
	{
		this.isBluetooth = isBluetooth;
	}
	
}
