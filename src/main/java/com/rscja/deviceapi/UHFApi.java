/*
 * Declares the native entry points of a UHF reader library and loads its two shared libraries when
 * the class initialises. Every method is a static native call. The private constructor and the
 * getInstance singleton therefore add no state, and calls work through the class name alone.
 * UhfReaderConnect and UhfUpdateInit return an int, while the other calls return a boolean for
 * success. Outputs come back through byte arrays supplied by the caller.
 */
package com.rscja.deviceapi;

/**
 * @info 超高频接口
 * 
 */
final class UHFApi {
	private static UHFApi single = null;

	static {
		// UhfReaderCom is loaded before UHFApi. If either cannot be found, System.loadLibrary
		// throws UnsatisfiedLinkError and class initialisation fails, so no method here can be
		// called.
		System.loadLibrary("UhfReaderCom");
		System.loadLibrary("UHFApi");
	}

	private UHFApi() {
	}

	/**
	 * Synchronized, so concurrent first calls still create a single instance.
	 */
	public static synchronized UHFApi getInstance() {
		if (single == null) {
			single = new UHFApi();
		}
		return single;
	}

	/**
	 * Returns an int. The hComm argument of the other calls is the reader port handle, as their
	 * doc comments state.
	 */
	public static native int UhfReaderConnect(String filename, int baud, byte status);

	/**
	 * Takes the handle returned by UhfReaderConnect.
	 */
	public static native boolean UhfReaderDisconnect(int hComm, byte mem);

	/**
	 * ID selects the register and len is passed with the buffer. The getter and the setter each
	 * take a second array alongside the data array.
	 */
	public static native boolean UhfGetRegister(int hComm, int ID, int len, byte[] values, byte[] lenout, byte mem);

	public static native boolean UhfSetRegister(int hComm, int ID, int len, byte[] value, byte[] out, byte mem);

	public static native boolean UhfSelDev(String devname, int devaddr);

	/**
	 * 获取版本信息
	 * @param hComm
	 *            uhf reader com句柄
	 * @param Version
	 *            返回值，当前硬件版本号和固件版本号
	 * @param errcode
	 *            返回值，系统错误代码
	 * @param mem
	 *            会话状态
	 * @return 如果成功，返回true；否则，返回false
	 */
	public static native boolean UhfGetVersion(int hComm, byte[] Version, byte[] errcode, byte mem);

	/**
	 * Reading fills one array, while setting takes the read and write power as two separate bytes.
	 */
	public static native boolean UhfGetPower(int hComm, byte[] antPower, byte mem);

	public static native boolean UhfSetPower(int hComm, byte readPower, byte writePower, byte mem);

	/**
	 * The getter returns each frequency field through its own array. The setter takes baseFre as
	 * an array but maxFre, freSpace and freSta as single bytes.
	 */
	public static native boolean UhfGetFrequency(int hComm, byte[] region, byte[] baseFre, byte[] maxFre, byte[] freSpace, byte[] freNum,
			byte[] freSta, byte mem);

	public static native boolean UhfSetFrequency(int hComm, byte freType, byte freNum, byte[] baseFre, byte maxFre, byte freSpace, byte freSta,
			byte mem);

	public static native boolean UhfUpdateSendSize(int hComm, byte[] fileSize, byte[] outData, byte mem);

	public static native boolean UhfUpdateSendData(int hComm, byte[] address, byte addressStyle, byte ableErase, int size, byte[] data, byte mem);

	public static native boolean UhfUpdateSendRN32(int hComm, byte[] data, byte[] errcode, byte mem);

	public static native boolean UhfUpdateCommit(int hComm, byte[] errcode, byte mem);

	/**
	 * Takes a device name rather than hComm and returns an int, as UhfReaderConnect does. Its
	 * error code comes back through errCode.
	 */
	public static native int UhfUpdateInit(String Name, int iNum, byte[] adrInfo, byte[] errCode, byte mem);

	public static native boolean UhfStartInventory(int hComm, byte qvalue, byte session, byte mem);

	public static native boolean UhfStopOperation(int hComm, byte mem);

	/**
	 * Unlike most calls here, it takes no mem byte. Both the data and its length are returned
	 * through arrays.
	 */
	public static native boolean UhfReadInventory(int hComm, byte[] inventoryData, byte[] inventoryDataLen);

	public static native boolean UhfInventorySingleTag(int hComm, byte[] uid, byte[] uidLen, byte mem);

	public static native boolean UhfGetReaderUID(int hComm, byte[] snr, byte mem);

	/**
	 * Here mem is passed as byte[] rather than as a single byte.
	 */
	public static native boolean UhfGetDataFromMultiTag(int hComm, byte[] memBank, byte[] address, byte[] length, byte[] data, byte[] dataLen, byte[] to,
			byte[] mem);

	public static native boolean UhfGetPaStatus(int hComm, byte[] status, byte mem);

	/**
	 * Takes a sleep time and no mem byte.
	 */
	public static native boolean UhfEnterSleepMode(int hComm, byte sleepTime);

	public static native boolean UhfStartReadDataFromMultiTag(int hComm, byte[] password, byte memBank, byte[] address, byte length, byte to,
			byte[] filterData, byte mem);

	/**
	 * 单标签写入数据
	 * 
	 * @param hComm
	 *            uhf port句柄
	 * @param uid
	 *            要操作的标签id
	 * @param memBank
	 *            区，1=epc, 2=tid,3=user
	 * @param address
	 *            起始地址(word为单位)
	 * @param length
	 *            数据包长度
	 * @param accessPassword
	 *            操作前需要验证的访问密码(与ISO 18000-6C中的访问密码相同)
	 * @param data
	 *            要写入的数据包
	 * @param dataLen
	 *            数据包的长度
	 * @param tw
	 *            返回值，TID words(当memBank是tid区时有效)
	 * @param mem
	 *            会话状态
	 * @return 如果成功，返回true；否则，返回false
	 */
	public static native boolean UhfWriteDataToSingleTag(int hComm, byte[] uid, byte memBank, byte[] address, byte length, byte[] accessPassword,
			byte[] data, byte[] tw, byte[] dataLen, byte mem);

	/**
	 * The single-tag block writes identify the tag by uid and end with mem. The ByEPC variants at
	 * 546 and 549 identify it by an EPC buffer and take filter arguments and filterMode in place
	 * of mem.
	 */
	public static native boolean UhfBlockWriteDataToSingleTag(int hComm, byte[] uid, byte memBank, byte[] address, byte data, byte[] password, byte[] epc,
			byte[] epcLen, byte[] tid, byte[] tidLen, byte[] user, byte mem);

	public static native boolean UhfBlockWriteEPCToSingleTag(int hComm, byte[] uid, byte memBank, byte[] address, byte[] epc, byte[] password,
			byte[] filterData, byte[] filterParam, byte[] to, byte mem);

	public static native boolean UhfBlockWriteDataByEPC(int hComm, byte[] epc, byte memBank, byte[] address, byte data, byte[] password, byte[] DataBuffer,
			byte[] DataBufferLen, byte[] to, byte[] filterData, byte[] filterParam, byte filterMode);

	public static native boolean UhfBlockWriteEPCByEPC(int hComm, byte[] epc, byte memBank, byte[] address, byte[] newEPC, byte[] password,
			byte[] DataBuffer, byte[] filterData, byte[] filterParam, byte filterMode);

	/**
	 * Length is a single byte here, whereas the ReadMax variants at 589 and 592 take length as an
	 * array.
	 */
	public static native boolean UhfReadDataFromSingleTag(int hComm, byte[] uid, byte memBank, byte[] address, byte length, byte[] accessPassword,
			byte[] data, byte[] dataLen, byte[] tw, byte mem);

	public static native boolean UhfEraseDataFromSingleTag(int hComm, byte[] uid, byte memBank, byte[] address, byte length, byte[] accessPassword,
			byte[] tw, byte mem);

	/**
	 * Like the other ByEPC calls, this ends with filterMode instead of mem.
	 */
	public static native boolean UhfReadDataByEPC(int hComm, byte[] EPCBuffer, byte memBank, byte[] address, byte length, byte[] password, byte[] filterData,
			byte[] filterParam, byte filterMode);

	public static native boolean UhfWriteDataByEPC(int hComm, byte[] EPCBuffer, byte memBank, byte[] address, byte length, byte[] dataBuffer,
			byte[] password, byte[] filterData, byte filterMode);

	public static native boolean UhfEraseDataByEPC(int hComm, byte[] EPCBuffer, byte memBank, byte[] address, byte length, byte[] password, byte[] filterData,
			byte filterMode);

	/**
	 * Access and lock permissions are passed as two separate buffers, along with the EPC and
	 * password.
	 */
	public static native boolean UhfLockMemFromSingleTag(int hComm, byte[] EPCBuffer, byte[] password, byte[] setAccessPermissionBuffer,
			byte[] setLockPermissionBuffer, byte mem);

	public static native boolean UhfLockMemByEPC(int hComm, byte[] EPCBuffer, byte[] password, byte[] setAccessPermissionBuffer, byte[] setLockPermissionBuffer,
			byte mem);

	/**
	 * The single-tag kill ends with mem. The ByEPC kill at 575 ends with filterMode instead.
	 */
	public static native boolean UhfKillSingleTag(int hComm, byte[] EPCBuffer, byte[] password, byte[] rfu, byte mem);

	public static native boolean UhfKillTagByEPC(int hComm, byte[] EPCBuffer, byte[] password, byte[] filterData, byte filterMode);

	/**
	 * The filter calls below address stored filters by index. Delete, select and start-get return
	 * an index through indexBackup.
	 */
	public static native boolean UhfAddFilter(int hComm, byte securityBit, byte dataMode, byte rfu, byte tl, byte[] filterDataBuffer, byte[] address,
			byte maskDataLen, byte[] filterData, byte mem);

	/**
	 * Every field of the stored filter, including mem, is returned through its own array.
	 */
	public static native boolean UhfReadFilterByIndex(int hComm, byte[] index, byte[] mask, byte[] addressBuffer, byte[] dataLen, byte[] filterData,
			byte[] filterKey, byte[] dataMode, byte[] rfu, byte[] tl, byte[] mem);

	public static native boolean UhfDeleteFilterByIndex(int hComm, byte index, byte[] indexBackup, byte mem);

	public static native boolean UhfSelectFilterByIndex(int hComm, byte index, byte mode, byte[] indexBackup, byte mem);

	public static native boolean UhfStartGetFilterByIndex(int hComm, byte index, byte mode, byte[] indexBackup, byte mem);

	public static native boolean UhfReadMaxDataByEPC(int hComm, byte[] EPCBuffer, byte memBank, byte[] address, byte[] length, byte[] password, byte[] data,
			byte[] dataLen, byte mem);

	public static native boolean UhfReadMaxDataFromSingleTag(int hComm, byte[] EPCBuffer, byte memBank, byte[] address, byte[] length, byte[] password,
			byte[] data, byte[] dataLen, byte[] tw, byte mem);

	/**
	 * Both calls take only the handle and mem.
	 */
	public static native boolean UhfResetRegister(int hComm, byte mem);

	public static native boolean UhfSaveRegister(int hComm, byte mem);
}
