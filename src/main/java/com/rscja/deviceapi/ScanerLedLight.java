/*
 * Drives the scan-head LED for two groups of device models, chosen by comparing the model string
 * read once at class load. Models accepted by isQualcomm switch the light through native DeviceAPI
 * calls and track its state in the power flag. Models accepted by isMTK send a broadcast Intent
 * carrying 255 for on or 0 for off. Blinking turns the light on and schedules an OffTask on a
 * Timer that only init creates, so a blink never turns itself off unless init has run.
 */
package com.rscja.deviceapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @info 扫描头LED灯属性
 * 
 */
public class ScanerLedLight extends Device {

	private static final String TAG = ScanerLedLight.class.getSimpleName();
	private static ScanerLedLight single = null;
	private static boolean DEBUG = false;

	private Timer mTimer=null;
	/**
	 * Static and set at class load, so a timed blink within light+blink ms of class loading is
	 * skipped.
	 */
	private static long lastTime = System.currentTimeMillis();
	private static String curModel ;

	static{
		// Read once, so the model groups are fixed for the life of the process.
		curModel = DeviceConfiguration.getModel();
	}

	public synchronized static ScanerLedLight getInstance() {
		if (single == null) {
			synchronized (ScanerLedLight.class) {
				if (single == null) {
					single = new ScanerLedLight();
				}
			}
		}
		return single;
	}
	
	/**
	 * 初始化指示灯
	 */
	public synchronized  void init() {

		Log.d("DeviceAPI_ScanerLed", "init()  Model=" + curModel);
		if(isQualcomm()) {
			DeviceAPI.getInstance().ScanerLed_Init(curModel);
			if(mTimer == null)
				mTimer = new Timer();
		}
		
		if(isMTK()) {
			if(mTimer == null)
				mTimer = new Timer();
		}
	}

	/**
	 * 释放指示灯资源
	 */
	public synchronized void free() {
		if(isQualcomm()) {
			DeviceAPI.getInstance().ScanerLed_Free(curModel);
			setPowerOn(false);
			// With the timer cancelled and cleared, later blinks schedule no off task until init runs
			// again. An off task still pending would find the power marked off and do nothing.
			if(mTimer != null)
				mTimer.cancel();
			mTimer = null;
		}
		if(isMTK()) {
			// Here the timer is only dropped, not cancelled, so off tasks already scheduled on it
			// still run.
			mTimer = null;
		}
	}

	/**
	 * 打开指示灯
	 */
	public synchronized void On(Context context) {
		if(isQualcomm()) {
			if (!isPowerOn()) {
				if (DEBUG) Log.d("DeviceAPI_ScanerLed", "--------On()------------");
				DeviceAPI.getInstance().ScanerLed_On(curModel);
				setPowerOn(true);
			}
		} else if(isMTK()){
			ScanLED(true, context);
		}
	}
	
	/**
	 * 关闭指示灯
	 */
	public synchronized void off(Context context) {
		if(isQualcomm()) {
			if (isPowerOn()) {
				if (DEBUG) Log.d("DeviceAPI_ScanerLed", "--------off()------------");
				DeviceAPI.getInstance().ScanerLed_Off(curModel);
				setPowerOn(false);
			}
		} else {
			ScanLED(false, context);
		}
	}
	
	
	/**
	 * 打开指示灯一瞬间
	 */
	public synchronized void blink(Context context) {
		// Passes for every model outside isQualcomm, and for isQualcomm models only while the
		// light is off, so blinking while lit schedules no second off task.
		if(!isQualcomm()||(isQualcomm()&&!isPowerOn())) {

			getInstance().On(context);
			if(mTimer != null)
				mTimer.schedule(new OffTask(context),500 );
		}
	}
	
	/**
	 * 闪烁	light 指示灯亮的时间，单位ms，不小于50
	 *      blink 两次闪烁之间的间隔，单位ms，不小于50
	 */
	public synchronized void blink(Context context,int light, int blink) {
		if(!isQualcomm()||(isQualcomm()&&!isPowerOn())) {
			// Example: light 30 and blink 100 become 50 and 100, and the gap becomes 150; the
			// light turns on only if at least 150 ms passed since the last accepted blink.
			if (blink < 50) blink = 50;
			if (light < 50) light = 50;
			blink = blink + light;

			if (System.currentTimeMillis() -  lastTime >= blink){
				getInstance().On(context);
				// Updated only when the light is actually switched on, so rejected calls do not
				// push back the next blink.
				lastTime = System.currentTimeMillis();
				if(mTimer != null)
					mTimer.schedule(new OffTask(context),light );
			}
		}
	}

	private void ScanLED(boolean enable, Context context) {
		Intent mScanIntent ;
		if(isMTK()) {
			// With a null context no broadcast is sent and the call does nothing.
			if (null != context) {
				mScanIntent = new Intent("com.chengwei.scanled.statuschanged");
				if (enable) {
					mScanIntent.putExtra("value", 255);
				} else {
					mScanIntent.putExtra("value", 0);
				}
				context.sendBroadcast(mScanIntent);
			}
		}
	}

	public void openAuxiliaryLight(Context mContext)
	{
		// Only isMTK models react. It uses a different action from the scan LED, with the same
		// 255/0 values.
		if(isMTK()) {
			if (DEBUG) Log.d(TAG, "scanAuxiliaryLight begin");
			if (null != mContext) {
				Intent mScanIntent = new Intent("com.chengwei.pupilled.statuschanged");
				mScanIntent.putExtra("value", 255);
				mContext.sendBroadcast(mScanIntent);
			}
		}
	}

	public void closeAuxiliaryLight(Context mContext)
	{
		if(isMTK()) {
			if (DEBUG) Log.d(TAG, "scanAuxiliaryLight begin");
			if (null != mContext) {
				Intent mScanIntent = new Intent("com.chengwei.pupilled.statuschanged");
				mScanIntent.putExtra("value", 0);
				mContext.sendBroadcast(mScanIntent);
			}
		}
	}

	private boolean isQualcomm(){
		String model = curModel;
		// Exact string matches; a model in neither list gets no LED action from On, off or blink.
		if(DeviceConfiguration.C6000_8909.equals(model)||
				"H100_8953".equals(model)||
				"P80_8953".equals(model))
			return true;
		else
			return false;
	}

	private boolean isMTK(){
		String model = curModel;
		if(DeviceConfiguration.C6000_6735.equals(model)||
				DeviceConfiguration.H100_6735.equals(model)||
				DeviceConfiguration.C70_6735.equals(model) ||
				DeviceConfiguration.C72_6735.equals(model))
			return true;
		else
			return false;
	}

	/**
	 * Runs on the Timer thread and goes through the synchronized off method, so it waits while
	 * another caller holds the lock.
	 */
	private class OffTask extends TimerTask{
		Context context;
		public OffTask(Context context){
			this.context =context;
		}
		@Override
		public void run() {
			if(DEBUG) Log.d("ScanerLedLight","OffTask off");
			getInstance().off(context);
			cancel();
		}
	}
}
