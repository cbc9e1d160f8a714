/*
 * Drives an external scanning helper purely by sending Android broadcasts: each public method
 * builds an Intent with one fixed action string and zero to two extras, then calls
 * Context.sendBroadcast. Nothing is received or returned here, so every call only posts a request
 * and gives no confirmation that it took effect. A single shared instance comes from getInstance,
 * and all of its command methods synchronize on that instance, so commands from different threads
 * go out one at a time in call order. The four on/off switches for the helper and its modules
 * pause the calling thread for 100 ms after sending, which delays any command issued after them.
 */
package com.syderix;

import android.content.Context;
import android.content.Intent;

/**
 * Stateless apart from the singleton reference; each setter sends its value immediately and keeps
 * no copy, so reading a current setting back is only possible through getKeyboardHelperParam's
 * request broadcast.
 */
public class BarcodeUtility {

	/**
	 * Sent with no extras by getKeyboardHelperParam; kept private, so callers can only issue this
	 * request through that method.
	 */
	private static final String ACTION_SCAN_KEYBOARD_HELPER_PARAM_REQUEST = "android.intent.action.SCAN_KEYBOARD_HELPER_PARAM_REQUEST";
	/**
	 * The only action constant that is public, so code outside this class can match it, for
	 * example when registering a receiver for the reply that getKeyboardHelperParam cannot return
	 * itself.
	 */
	public static final String ACTION_SCAN_KEYBOARD_HELPER_PARAM_RESPONSE = "android.intent.action.SCAN_KEYBOARD_HELPER_PARAM_RESPONSE";

    /**
     * The private ACTION_* strings below are the fixed action names each command method puts on
     * its Intent; changing one changes which receivers match that command.
     */
    private static final String ACTION_OPEN = "android.intent.action.OPEN_BARCODE_RFID";
	private static final String ACTION_CLOSE = "android.intent.action.CLOSE_BARCODE_RFID";
	private static final String ACTION_START = "android.intent.action.START_BARCODE_RFID";
	private static final String ACTION_STOP = "android.intent.action.STOP_BARCODE_RFID";
	private static final String ACTION_OUTPUT = "android.intent.action.OUTPUT_BARCODE_RFID";
	private static final String ACTION_TIMEOUT = "android.intent.action.TIMEOUT_BARCODE_RFID";
	private static final String ACTION_SUCCESS_SOUND = "android.intent.action.SUCCESS_SOUND_BARCODE_RFID";
	private static final String ACTION_FAIL_SOUND = "android.intent.action.FAIL_SOUND_BARCODE_RFID";
	private static final String ACTION_VIBRATE = "android.intent.action.VIBRATE_BARCODE_RFID";
	private static final String ACTION_ENABLE_ENTER = "android.intent.action.ENABLE_ENTER_BARCODE_RFID";
	private static final String ACTION_ENABLE_TAB = "android.intent.action.ENABLE_TAB_BARCODE_RFID";
	private static final String ACTION_SUFFIX_CHARACTER = "android.intent.action.SUFFIX_CHARACTER_BARCODE_RFID";
	private static final String ACTION_PREFIX_CHARACTER = "android.intent.action.PREFIX_CHARACTER_BARCODE_RFID";
	private static final String ACTION_TRIM_LEFT_CHARACTER = "android.intent.action.TRIM_LEFT_CHARACTER_BARCODE_RFID";
	private static final String ACTION_TRIM_RIGHT_CHARACTER = "android.intent.action.TRIM_RIGHT_CHARACTER_BARCODE_RFID";
	private static final String ACTION_FILTER_CHARACTER = "android.intent.action.FILTER_CHARACTER_BARCODE_RFID";
    private static final String ACTION_FORMAT_BARCODE = "android.intent.action.FORMAT_BARCODE";
	private static final String ACTION_FORMAT_RFID = "android.intent.action.FORMAT_RFID";
    private static final String ACTION_CONTINUOUS_SCAN = "android.intent.action.CONTINUOUS_SCAN_BARCODE_RFID";
    private static final String ACTION_CONTINUOUS_SCAN_INTERVAL_TIME = "android.intent.action.CONTINUOUS_SCAN_INTERVAL_TIME_BARCODE_RFID";
	private static final String ACTION_CONTINUOUS_SCAN_TIMEOUT = "android.intent.action.CONTINUOUS_SCAN_TIMEOUT_BARCODE_RFID";
	private static final String ACTION_SCAN_FAILURE_BROADCAST = "android.intent.action.SCAN_FAILURE_BROADCAST";
	private static final String ACTION_SCAN_RELEASESCAN = "android.intent.action.SCAN_RELEASESCAN";
	private static final String ACTION_SCAN_ZEBRA_PARAM_SET = "android.intent.action.SCAN_ZEBRA_PARAM_SET";
	private static final String ACTION_DISABLE_FUNCTION = "android.intent.action.DISABLE_FUNCTION_BARCODE_RFID";
	private static final String ACTION_ENABLE_FUNCTION = "android.intent.action.ENABLE_FUNCTION_BARCODE_RFID";
    private static final String ACTION_SCAN_RESULT_BROADCAST = "android.intent.action.SCAN_RESULT_BROADCAST";
    private static final String ACTION_SCAN_KEY_CONFIG = "android.intent.action.SCAN_KEY_CONFIG_BARCODE_RFID";
    private static final String ACTION_SCAN_AUXILIARYLIGHT = "android.intent.action.SCAN_AUXILIARYLIGHT";
    private static final String ACTION_SCAN_GROUPSEPARATOR = "android.intent.action.SCAN_GROUPSEPARATOR";




	/**
	 * 扫描输出的格式
	 */
    public static final String SCANNER_FORMAT_BARCODE = "scanner_format_barcode";
    /**
     * 1D条码开关
     */
    public static final String SCANNER_BARCODE_1D = "scanner_cbBarcode1D";
    /**
     * 2D条码开关
     */
    public static final String SCANNER_BARCODE_2D = "scanner_cbBarcode2D_s";
    /**
	 * 自动识别 扫描键代码1
	 */
	public static final String SCANNER_SCANKEYCODE_1 = "scanner_scanKeyCode_1";
	/**
	 * 自动识别 扫描键代码3
	 */
	public static final String SCANNER_SCANKEYCODE_3 = "scanner_scanKeyCode_3";
    /**
     * 模块是否开启
     */
    public static final String SCANNER_KEYBORADHELPER_OPEN = "scanner_cbOpen";
	/**
	 * 连续扫描模式
	 */
	public static final String SCANNER_CONTINUOUSMODE = "ContinuousMode";
	/**
	 * 扫描输出的终点
	 */
	public static final String SCANNER_OUTPUTMODE = "scanner_target";
    /**
	 * 扫描输出广播ACTION
	 */
	public static final String SCANNER_BROADCAST_ACTION = "scanner_etBroadcast";
    /**
	 * 扫描输出广播KEY
	 */
	public static final String SCANNER_BROADCAST_EXTRA = "scanner_etBroadcastKey";
    /**
	 * 是否开启声音
	 */
	public static final String SCANNER_SOUND = "scanner_Sound";
    /**
	 * 成功解码后是否震动提示
	 */
	public static final String SCANNER_VIBRATE = "scanner_Vibrate";
    /**
	 * 输出Enter键开关
	 */
	public static final String SCANNER_ENTER = "scanner_cbEnter";
    /**
	 * 启用TAB
	 */
	public static final String SCANNER_TAB = "scanner_cbTab";
	/**
	 * 连续扫描
	 */
	public static final String SCANNER_CONTINUOUS = "scanner_Continuous";
    /**
	 * 解码超时时间
	 */
	public static final String SCANNER_TIMEOUT = "scanner_TimeOut";
	/**
	 * 补光灯功率
	 */
	public static final String SCANNER_ILLUMINATIONPOWERLEVEL = "scanner_IlluminationPowerLevel";

	/**
	 * 连续扫描超时时间
	 */
	public static final String SCANNER_CONTINUOUSTIMEOUT = "scanner_ContinuousTimeOut";
    /**
	 * 连续扫描间隔时间
	 */
	public static final String SCANNER_CONTINUOUS_INTREVALTIME = "scanner_ContinuousIntervalTime";
    /**
	 *  后缀字符
	 */
	public static final String SCANNER_SUFFIX = "scanner_etSuffix";
    /**
	 *  前缀字符
	 */
	public static final String SCANNER_PREFIX = "scanner_etPrefix";
    /**
	 * 前端截取的字符个数必须是整数
	 */
	public static final String SCANNER_STARTINDEX = "scanner_etStartIndex";
    /**
	 * 后端截取的字符个数必须是整数
	 */
	public static final String SCANNER_ENDINDEX = "scanner_etEndIndex";
    /**
	 * 过滤字符串
	 */
	public static final String SCANNER_FILTERCHARS = "scanner_FilterChars";
    /**
	 * 松开扫描按键是否停止扫描
	 */
	public static final String SCANNER_RELEASESCAN = "scanner_cbERKOS";
    /**
	 * 扫码失败是否发送广播
	 */
	public static final String SCANNER_FAILUREBROADCAST = "scanner_failureBroadcast";
    /**
	 * 扫码失败是否播放提示音
	 */
	public static final String SCANNER_FAILURESOUND = "scanner_failureSound";

    /**
	 * 连续扫描过程中是否过滤重复值
	 */
    public static final String SCANNER_BARCODENOTREPEAT = "scanner_BarcodeNotRepeat";

	/**
	 * Lazily created by getInstance and never reset, so one instance serves the whole process.
	 */
	private static BarcodeUtility single = null;

	//静态工厂方法
	public static synchronized BarcodeUtility getInstance() {
		// Because getInstance is static synchronized, it already holds the BarcodeUtility.class
		// monitor here, so only one thread runs this check at a time.
		if (single == null) {
			// Locks the same class monitor the method holds, so entering it is a reentrant acquire
			// rather than a second, independent lock.
			synchronized (BarcodeUtility.class) {
				if (single == null) {
					single = new BarcodeUtility();
				}

			}
		}
		return single;
	}

	/**
	 * Private, so the instance from getInstance is the only one, and all synchronized methods
	 * below share its monitor.
	 */
	private BarcodeUtility() {}




	/**
	 * The int code of each constant, not its ordinal, is what open, close, startScan and stopScan
	 * send under the "function" extra.
	 */
	public enum ModuleType{
		BARCODE_1D(0),

		BARCODE_2D(2),

		/**
		 * The codes are not consecutive: BARCODE_1D sends 0, BARCODE_2D sends 2 and
		 * AUTOMATIC_ADAPTATION sends 101.
		 */
		AUTOMATIC_ADAPTATION(101);



		/**
		 * Set once by the constructor and final, so each constant always maps to the same code.
		 */
		private final int value;

		/**
		 * Used for the broadcast payload and the log text; for example BARCODE_2D.getValue()
		 * returns 2.
		 */
		public int getValue() {return this.value;}

		ModuleType(int vl){
			this.value=vl;

		}

	}


	/*************************************************************************************************************************
	 * 打开功能模块
	 * @param context
	 * @param modul
	 */
	public synchronized void open(Context context, ModuleType modul) {
		// A null context or module returns silently without sending anything, so the caller gets
		// no sign the request was dropped.
		if (context == null || modul == null)
			return;
		logD("打开功能模块 function=" + modul.getValue());
		// Passing the action to the Intent constructor sets it directly; the module to enable
		// travels only in the int extra.
		Intent intent = new Intent(ACTION_ENABLE_FUNCTION);
		// For open(ctx, ModuleType.AUTOMATIC_ADAPTATION) the extra "function" holds 101.
		intent.putExtra("function", modul.getValue());
		context.sendBroadcast(intent);

		// sendBroadcast returns without waiting for receivers, so this 100 ms pause is the only
		// delay before the caller's next command; because the method is synchronized, other calls
		// on the instance also wait during it.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			// An interruption only cuts the pause short; the stack trace is printed and the method
			// returns normally.
			e.printStackTrace();
		}
	}

	/*************************************************************************************************************************
	 * 关闭功能模块
	 * @param context
	 * @param modul
	 */
	public synchronized void close(Context context, ModuleType modul) {
		// Same null guard as open: nothing is sent for a null context or module.
		if (context == null || modul == null)
			return;
		logD("关闭功能模块 function=" + modul.getValue());
		Intent intent = new Intent(ACTION_DISABLE_FUNCTION);
		intent.putExtra("function", modul.getValue());
		// Mirrors open, differing only in the action, so the receiver tells enable from disable by
		// action alone while "function" carries the same code.
		context.sendBroadcast(intent);


		// Same 100 ms pause as open, holding the instance lock for that time as well.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}


	/*************************************************************************************************************************
	 * 开始扫描
	 * @param context
	 * @param modul
	 */
	public synchronized void startScan(Context context, ModuleType modul) {
		// Unlike open and close, the scan start and stop commands return straight after sending,
		// with no pause.
		if (context == null || modul == null)
			return;
		logD("开始扫描 function=" + modul.getValue());
		Intent intent = new Intent(ACTION_START);
		intent.putExtra("function", modul.getValue());
		// The module code is sent as in open, for example 0 for BARCODE_1D.
		context.sendBroadcast(intent);
	}

	/*************************************************************************************************************************
	 * 停止扫描
	 * @param context
	 * @param modul
	 */
	public synchronized void stopScan(Context context, ModuleType modul) {
		// Silently skipped on a null context or module, like the other module commands.
		if (context == null || modul == null)
			return;
		logD("停止扫描 function=" + modul.getValue());
		Intent intent = new Intent(ACTION_STOP);
		intent.putExtra("function", modul.getValue());
		context.sendBroadcast(intent);
	}

	/*************************************************************************************************************************
	 * 设置数据输出模式
	 * @param context
	 * @param mode 0:无输出 1：广播输出 2：模拟按键输出 3：直接显示
	 */
	public synchronized void setOutputMode(Context context, int mode) {
		// Only the context is checked; the mode is sent as given, so a value outside the
		// documented 0 to 3 is passed through unchanged.
		if (context == null)
			return;
		logD("输出模式 mode=" + mode);
		Intent intent = new Intent(ACTION_OUTPUT);
		// Stored as an int extra; setOutputMode(ctx, 1) sends "mode" = 1.
		intent.putExtra("mode", mode);
		context.sendBroadcast(intent);
	}

	/*************************************************************************************************************************
	 * 设置扫描超时时间
	 * @param context
	 * @param time 单位毫秒
	 */
	public synchronized void setScanOutTime(Context context, int time) {
		// The time is not range-checked, so zero or a negative number is sent as is.
		if (context == null)
			return;
		logD("设置超时时间 time=" + time);
		Intent intent = new Intent(ACTION_TIMEOUT);
		// Sent as an int number of milliseconds, for example 3000 for three seconds.
		intent.putExtra("time", time);
		context.sendBroadcast(intent);
	}

    /*************************************************************************************************************************
	 * 设置接收扫描数据的广播
	 * @param context
	 * @param broadcastAction 发哪个广播
	 * @param extraName 扫描数据的KEY
	 */
	public synchronized void setScanResultBroadcast(Context context,String broadcastAction,String extraName) {
		// Only the context is null-checked; null or empty strings for the action or key are still
		// put on the Intent.
		if (context == null)
			return;
		logD("设置接收扫描数据的广播: broadcastAction="+broadcastAction+"  extraName="+extraName);
		Intent intent = new Intent(ACTION_SCAN_RESULT_BROADCAST);
        // The action under which results should be delivered travels in the "resultAction" extra.
        intent.putExtra("resultAction", broadcastAction);
        // The extra named "data" carries the key name the results should use, not scan data
        // itself.
        intent.putExtra("data", extraName);
		context.sendBroadcast(intent);
	}


	/*************************************************************************************************************************
	 * 打开键盘助手总开关
	 * @param context
	 */
	public synchronized void openKeyboardHelper(Context context) {
		// A null context skips the broadcast and the 100 ms pause.
		if (context == null)
			return;
		logD("打开键盘助手总开关");
		Intent intent = new Intent();
		// Uses setAction on an empty Intent, which gives the same result as the constructor form
		// used elsewhere; no extras are added.
		intent.setAction(ACTION_OPEN);
		context.sendBroadcast(intent);

		// Pauses 100 ms after the master switch is sent, like open and close, before the caller
		// can send configuration that follows.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/*************************************************************************************************************************
	 * 关闭键盘助手总开关
	 * @param context
	 */
	public synchronized void closeKeyboardHelper(Context context) {
		// Returns without sending or pausing when the context is null.
		if (context == null)
			return;
		logD("关闭键盘助手总开关");
		Intent intent = new Intent();
		// Sends the master close action with no extras; there is no module argument, unlike close.
		intent.setAction(ACTION_CLOSE);
		context.sendBroadcast(intent);

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/*************************************************************************************************************************
	 * 是否播放提示音
	 * @param context
	 * @param isSuccessSound 是否开启声音 true开启  false关闭
	 */
	public synchronized void enablePlaySuccessSound(Context context, boolean isSuccessSound) {
		// The flag is sent as given; true and false both produce a broadcast, so this method can
		// switch the sound on or off.
		if (context == null)
			return;
		logD("播放提示音 successSound=" + isSuccessSound);
		Intent intent = new Intent(ACTION_SUCCESS_SOUND);
		// putExtra(String, boolean) stores a boolean, so a receiver must read "successSound" as a
		// boolean to get the value.
		intent.putExtra("successSound", isSuccessSound);
		context.sendBroadcast(intent);
	}

	/*************************************************************************************************************************
	 * 扫描失败播放提示音
	 * @param context
	 * @param isFailureSound 是否开启声音 true开启  false关闭
	 */
	public synchronized void enablePlayFailureSound(Context context, boolean isFailureSound) {
		// Same pattern as the success-sound setter but with its own action and the "failureSound"
		// key, so the two settings are sent separately.
		if (context == null)
			return;
		logD("播放提示音  failureSound=" + isFailureSound);
		Intent intent = new Intent(ACTION_FAIL_SOUND);
		intent.putExtra("failureSound", isFailureSound);
		context.sendBroadcast(intent);
	}

	/*************************************************************************************************************************
	 * 扫描成功是否震动提示
	 * @param context
	 * @param isVibrate 是否震动 true开启  false关闭
	 */
	public synchronized void enableVibrate(Context context, boolean isVibrate) {
		// Sends the boolean under "vibrate"; a null context sends nothing.
		if (context == null)
			return;
		logD("扫描成功是否震动提示 vibrate=" + isVibrate);
		Intent intent = new Intent(ACTION_VIBRATE);
		intent.putExtra("vibrate", isVibrate);
		context.sendBroadcast(intent);
	}

	/******
	 * 扫描输出完成是否尾随回车
	 * @param context
	 * @param isEnter 是否启用回车 true是会启用，false关闭
	 */
	public synchronized void enableEnter(Context context, boolean isEnter) {
		// Sends the boolean under "enter"; enableTAB below uses a separate action and key, so each
		// is switched on its own.
		if (context == null)
			return;
		logD("是否启用回车 enter=" + isEnter);
		Intent intent = new Intent(ACTION_ENABLE_ENTER);
		intent.putExtra("enter", isEnter);
		context.sendBroadcast(intent);
	}

	/*************************************************************************************************************************
	 * 扫描输出完成是否尾随TAB键
	 * @param context
	 * @param isTab 是否启用TAB true是会启用，false关闭
	 */
	public synchronized void enableTAB(Context context, boolean isTab) {
		// Sends the boolean under "tab" with its own action.
		if (context == null)
			return;
		logD("是否启用TAB tab=" + isTab);
		Intent intent = new Intent(ACTION_ENABLE_TAB);
		intent.putExtra("tab", isTab);
		context.sendBroadcast(intent);
	}

	/**
	 * 设置后缀字符
	 * @param context
	 * @param suffix 后缀字符
     */
	public synchronized void setSuffix(Context context,String suffix){
		// The suffix string is sent as given, including null or empty, because only the context is
		// checked.
		if (context == null)
			return;
		logD("设置后缀字符 suffix=" + suffix);
		Intent intent = new Intent(ACTION_SUFFIX_CHARACTER);
		// Stored as a String extra under "suffix".
		intent.putExtra("suffix", suffix);
		context.sendBroadcast(intent);
	}

	/**
	 * 设置前缀字符
	 * @param context
	 * @param prefix 前缀字符
     */
	public synchronized void setPrefix(Context context,String prefix){
		// Same as setSuffix but with the prefix action and the "prefix" key.
		if (context == null)
			return;
		logD("设置前缀字符 prefix=" + prefix);
		Intent intent = new Intent(ACTION_PREFIX_CHARACTER);
		intent.putExtra("prefix", prefix);
		context.sendBroadcast(intent);
	}


	/**
	 * 截取左边的字符
	 * @param context
	 * @param num 截取左边个数
     */
	public synchronized void interceptTrimLeft(Context context,int num){
		// The count is not validated, so zero, negative or oversized numbers are sent unchanged.
		if (context == null)
			return;
		logD("截取左边字符串 num=" + num);
		Intent intent = new Intent(ACTION_TRIM_LEFT_CHARACTER);
		// setPrefix and setSuffix add text, while this and interceptTrimRight send an int count of
		// characters under "num".
		intent.putExtra("num", num);
		context.sendBroadcast(intent);
	}

	/**
	 * 截取右边的字符
	 * @param context
	 * @param num 截取右边个数
     */
	public synchronized void interceptTrimRight(Context context,int num){
		// Shares the "num" key with interceptTrimLeft; only the action tells left from right.
		if (context == null)
			return;
		logD("截取右边字符串 num=" + num);
		Intent intent = new Intent(ACTION_TRIM_RIGHT_CHARACTER);
		intent.putExtra("num", num);
		context.sendBroadcast(intent);
	}

	/**
	 * 过滤字符
	 * @param context
	 * @param chars 要过滤的字符
     */
	public synchronized void filterCharacter(Context context,String chars){
		// The chars string is sent as given under "chars", including null or empty.
		if (context == null)
			return;
		logD("过滤字符 chars=" + chars);
		Intent intent = new Intent(ACTION_FILTER_CHARACTER);
		intent.putExtra("chars", chars);
		context.sendBroadcast(intent);
	}

	/**
	 * 设置条码编码格式
	 * @param context
	 * @param format 当前支持两种编码格式，0：ASCII编码 1：Unicode编码
     */
	public synchronized void setBarcodeEncodingFormat(Context context,int format){
		// Only 0 and 1 are documented, but any int is sent unchanged.
		if (context == null)
			return;
		logD("设置条码编码格式 format=" + format);
		Intent intent = new Intent(ACTION_FORMAT_BARCODE);
		// setBarcodeEncodingFormat(ctx, 1) sends "format" = 1.
		intent.putExtra("format", format);
		context.sendBroadcast(intent);
	}

	/**
	 * 是否连续扫描，连续扫描并不是连续输出扫描内容，而是不间断扫描。
	 * @param context
	 * @param isContinuous 是否连续扫描 true :是  false:不是
     */
	public synchronized void enableContinuousScan(Context context,boolean isContinuous){
		// Sends the boolean under "isContinuous"; the interval and time-out used in continuous
		// mode are set by the next two methods, each in its own broadcast.
		if (context == null)
			return;
		logD("设置连续扫描 isContinuous=" + isContinuous);
		Intent intent = new Intent(ACTION_CONTINUOUS_SCAN);
		intent.putExtra("isContinuous", isContinuous);
		context.sendBroadcast(intent);
	}

	/**
	 * 连续扫描间隔时间
	 * @param context
	 * @param intervalTime 间隔时间(相隔多久，再扫一次。单位毫秒)
     */
	public synchronized void setContinuousScanIntervalTime(Context context,int intervalTime){
		// Sent as an int number of milliseconds under "intervalTime", for example 500 for half a
		// second between scans.
		if (context == null)
			return;
		logD("设置连续扫描间隔时间 intervalTime=" + intervalTime);
		Intent intent = new Intent(ACTION_CONTINUOUS_SCAN_INTERVAL_TIME);
		intent.putExtra("intervalTime", intervalTime);
		context.sendBroadcast(intent);
	}

	/**
	 * 连续扫描超时时间
	 * @param context
	 * @param timeOut 连续扫描超时时间(连续扫描最大运行时间，达到这个运行时间时将停止扫描，单位毫秒)
     */
	public synchronized void setContinuousScanTimeOut(Context context,int timeOut){
		// The value is sent under the "timeOut" key even though the log text labels it
		// intervalTime.
		if (context == null)
			return;
		logD("设置连续扫描超时时间 intervalTime=" + timeOut);
		Intent intent = new Intent(ACTION_CONTINUOUS_SCAN_TIMEOUT);
		// An int number of milliseconds; 10000 sends ten seconds as the limit for one continuous
		// run.
		intent.putExtra("timeOut", timeOut);
		context.sendBroadcast(intent);
	}


	/**
	*	@param enable:true    false  是否开启 扫描失败广播
	 */
	public synchronized void setScanFailureBroadcast(Context context,boolean enable){
		// Sends the boolean under "enable"; setReleaseScan uses the same key, so only the action
		// separates the two settings.
		if (context == null)
			return;
		logD("扫描失败是否发送广播  enable" + enable);
		Intent intent = new Intent(ACTION_SCAN_FAILURE_BROADCAST);
		intent.putExtra("enable", enable);
		context.sendBroadcast(intent);
	}

	/**
	*	@param enable:true    false 松开扫描按键是否停止扫描
	 */
	public synchronized void setReleaseScan(Context context,boolean enable){
		// Shares the "enable" key with setScanFailureBroadcast, but under its own action.
		if (context == null)
			return;
		logD("松开扫描按键是否停止扫描  enable" + enable);
		Intent intent = new Intent(ACTION_SCAN_RELEASESCAN);
		intent.putExtra("enable", enable);
		context.sendBroadcast(intent);
	}
	/**
	 *  zebra参数
	 */
	public synchronized void setParam_zebra(Context context,int paramId,int paramValue){
		// Both ints are sent as given with no range check; only the context is tested.
		if (context == null)
			return;
		logD("setParam_zebra" + " paramId="+ paramId +  " ,paramValue=" + paramValue);
		Intent intent = new Intent(ACTION_SCAN_ZEBRA_PARAM_SET);
		intent.putExtra("paramId", paramId);
		// The parameter id and its value go in one Intent, so each parameter needs its own call.
		intent.putExtra("paramValue", paramValue);
		context.sendBroadcast(intent);
	}

	/**
	 *  获取键盘助手开关配置等参数
	 */
	public synchronized void getKeyboardHelperParam(Context context){
		// Returns quietly on a null context; there is no return value either way.
		if(context == null)
			return;
		logD("getKeyboardHelperParam=");
		// Carries no extras; any reply has to come back as a separate broadcast, which this class
		// does not receive itself.
		Intent intent = new Intent(ACTION_SCAN_KEYBOARD_HELPER_PARAM_REQUEST);
		context.sendBroadcast(intent);
	}

	/**
	 * The body is empty, so every logD call here produces no output, although callers still build
	 * the message string before calling.
	 */
	public void logD(String s) {
	}
}
