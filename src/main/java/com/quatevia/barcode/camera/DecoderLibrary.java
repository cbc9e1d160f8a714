/*
 * Runs barcode scanning on one camera through Android's legacy Camera API, behind a single
 * process-wide instance made by sharedObject(Context). The instance owns a camera controller and
 * several HandlerThreads. Opening the camera runs on the camera thread while the caller waits on a
 * latch. Preview frames come back in one reused buffer through onPreviewFrame. While decoding is
 * on, each frame is posted to the decode thread, where decodeFrame runs optional exposure analysis
 * and the decode engine, guarded by a kill watchdog on the timeout thread and a session timeout on
 * its own thread. A non-empty result stops decoding and goes to the DecoderLibraryCallBack, and a
 * session timeout calls the timeout callback. The intended order is: set callbacks, resolution and
 * mode, start the preview, then call startDecoding. closeSharedObject ends the instance, after
 * which every method that runs the sharedObject() check throws until a new instance is made.
 */
package com.quatevia.barcode.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;

import com.quatevia.barcode.AEData;
import com.quatevia.barcode.AEMgr;
import com.quatevia.barcode.DecodeEngine;
import com.quatevia.barcode.DeviceLicenseUtils;
import com.quatevia.barcode.SaveMode;
import com.quatevia.barcode.SymbologyData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DecoderLibrary {
    /**
     * The single instance. It is null before the first sharedObject(Context) and again after
     * closeSharedObject, and the private sharedObject() check throws whenever it is null.
     */
    private static DecoderLibrary decoderLibrary = null;
    /**
     * The camera thread runs posted open, stop-preview and release tasks, and the decode thread
     * runs one DecodeFrameRunnable per posted frame.
     */
    private HandlerThread mCameraBackgroundThread;
    private Handler mCameraBackgroundHandler;
    private HandlerThread mDecodeBackgroundThread;
    private Handler mDecodeBackgroundHandler;
    /**
     * The timeout thread runs one DecodeKillRunnable watchdog per decoded frame.
     */
    private HandlerThread mTimeOutBackgroudThread;
    private Handler mTimeOutBackgroundHandler;
    private HandlerThread mImageBackgroundThread;
    private Handler mImageBackgroundHandler;

    /**
     * The decode-timeout thread runs DecodeTimeOutRunnable once a session's first frame has armed
     * it. stopDecoding2 and a successful decode remove it again.
     */
    private HandlerThread mDecodeTimeOutThread;
    private Handler mDecodeTimeOutHandler;

    /**
     * openCamera2 waits this many ms on mConditionVariable for a pending release before it goes
     * on.
     */
    private long timeOutWaitingClose = 5000;
    /**
     * openCamera2 waits this many ms for the camera thread to finish opening. On timeout it
     * reports failure.
     */
    private long timeOutWaitingOpen  = 1500;
    private long timeOutWaitingFor1920x1080 = 100;
    private long timeOutWaitingForOtherResolution = 50;
    /**
     * This is the delay in ms before the AutoFocusRunnable posted by scheduleAutoFocus runs.
     */
    private long circleAutoFocusTime = 500;
    /**
     * The window in ms that DecodeKillRunnable gives one engine call before it calls
     * DecodeEngine.kill. setDecodeTimeout changes it.
     */
    private long timeOutForkill = 300;

    private CameraController cameraManagerInterface;
    /**
     * decodeFrame calls the engine only when currentIllAvg >= defaultIllAvg. With AE off both stay
     * equal, so every frame is decoded. With AE on, each frame's measured average replaces
     * currentIllAvg: with a default of 50, a frame measured at 42 is skipped and one at 57 is
     * decoded.
     */
    private int  initIllAvg = 50;
    private int  defaultIllAvg  = 50;
    private int  currentIllAvg   = 50;
    /**
     * This is the session timeout in ms, counted from the first frame a session decodes.
     * setTimeout changes it.
     */
    private long decodeTimeOut=2000;
    private DecodeLibraryTimeoutCallBack decodeTimeoutCallBack;
    private boolean isTimeOut;

    private DecoderLibraryCallBack previewFrameCallBack;
    /**
     * These flags are stored by setAE, setTorch and setAimer and are read when decoding starts,
     * stops, succeeds or times out. torchOn() and aimerOn() are separate methods that switch the
     * hardware at once.
     */
    private boolean needAE,torchOn,aimerOn;
    /**
     * The first two handlers post to the main thread. autoFocusHandler binds to the looper of the
     * thread that builds the instance, so that thread needs a Looper, or new Handler() throws.
     */
    private Handler mBackgroundHandler,mRequestLayoutHandler,autoFocusHandler;
    private SurfaceTexture surfaceTexture;
    /**
     * cameraPreviewOn is the requested preview state and mPreviewStarted is whether startPreview
     * actually ran. switchCameraType restarts the preview if either was set.
     */
    private boolean cameraPreviewOn,mPreviewStarted;
    private CameraType mCameraType;
    private Resolution mResolution;
    private Focus mFocusMode;
    private Context cxt;
    /**
     * mConditionVariable is open when no camera release is pending: releases close it and
     * releaseCameraNow reopens it. mConditionVariable2 is open when no session timeout is armed:
     * decodeFrame closes it, and success, stopDecoding2 and the timeout reopen it.
     */
    private ConditionVariable mConditionVariable,mConditionVariable2;
    private Vibrator mVibrator;
    private SaveMode saveMode;
    /**
     * The two modes exclude each other. They decide what a broadcast does and whether a session
     * timeout ends decoding.
     */
    private boolean singleScan,multiScan;
    /**
     * This is set by startDecoding and used to report allTime, the ms from start to a successful
     * result.
     */
    private long decodeStartTime;
    /**
     * Switches the flash and aimer, begins and ends AE, and measures each frame's illumination
     * average for decodeFrame.
     */
    private
    AEMgr aeMgr;
    /**
     * Single preview callback buffer of the open camera, allocated at each open for the preview
     * size just applied: one frame in the default NV21 preview format, width*height*3/2 bytes
     * (1920*1080*3/2 = 3,110,400 for 1920x1080).
     */
    private byte[] previewBuf;


    private DecoderLibrary(Context context) {
        cxt = context;
        syncOn = false;
        mResolution = Resolution.Resolution_1280x800;
        mConditionVariable = new ConditionVariable(true);
        mConditionVariable2 = new ConditionVariable(true);
        mCameraType = CameraType.Camera0;
        cameraPreviewOn = false;
        mPreviewStarted = false;
        torchOn = false;
        aimerOn = false;
        needAE = false;
        mFocusMode = Focus.Focus_Normal;
        defaultIllAvg = initIllAvg;
        currentIllAvg = initIllAvg;
        mVibrator = (Vibrator) cxt.getSystemService(Context.VIBRATOR_SERVICE);
        // Gives the camera a preview target that needs no on-screen view. openCameraSynchronous2
        // attaches it when the camera opens.
        surfaceTexture = new SurfaceTexture(10);
        mBackgroundHandler = new Handler(Looper.getMainLooper());
        mRequestLayoutHandler= new Handler(Looper.getMainLooper());
        autoFocusHandler = new Handler();
        // Starts the camera and decode threads, the timeout thread, the image thread and the
        // decode-timeout thread before the controller exists, so camera tasks have a handler to go
        // to.
        startBackgroundThread();
        startTimeoutThread();
        startImageThread();
        startDecodeTimeOutThread();
        cameraManagerInterface = new Camera1Controller();
        aeMgr = new AEMgr();
        aeMgr.initialize(0, 50, 0, 56, 90);
        saveMode = SaveMode.NOTSAVE;
        singleScan = true;
        multiScan = false;
    }

    /**
     * The context is used only on the call that creates the instance, and later calls return the
     * existing one. After closeSharedObject the next call builds a fresh instance with new
     * threads.
     */
    public static DecoderLibrary sharedObject(Context context) {
        if (decoderLibrary == null) {
            decoderLibrary = new DecoderLibrary(context);
        }
        
        return decoderLibrary;
    }
    /**
     * 注册广播
     *
     * @param actions 动作
     */
    public void registerBroadcastReceiver(String... actions) {
        IntentFilter intentFilter = new IntentFilter();
        for (String s : actions) {
            intentFilter.addAction(s);
        }
        cxt.registerReceiver(receiver, intentFilter);
        needBroadcast = true;
    }

    /**
     * This flag guards unregisterReceiver, which throws IllegalArgumentException for a receiver
     * that is not registered.
     */
    private boolean needBroadcast = false;
    private Object obj = new Object();
    private Object obj2 = new Object();

    public void unregisterBroadcastReceiver() {
        if (needBroadcast) {
            cxt.unregisterReceiver(receiver);
            needBroadcast = false;
        }
    }

    /**
     * Acts like a trigger button and is ignored while no camera is open. In single mode every
     * broadcast starts decoding. In multi mode it toggles, stopping a running session or starting
     * a new one.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (cameraManagerInterface.isCameraOpen()) {
                if (singleScan) {
                    startDecoding();
                } else if (multiScan) {
                    if (getDecodeState()) {
                        stopDecoding();
                    } else {
                        startDecoding();
                    }
                }

            }
        }
    };
    /***
     * 设置bacth默认曝光值
     */
    public void setDefulatIllAvg(int defulatIllAvg){
        this.defaultIllAvg = defulatIllAvg;
        this.currentIllAvg = this.defaultIllAvg;
        this.initIllAvg = this.defaultIllAvg;
    }
    /***
     * 设置成单次扫码模式
     */
    public void setSingleScan(){
        singleScan = true;
        multiScan = false;
    }
    /***
     * 设置成连续扫码模式
     */
    public void setMultiScan(){
        singleScan = false;
        multiScan = true;
    }
    /**
     * 获取当前摄像头
     * @return 当前摄像头索引
     */
    public int getCameraType(){
        return mCameraType.getVal();
    }
    /***
     * 获取解码模式
     * @return 是否正在解码。true:正在解码，false，解码结束或退出
     */
    public boolean getDecodeState(){
        return cameraManagerInterface.isDecoding();
    }
    /***
     * 获取是否为单次扫码模式
     * @return true单次扫码模式，false其它模式
     */
    public boolean getSingleScanState(){
        return singleScan;
    }
    /***
     * 获取是否为连续扫码模式
     * @return true连续扫码模式，false其它模式
     */
    public boolean getMultiScanState(){
        return multiScan;
    }
    /***
     * 设置保存模式
     */
    public void setSaveMode(SaveMode saveMode){
        this.saveMode = saveMode;
    }
    /***
     * 获取保存模式
     */
    public SaveMode getSaveMode(){
        return this.saveMode;
    }
    /***
     * 设置解码超时杀线程
     * @param killtime 单位毫秒
     */
    public void setDecodeTimeout(long killtime){
        this.timeOutForkill = killtime;
    }
    /***
     * 设置解码超时时间
     * @param time 单位毫秒
     */
    public void setTimeout(long time){
        decodeTimeOut = time;
    }

    /***
     * 开启补光灯
     */
    public void torchOn(){
        aeMgr.setFlashOn(true);
    }
    /***
     * 关闭补光灯
     */
    public void torchOff(){
        aeMgr.setFlashOn(false);
    }
    /***
     * 开启瞄准器
     */
    public void aimerOn(){
        aeMgr.setAimerOn(true);
    }
    /***
     * 关闭瞄准器
     */
    public void aimerOff(){
        aeMgr.setAimerOn(false);
    }

    /**
     * Posts to the main thread. After stopBackgroundThread nulls the handler, posts are dropped
     * with a log message.
     */
    private void backgroundHandler(Runnable runnable) {
        if (this.mBackgroundHandler != null) {
            CameraLogger.debug("DL", "this.mBackgroundHandler.post(runnable):" + runnable);
            this.mBackgroundHandler.post(runnable);
        } else {
            CameraLogger.debug("DL", "mBackgroundHandler is null!");
        }

    }

    /**
     * Every asynchronous camera open, preview stop and release is posted here, so they run one
     * after another in posting order on the camera thread.
     */
    private void cameraBackgroundHandler(Runnable runnable) {
        if (this.mCameraBackgroundHandler != null) {
            CameraLogger.debug("DL", "this.mCameraBackgroundHandler.post(runnable):" + runnable);
            this.mCameraBackgroundHandler.post(runnable);
        } else {
            CameraLogger.debug("DL", "mCameraBackgroundHandler is null!");
        }

    }

    /**
     * This holds the ms the last camera-thread open took, as written by OpenCameraRunnable.
     */
    private long openCameraTime=0;
    public long getOpenCameraTime(){
        return openCameraTime;
    }

    /**
     * Each call posts one AutoFocusRunnable after circleAutoFocusTime (500 ms). It throws once the
     * instance is closed.
     */
    public void circleAutoFocus() {
        sharedObject();
        this.cameraManagerInterface.scheduleAutoFocus();
    }
    /**
     * 关闭摄像头和解码模块，使用完这个类之后必须要手动调用此方法关闭
     * */
    public void closeSharedObject() {
        // The camera is closed before the instance is cleared because closeCamera and the calls
        // under it use sharedObject(), which throws once decoderLibrary is null. The camera thread
        // quits safely, so the stop and release closeCamera queued on it still run; the other
        // threads drop what is pending. Afterwards sharedObject(Context) builds a new instance.
        CameraLogger.debug("DL", "closeSharedObject()");
        sharedObject();
        closeCamera();
        unregisterBroadcastReceiver();
        if (mCameraBackgroundThread != null) mCameraBackgroundThread.quitSafely();
        mDecodeBackgroundThread.quit();
        mTimeOutBackgroudThread.quit();
        mImageBackgroundThread.quit();
        mDecodeTimeOutThread.quit();
        decoderLibrary = null;
    }

    /**
     * 获取预览和解码使用的对焦模式
     * @return Focus 返回枚举类类型
     */
    public Focus getmFocusMode() {
        return this.mFocusMode;
    }

    /**
     * setResolution maps each constant to the width and height written in its name.
     */
    public enum Resolution {
        /**
         * 支持的分辨率
         */
        Resolution_1920x1080,
        Resolution_1280x720,
        Resolution_640x480,
        Resolution_1208x800,
        Resolution_1280x800,
        Resolution_1280x960,
        Resolution_4160x3120,
        Resolution_352x288

    }
    /**
     * setFocus2 handles only Focus_Normal. The other values fall to its default branch, which
     * returns false and leaves mFocusMode unchanged.
     */
    public enum Focus {
        /**
         * 支持的对焦模式，
         */
        Focus_Normal,
        Focus_Fix_Normal,
        Focus_Far,
        Focus_Fix_Far
    }
    /**
     * width and height are static, so each new Size overwrites the one shared pair, and every
     * reader gets the latest values. setResolution relies on this: callers ignore its return value
     * and read Size.width and Size.height. For the same reason equals compares the shared values
     * and is true for any two Size objects.
     */
    public static class Size {
        public  static int width;
        public static int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }

        @Override
        public boolean equals(Object object) {
            boolean equal = false;
            if (object != null && object instanceof Size) {
                Size other = (Size)object;
                if (this.width == other.width && this.height == other.height) {
                    equal = true;
                }
            }

            return equal;
        }
    }

    /**
     * 设置摄像头的id
     * @param cameraType 枚举类型
     * @return true/false
     */
    public boolean setCameraType(CameraType cameraType) {
        sharedObject();
        return this.cameraManagerInterface.switchCameraType(cameraType);
    }

    /**
     * The value is the number getCameraType returns. isCameraTypeAvailable and
     * openCameraSynchronous2 match it to a camera id: Camera0 to id 0, Camera1 to id 1 and Camera2
     * to id 2.
     */
    public enum CameraType {
        /**
         * 后摄、前摄的id
         */
        Camera0(0),
        Camera1(1),
        Camera2(2);
        private int mVal;

        CameraType(int val) {
            this.mVal = val;
        }

        public int getVal() {
            return this.mVal;
        }
    }

    public void setLogMode(boolean isDebug) {
        if (isDebug) {
            CameraLogger.setLogLevel(1);
        } else {
            CameraLogger.setLogLevel(4);
        }

    }

    /**
     * Stored only: it takes effect at the next startDecoding and when a session ends.
     */
    public void setAimer(boolean _aimerOn) {
        this.aimerOn = _aimerOn;
    }
    /**
     * Turning AE off resets both thresholds, so a low measurement left over from AE cannot keep
     * blocking decodes. For example, after a frame measured 30 against a default of 50,
     * setAE(false) sets both back to initIllAvg and every frame is decoded again.
     */
    public void setAE(boolean _needAE) {
        this.needAE = _needAE;
        if(!needAE){
            this.defaultIllAvg = this.initIllAvg;
            this.currentIllAvg = initIllAvg;
        }
    }
    public void setTorch(boolean _torchOn)
    {
        this.torchOn=_torchOn;
    }
    /***
     * 设置分辨率
     * @param resolution 枚举类型的分辨率
     */
    public void setPreviewResolution(Resolution resolution) {
        sharedObject();
        this.cameraManagerInterface. setPreviewResolution2(resolution);
    }
    /***
     * 获取摄像头
     * @return CameraInfo信息
     */
    public List<Camera.CameraInfo> getCameras() {
        List cameraInfos = new ArrayList();
        int numCameras = Camera.getNumberOfCameras();

        for(int i = 0; i < numCameras; ++i) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            cameraInfos.add(cameraInfo);
        }

        return cameraInfos;
    }

    /***
     * 设置解码过程中的变焦
     * @param zoomValue 数值变焦大小
     */
    public void setZoomValue(int zoomValue) {
        sharedObject();
        this.cameraManagerInterface.setZoom(zoomValue);
    }

    /***
     * 设置解码看过程中的曝光补偿
     * @param exposureValue 曝光补偿
     */
    public void setExposureValue(int exposureValue){
        sharedObject();
        this.cameraManagerInterface.setExposureCompensation(exposureValue);
    }
    /***
     * 获取最大的变焦值
     * return 最大的数值变焦
     */
    public int getMaxZoom(){
        return this.cameraManagerInterface.getMaxZoom2();
    }

    /**
     * Restarts the preview only when a preview is wanted but has not started.
     */
    private void startCameraPreviewIfNeeded() {
        CameraLogger.debug("DL", "this.cameraPreviewOn:" + this.cameraPreviewOn + " this.mPreviewStarted:" + this.mPreviewStarted);
        if (this.cameraPreviewOn && !this.mPreviewStarted) {
            this.startCameraPreview();
        }

    }
    /***
     * 启动摄像头预览
     */
    public void startCameraPreview() {
        CameraLogger.debug("DL", "startCameraPreview()");
        sharedObject();
        this.cameraManagerInterface.startCameraPreview2();
    }

    /**
     * No method assigns this true, so preview stops and camera releases from the outer class
     * always go through the camera thread.
     */
    private boolean syncOn = false;
    /***
     * 终止摄像头预览
     */
    public void stopCameraPreview() {
        sharedObject();
        this.cameraManagerInterface.stopCameraPreview2(syncOn);
    }
    /***
     * 停止解码，并关闭摄像头
     */
    public void closeCamera() {
        CameraLogger.debug("DL", "closeCamera()");
        sharedObject();
        //禁用瞄准光和自动曝光
        stopDecoding();
        stopCameraPreview();
        this.cameraManagerInterface.releaseCamera2(syncOn);
    }

    /**
     * Guards the public methods of any instance: after closeSharedObject clears the static field,
     * each guarded call throws IllegalStateException.
     */
    private void sharedObject() {
        if (decoderLibrary == null) {
            CameraLogger.debug("DL", "Shared object has already been closed!");
            throw new IllegalStateException("Shared object has already been closed!");
        }
    }
    /***
     * 取消解码
     */
    public synchronized void stopDecoding() {
        CameraLogger.debug("DL", "stopDecoding()");
        sharedObject();
        this.cameraManagerInterface.stopDecoding2();
    }
    /***
     * 开始解码
     */
    public void startDecoding() {
        //开启瞄准光和自动曝光
        if (this.aimerOn) aimerOn();
        if (this.torchOn) torchOn();
        if (this.needAE) aeMgr.beginAE();
        this.decodeStartTime = System.currentTimeMillis();
        CameraLogger.debug("DL", "startDecoding()");
        sharedObject();
        this.cameraManagerInterface.startDecoding2();
    }

    /***
     * 返回解码结果
     *
     */
    public interface DecoderLibraryCallBack {
        void receivedDecodedData(SymbologyData data);
    }
    /***
     * 解码超时之后的回调
     */
    public interface DecodeLibraryTimeoutCallBack {
        /**
         * 超时
         * 回调
         */
        public void timeoutCallBack();
    }
    /**
     * 设置结果回调处理、返回解码的处理
     * @param callback 回调
     */
    public void setCallback(DecoderLibrary.DecoderLibraryCallBack callback) {
        CameraLogger.debug("DL", "setCallback(" + callback + ")");
        sharedObject();
        this.previewFrameCallBack = callback;
    }

    /**
     * 解码过程中的超时回调
     * @param timeoutCallBack 超时回调
     */
    public void setTimeoutCallback(DecodeLibraryTimeoutCallBack timeoutCallBack) {
        CameraLogger.debug("DL", "setTimeoutCallback(" + timeoutCallBack + ")");
        sharedObject();
        this.decodeTimeoutCallBack = timeoutCallBack;
    }

    /**
     * 停止相机后台线程
     * */
    public synchronized void stopBackgroundThread() {
        CameraLogger.debug("DL", "stopBackgroundThread()");
        if (this.mBackgroundHandler != null) {
            if(this.mCameraBackgroundThread!=null) {
              this.mBackgroundHandler.post(new ThreadQuitRunnable(this, this.mCameraBackgroundThread));
            }
            this.mBackgroundHandler=null;
            this.mCameraBackgroundThread = null;
        }

    }

    /**
     * 启动相机后台线程和解码线程
     * */
    public synchronized void startBackgroundThread() {
        // The decode thread is only created together with a new camera thread.
        CameraLogger.debug("DL", "startBackgroundThread()");
        if (this.mCameraBackgroundThread != null) {
            CameraLogger.debug("DL", "Background thread already started!");
        } else {
            this.mCameraBackgroundThread = new HandlerThread("CameraBackground", Process.THREAD_PRIORITY_BACKGROUND);
            this.mCameraBackgroundThread.start();
            this.mCameraBackgroundHandler = new Handler(this.mCameraBackgroundThread.getLooper());

            CameraLogger.debug("DL", "startDecodeBackgroundThread()");
            if (this.mDecodeBackgroundThread != null) {
                CameraLogger.debug("DL", "The Decode thread already started!");
            } else {
                mDecodeBackgroundThread = new HandlerThread("DoDocodeBackground", Process.THREAD_PRIORITY_BACKGROUND);
                mDecodeBackgroundThread.start();
                mDecodeBackgroundHandler = new Handler(this.mDecodeBackgroundThread.getLooper());
            }
        }
    }

    /**
     * Calling this again while the thread exists only logs.
     */
    public synchronized void startImageThread() {
        CameraLogger.debug("DL", "startImageThread()");
        if (this.mImageBackgroundThread != null) {
            CameraLogger.debug("DL", "save Image thread already started!");
        } else {
            mImageBackgroundThread = new HandlerThread("ImageBackground", Process.THREAD_PRIORITY_BACKGROUND);
            mImageBackgroundThread.start();
            mImageBackgroundHandler = new Handler(this.mImageBackgroundThread.getLooper());
        }
    }

    /**
     * 启动解码超时线程
     */
    public synchronized void startDecodeTimeOutThread() {
        CameraLogger.debug("DL", "startDecodeTimeOutThread()");
        if(this.mDecodeTimeOutThread != null) {
            CameraLogger.debug("DL", "decode time out thread already started!");
        }else {
            mDecodeTimeOutThread = new HandlerThread("DecodeTimeOutBackground", Process.THREAD_PRIORITY_BACKGROUND);
            mDecodeTimeOutThread.start();
            this.mDecodeTimeOutHandler = new Handler(this.mDecodeTimeOutThread.getLooper());
        }
    }

    /**
     * 启动解码超时后台线程
     */
    public synchronized void startTimeoutThread() {
        if(this.mTimeOutBackgroudThread != null) {
            CameraLogger.debug("DL", "time out thread already started!");
        }else {
            this.mTimeOutBackgroudThread = new HandlerThread("timeOutThread", Process.THREAD_PRIORITY_BACKGROUND);
            mTimeOutBackgroudThread.start();
            this.mTimeOutBackgroundHandler = new Handler(this.mTimeOutBackgroudThread.getLooper());
        }
    }

    /**
     * 按枚举设置当前的预览尺寸
     */
    private Size setResolution(Resolution resolution) {
        Size size;
        switch (resolution) {
            case Resolution_1920x1080:
                size = new Size(1920, 1080);
                break;
            case Resolution_1280x720:
                size = new Size(1280, 720);
                break;
            case Resolution_1280x960:
                size = new Size(1280, 960);
                break;
            case Resolution_640x480:
                size = new Size(640, 480);
                break;
            case Resolution_352x288:
                size = new Size(352, 288);
                break;
            case Resolution_1208x800:
                size = new Size(1208, 800);
                break;
            case Resolution_1280x800:
                size = new Size(1280, 800);
                break;
            case Resolution_4160x3120:
                size = new Size(4160, 3120);
                break;
            default:
                CameraLogger.debug("DL", "Unknown value for resolution:" + resolution);
                size = new Size(0, 0);
                break;
        }
        return size;
    }

    /**
     * DecoderLibrary delegates all camera and decoding work through this interface, and
     * Camera1Controller implements it.
     */
    private interface CameraController {
        void setPreviewResolution2(Resolution resolution);
        void startDecoding2();
        void stopDecoding2();
        boolean openCamera2();
        void startCameraPreview2();
        void stopCameraPreview2(boolean synchronous);
        void releaseCamera2(boolean synchronous);
        boolean isCameraOpen();
        boolean switchCameraType(DecoderLibrary.CameraType type);
        void scheduleAutoFocus();
        boolean isDecoding();
        void setZoom(int zoomValue);
        void setExposureCompensation(int exposureValue);
        int  getMaxZoom2();
    }

    /**
     * previewLock serialises the camera's open, preview start and stop, release, focus changes and
     * the return of frame buffers, since these run on different threads. timeoutLock is the lock
     * decodeFrame shares with each DecodeKillRunnable.
     */
    public class Camera1Controller implements Camera.PreviewCallback, CameraController {
        private boolean cameraReady;
        private Camera camera;
        private int cameraId;
        private int zoom;
        private final Object previewLock;
        private final Object timeoutLock;
        /**
         * Both lists are read from the camera at open and cleared on a camera switch. setFocus2
         * picks a focus mode from supportedFocusModes.
         */
        private List supportedFlashModes;
        private List supportedFocusModes;
        Camera.AutoFocusCallback autoFocusCallback;
        /**
         * This is set when autoFocus is requested, and cleared by stopPreviewNow and
         * resetAutoFocusing.
         */
        private boolean autoFocusing;
        private boolean decoding;
        private volatile boolean previewRunning;

        private Camera1Controller() {
            this.cameraReady = true;
            this.zoom = 0;
            this.previewLock = new Object();
            this.timeoutLock = new Object();
            this.supportedFlashModes = null;
            this.autoFocusCallback = new AutoFocusListener(DecoderLibrary.this,this);
            this.autoFocusing = false;
            this.decoding = false;
            this.previewRunning = false;
        }

        /**
         * 自动聚焦、计时器
         */
        @Override
        public void scheduleAutoFocus() {
            autoFocusHandler.postDelayed(new AutoFocusRunnable(Camera1Controller.this), circleAutoFocusTime);
        }

        @Override
        public void releaseCamera2(boolean synchronous) {
            CameraLogger.debug("DL.Camera1", "releaseCamera(synchronous " + synchronous + ")");
             if (this.camera == null) {
                 CameraLogger.debug("DL.Camera1", "releaseCamera(): camera already closed");
                 DecoderLibrary.this.mConditionVariable.open();
             } else if (!DecoderLibrary.this.mConditionVariable.block(1L)) {
                 CameraLogger.debug("DL.Camera1", "releaseCamera(): releaseCamera() already pending");
             } else {
                 DecoderLibrary.this.mConditionVariable.close();
                 if (synchronous) {
                     this.releaseCameraNow();
                 } else {
                     DecoderLibrary.this.cameraBackgroundHandler(new ReleaseCameraRunnable(Camera1Controller.this));
                 }
             }
        }
        /**
         * The preview is stopped first so no callback arrives during release. If release throws,
         * the condition stays closed, and the next openCamera2 waits the full timeOutWaitingClose
         * before it goes on.
         */
        public void releaseCameraNow(){
            CameraLogger.debug("DL.Camera1", "releaseCameraSynchronous()");
             try {
                 this.stopPreviewNow();
                 synchronized(this.previewLock) {
                     if (this.camera == null) {
                         CameraLogger.debug("DL.Camera1", "releaseCamera(): camera already closed");
                         DecoderLibrary.this.mConditionVariable.open();
                     } else {
                         DecoderLibrary.this.mConditionVariable.close();
                         CameraLogger.debug("DL.Camera1", "mCamera.setPreviewCallbackWithBuffer(null)");
                         this.camera.setPreviewCallbackWithBuffer(null);   //让预览不回调
                         CameraLogger.debug("DL.Camera1", "mCamera.release()");
                         this.camera.release();
                         this.camera = null;
                         DecoderLibrary.this.mConditionVariable.open();
                     }
                 }
             } catch (Exception e) {
                 CameraLogger.debug("DL.Camera1", "Error in releaseCameraSynchronous(): " + e);
             }
       }


        @Override
        public boolean isDecoding() {
            return this.decoding;
        }

        /**
         * Matches by camera id, not by facing: Camera0 needs id 0 (the CAMERA_FACING_BACK
         * constant), Camera1 needs id 1 (CAMERA_FACING_FRONT) and Camera2 needs id 2. On a device
         * with two cameras, Camera2 is reported unavailable.
         */
        public boolean isCameraTypeAvailable(DecoderLibrary.CameraType cameraType) {
            int numCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

            for (int i = 0; i < numCameras; ++i) {
                Camera.getCameraInfo(i, cameraInfo);
                boolean isCamera1 = i == Camera.CameraInfo.CAMERA_FACING_BACK;
                boolean isCamera2 = i == Camera.CameraInfo.CAMERA_FACING_FRONT;
                if (isCamera1 && cameraType == DecoderLibrary.CameraType.Camera0
                        || isCamera2 && cameraType == DecoderLibrary.CameraType.Camera1
                        || cameraType == DecoderLibrary.CameraType.Camera2 && i == 2) {
                    return true;
                }
            }
            return false;
        }
        /**
         * 切换不同的摄像头
         * @param cameraType 枚举类型的摄像头，返回switch执行结果
         * @return true or false
         */
        @Override
        public boolean switchCameraType(DecoderLibrary.CameraType cameraType) {
            boolean valid = false;
            if (isCameraTypeAvailable(cameraType)) {
                if (mCameraType == cameraType) {
                    mCameraType = cameraType;
                    valid = true;
                } else {
                    // This is read before stopping, because stopCameraPreview2 clears both flags.
                    boolean cameraWasOpen = DecoderLibrary.this.cameraPreviewOn || DecoderLibrary.this.mPreviewStarted;
                    boolean wasOpen = this.camera != null;
                    if (wasOpen) {
                        stopCameraPreview2(true);
                        releaseCamera2(true);
                    }

                    DecoderLibrary.this.mCameraType = cameraType;
                    this.supportedFocusModes = null;
                    supportedFlashModes = null;
                    if (wasOpen) {
                        if (!openCamera2()) {
                            return valid;
                        }

                        if (cameraWasOpen) {
                            startCameraPreview2();
                        }
                    }

                    valid = true;
                }
            }
            return valid;
        }


        /***
         * stop camera preview
         * @param synchronous (true -> on current thread; false -> on background)
         */
        @Override
        public void stopCameraPreview2(boolean synchronous) {
            CameraLogger.debug("DL.Camera1", "stopCameraPreview(synchronous " + synchronous + ")");
            DecoderLibrary.this.cameraPreviewOn = false;
            if (camera != null && DecoderLibrary.this.mPreviewStarted) {
                DecoderLibrary.this.aeMgr.setFlashOn(false);
                DecoderLibrary.this.aeMgr.setAimerOn(false);
                DecoderLibrary.this.mPreviewStarted = false;
                camera.cancelAutoFocus();
                CameraLogger.debug("DL.Camera1", "cancelled auto focus");

                try {
                    if (synchronous) {
                        this.stopPreviewNow();
                    } else {
                        DecoderLibrary.this.cameraBackgroundHandler(new StopPreviewRunnable(Camera1Controller.this));
                    }
                } catch (Exception e) {
                    CameraLogger.debug("DL.Camera1", "Error in stopCameraPreview(): " + e);
                }

                releaseCamera2(synchronous);
            } else {
                CameraLogger.debug("DL.Camera1", "stopCameraPreview(): Preview is already stopped");
            }
        }

        /**
         * Removing the callback before stopPreview keeps any frame from arriving during the stop.
         * With no camera it only logs, and exceptions are logged rather than thrown.
         */
        public void stopPreviewNow() {
            CameraLogger.debug("DL.Camera1", "stopCameraPreviewSynchronous()");
            try {
                synchronized(this.previewLock) {
                    if (this.camera == null) {
                        CameraLogger.debug("DL.Camera1", "stopCameraPreviewSynchronous(): mCamera is null!");
                    } else {

                        CameraLogger.debug("DL.Camera1", "mCamera.setPreviewCallbackWithBuffer(null)");
                        this.camera.setPreviewCallbackWithBuffer(null);
                        CameraLogger.debug("DL.Camera1", "mCamera.stopPreview()");
                        this.camera.stopPreview();
                        this.autoFocusing = false;
                        this.previewRunning = false;
                    }
                }
            } catch (Exception e) {
                CameraLogger.error("DL.Camera1", "Error in stopCameraPreviewSynchronous():", e);
            }
        }
        /***
         * start camera preview
         *
         */
        @Override
        public void startCameraPreview2() {
            CameraLogger.debug("DL.Camera1", "startCameraPreview()");
            DecoderLibrary.this.cameraPreviewOn = true;
            this.previewRunning = false;
            if (DecoderLibrary.this.mPreviewStarted) {
                CameraLogger.debug("DL.Camera1", "startCameraPreview() preview already started");
            } else {
                try {
                    if (this.openCamera2()) {
                        synchronized(this.previewLock) {
                            int displayOrientation = this.getDisplayOrientation();
                            CameraLogger.debug("DL.Camera1", "mCamera.setDisplayOrientation(" + displayOrientation + ")");
                            this.camera.setDisplayOrientation(displayOrientation);
                            CameraLogger.debug("DL.Camera1", "mCamera.startPreview()");
                            this.camera.startPreview();
                            DecoderLibrary.this.mPreviewStarted = true;
                            this.setFocus2(DecoderLibrary.this.mFocusMode);
                        }
                    }
                } catch (Exception e) {
                    CameraLogger.debug("DL.Camera1", "Exception: " + e);
                }
            }
        }

        /**
         * Returns null when there is no camera or the parameters cannot be read, since the
         * exception is swallowed.
         */
        private String getFocusModeName() {
            String focusMode = null;

            try {
                focusMode = this.camera.getParameters().getFocusMode();
            } catch (Exception e) {
                ;
            }

            return focusMode;
        }

        /**
         * autoFocus is called only in "auto" mode with the preview started. For the continuous
         * modes that setFocus2 prefers, no autoFocus call is made.
         */
        public void startAutoFocus2() {
            CameraLogger.debug("DL.Camera1", "startAutoFocus() mCamera=" + this.camera + " mFocusMode=" + DecoderLibrary.this.mFocusMode + " mPreviewStarted=" + DecoderLibrary.this.mPreviewStarted);
            if (this.camera != null && "auto".equals(this.getFocusModeName()) && DecoderLibrary.this.mPreviewStarted) {
                try {
                    CameraLogger.debug("DL.Camera1", "mCamera.autoFocus(autoFocusCallBack)");
                    this.camera.autoFocus(this.autoFocusCallback);
                    this.autoFocusing = true;
                } catch (Exception e) {
                    CameraLogger.debug("DL.Camera1", "mCamera.autoFocus(autoFocusCallback): " + e);
                }
            } else {
                CameraLogger.debug("DL.Camera1", "Skipping mCamera.autoFocus(autoFocusCallback)");
            }
        }
        /**
         * 设置变焦
         * @param zoomValue 变焦的大小
         */
        @Override
        public void setZoom(int zoomValue) {
            CameraLogger.debug("DL.Camera1", "setZoomValue(" + zoomValue + ")");
            if (this.camera != null) {
                try {
                    Camera.Parameters p = this.camera.getParameters();
                    if (p.isZoomSupported()) {
                        p.setZoom(zoomValue);
                    }

                    this.camera.setParameters(p);
                } catch (RuntimeException e) {
                    CameraLogger.debug("DL.Camera1", "Could not set zoom value to " + zoomValue + ":" + e);
                }
            }
        }
        /***
         * 设置曝光补偿
         * @param exposureValue 数值
         */
        @Override
        public void setExposureCompensation(int exposureValue) {
            CameraLogger.debug("DL.Camera1", "setZoomValue(" + exposureValue + ")");
            if (this.camera != null) {
                try {
                    Camera.Parameters p = this.camera.getParameters();
                    p.setExposureCompensation(exposureValue);
                    this.camera.setParameters(p);
                } catch (RuntimeException e) {
                    CameraLogger.debug("DL.Camera1", "Could not set zoom value to " + exposureValue + ":" + e);
                }
            }
        }

        /**
         * 返回最大的变焦距离
         */
        @Override
        public  int  getMaxZoom2(){
            CameraLogger.debug("DL.Camera1", "getMaxZoom()");
            int maxZoom =0;
            if(this.camera != null) {
                try{
                    Camera.Parameters p = this.camera.getParameters();
                    maxZoom = p.getMaxZoom();
                }catch (RuntimeException e) {
                    CameraLogger.debug("DL.Camera1", "Could not get max zoom value to " + maxZoom + ":" + e);
                }
            }
            return maxZoom;
        }
        /**
         * 开始解码
         */
        @Override
        public void startDecoding2() {
            this.decoding = true;
        }
        /**
         * 停止解码
         */
        @Override
        public void stopDecoding2() {
            this.decoding = false;
            // Cancels this session's pending timeout, so the next session arms a fresh one.
            DecoderLibrary.this.mDecodeTimeOutHandler.removeCallbacksAndMessages(null);
            DecoderLibrary.this.mConditionVariable2.open();
            //关闭瞄准器和补光灯
            if (aimerOn) DecoderLibrary.this.aimerOff();
            if(torchOn) DecoderLibrary.this.torchOff();
            if(needAE) DecoderLibrary.this.aeMgr.endAE();
        }

        /**
         * Returns false on any failure, including a null camera. The mode is applied before
         * startAutoFocus2 so that an "auto" mode triggers a focus pass.
         */
        private boolean applyFocusMode(String mode) {
            try {
                synchronized (this.previewLock) {
                    Camera.Parameters parameters = this.camera.getParameters();
                    parameters.setFocusMode(mode);
                    this.camera.setParameters(parameters);
                    this.startAutoFocus2();
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * 对焦模式，继续对焦
         */
        public boolean setFocus2(DecoderLibrary.Focus focusMode) {
            boolean success = false;
            CameraLogger.debug("DL.Camera1", "setFocus(" + focusMode + ")");
            if (DecoderLibrary.this.cameraManagerInterface.openCamera2()) {
                try {
                    switch (focusMode) {
                        case Focus_Normal:
                            if (this.supportedFocusModes.contains("continuous-picture")) {
                                CameraLogger.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_CONTINUOUS_PICTURE)");
                                if (this.applyFocusMode("continuous-picture")) {
                                    DecoderLibrary.this.mFocusMode = focusMode;
                                    success = true;
                                    break;
                                }
                            }

                            if (this.supportedFocusModes.contains("continuous-video")) {
                                CameraLogger.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_CONTINUOUS_VIDEO)");
                                if (this.applyFocusMode("continuous-video")) {
                                    DecoderLibrary.this.mFocusMode = focusMode;
                                    success = true;
                                    break;
                                }
                            }
                            CameraLogger.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_AUTO)");
                            if (this.supportedFocusModes.contains("auto")) {
                                CameraLogger.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_AUTO)");
                                if (this.applyFocusMode("auto")) {
                                    DecoderLibrary.this.mFocusMode = focusMode;
                                    success = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    CameraLogger.debug("DL.Camera1", "setFocus(" + e + ")");
                }
            }
            return success;

        }
        /***
         *获取相机预览方向
         */
        public int getDisplayOrientation() {
            int rotation = ((WindowManager) DecoderLibrary.this.cxt.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
            }

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(this.cameraId, info);
            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;
            } else {
                result = (info.orientation - degrees + 360) % 360;
            }

            return result;
        }
        /**
         * 初始化摄像头
         *
         */
        @Override
        public synchronized boolean openCamera2() {
            boolean valid = true;

            if (!DecoderLibrary.this.mConditionVariable.block(DecoderLibrary.this.timeOutWaitingClose)) {
                CameraLogger.debug("DL.Camera1", "openCamera():Timeout waiting camera to close!");
            }

            if (this.camera == null) {
                if (Thread.currentThread() == mCameraBackgroundThread) {
                    CameraLogger.debug("DL.Camera1", "openCamera() called on background thread!");
                    return openCameraSynchronous2();
                } else {
                    try {
                        final boolean[] result = new boolean[1];
                        CountDownLatch countDownLatch = new CountDownLatch(1);
                        DecoderLibrary.this.cameraBackgroundHandler(new OpenCameraRunnable(Camera1Controller.this, result, countDownLatch));
                        CameraLogger.debug("DL.Camera1", "Waiting for camera to open...");
                        // The result counts only if the camera thread finished within
                        // timeOutWaitingOpen (1500 ms). On timeout result[0] is still false and this
                        // returns false, though the posted open may still complete later.
                        countDownLatch.await(DecoderLibrary.this.timeOutWaitingOpen, TimeUnit.MILLISECONDS);
                        CameraLogger.debug("DL.Camera1", "b[0]: " + result[0] + " this.mCamera:" + this.camera);
                        return result[0] && this.camera != null;
                    } catch (InterruptedException e) {
                        CameraLogger.debug("DL.Camera1", "Timeout waiting for camera to open");
                        return false;
                    }
                }
            } else {
                return valid;
            }

        }


        /**
         * Must run under previewLock on the camera thread (see openCamera2). Opens the first id
         * matching mCameraType and registers this object as the buffered preview callback. It then
         * targets the offscreen SurfaceTexture, applies the stored mResolution and hands the camera
         * one buffer sized for that frame.
         */
        private boolean openCameraSynchronous2() {
            boolean success = false;
            CameraLogger.debug("DL.Camera1", "openCameraSynchronous()");
            synchronized(this.previewLock) {
                int numCameras = Camera.getNumberOfCameras();
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

                for(int i = 0; i < numCameras; ++i) {
                    Camera.getCameraInfo(i, cameraInfo);
                    CameraLogger.debug("DL.Camera1", "cameraInfo.facing == " + cameraInfo.facing + "  this.mCameraType == " + DecoderLibrary.this.mCameraType);
                    boolean isCamera1 = i == Camera.CameraInfo.CAMERA_FACING_BACK;
                    boolean isCamera2 = i == Camera.CameraInfo.CAMERA_FACING_FRONT;
                    // Uses the same id-based match as isCameraTypeAvailable. The first matching id
                    // is opened, and the loop ends there.
                    if (isCamera1 && DecoderLibrary.this.mCameraType == DecoderLibrary.CameraType.Camera0 || isCamera2 && DecoderLibrary.this.mCameraType == DecoderLibrary.CameraType.Camera1 || DecoderLibrary.this.mCameraType == DecoderLibrary.CameraType.Camera2 && i == 2) {
                        CameraLogger.debug("DL.Camera1", "mCamera = Camera.open(" + i + ")");
                        try {
                            this.camera = Camera.open(i);
                            if (this.camera != null) {
                                this.cameraId = i;
                                Camera.Parameters parameters = this.camera.getParameters();
                                this.supportedFlashModes = parameters.getSupportedFlashModes();
                                this.supportedFocusModes = parameters.getSupportedFocusModes();
                                CameraLogger.debug("DL.Camera1", "mCamera.setPreviewCallbackWithBuffer(this)");

                                this.camera.setPreviewCallbackWithBuffer(this);
                                this.camera.setPreviewTexture(surfaceTexture);
                                // This must come before the buffer is allocated, because it sets
                                // the shared Size values that size the buffer.
                                this.setPreviewResolution2(mResolution);
                                this.camera.addCallbackBuffer(previewBuf = new byte[Size.width * Size.height * 3 / 2]);
                                break;
                            }

                            // A null from Camera.open ends the method with false.
                            CameraLogger.debug("DL.Camera1", "Could not open camera!");
                            return success;
                        } catch (Exception e) {
                            // If a setup step throws after the camera is assigned, the camera
                            // stays set and the method still reports success. If Camera.open
                            // itself throws, the camera stays null and the result is false.
                            CameraLogger.debug("DL.Camera1", "Camera.open(): " + e);
                            break;
                        }
                    }
                }

                if (this.camera != null) {
                    success = true;
                }

                return success;
            }
        }
        /***
         * 设置解码分辨率
         */
        @Override
        public void setPreviewResolution2(Resolution resolution){
            CameraLogger.debug("DL.Camera1", "setDecoderResolution(" + resolution + ")");
            mResolution = resolution;
            if (this.camera != null) {
                try {
                    DecoderLibrary.this.setResolution(resolution); //设置分辨率
                    CameraSizeHelper.configure(this.camera, Size.width, Size.height);
                    Camera.Parameters p = this.camera.getParameters();
                    CameraLogger.debug("DL.Camera1", "p.setPreviewSize(" + Size.width + ", " + Size.height + ")");
                    p.setPreviewSize(Size.width, Size.height);
                    this.camera.setParameters(p);

                    try {
                        p.setPictureSize(Size.width, Size.height);
                        this.camera.setParameters(p);
                    } catch (Exception e) {
                        CameraLogger.debug("DL.Camera1", "Could not set picture size to match preview size: " + e);
                    }
                } catch (Exception e) {
                    CameraLogger.debug("DL.Camera1", "setDecoderResolution(" + resolution + "):" + e);
                }
            }
        }

        public void resetAutoFocusing() {
            this.autoFocusing = false;
        }

        /**
         * The camera is given a single callback buffer, so handing data back is what lets the next
         * frame be delivered. Without it, callbacks stop after one frame. A frame posted for
         * decoding is handed back by DecodeFrameRunnable once decoded, so no new frame overwrites
         * it mid-decode. Any other frame, including one from a camera other than the current one,
         * is handed back here at once.
         */
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

            if (this.camera == camera) {
                CameraLogger.verbose("DL.Camera1", "onPreviewFrame.onPreviewFrame: startDecoding-" + this.decoding);
                if (this.decoding) {
                    try {
                       // Returns when the frame was posted, because DecodeFrameRunnable hands the
                       // buffer back. If the post fails, for example once the decode looper has
                       // quit, the buffer is handed back below.
                       if (this.decodeAsync(data)) return;
                    } catch (Exception e) {
                        CameraLogger.verbose("DL.Camera1", "onPreviewFrame.startDecode():" + e);
                    }
                }
            }
            // 将缓存重新加入预览回调队列
            camera.addCallbackBuffer(data);
        }

        @Override
        public boolean isCameraOpen() {
            return this.camera != null;
        }

        /**
         * Runs on the decode thread for each posted frame. While mConditionVariable2 is open no
         * session timeout is armed. The first frame of a decode session closes it and schedules
         * DecodeTimeOutRunnable after decodeTimeOut ms. Later frames of that session skip this
         * until a result, stopDecoding or the timeout reopens it.
         */
        public void decodeFrame(byte[] imgData, int width, int height) {
            if (DecoderLibrary.this.mConditionVariable2.block(1L)) {
                DecoderLibrary.this.mConditionVariable2.close();
                DecoderLibrary.this.mDecodeTimeOutHandler.postDelayed(new DecodeTimeOutRunnable(Camera1Controller.this), DecoderLibrary.this.decodeTimeOut);
            }
            // 解码耗时过长时杀掉解码引擎
            DecodeKillRunnable decodeKillRunnable = new DecodeKillRunnable(timeoutLock);
            if (DecoderLibrary.this.mTimeOutBackgroundHandler != null) {
                // The watchdog is posted before the AE step, so AE time also counts toward the
                // timeOutForkill window. The notify on timeoutLock after DecodeEngine.startDecode
                // ends its wait early, and marks it done so it skips the wait if it starts later.
                DecoderLibrary.this.mTimeOutBackgroundHandler.post(decodeKillRunnable);
            }

            // AE runs before the threshold check, so this frame's own measurement decides whether
            // it is decoded.
            if (DecoderLibrary.this.needAE) {
                long aeTime = System.currentTimeMillis();
                AEData aeData = DecoderLibrary.this.aeMgr.caculateFrameAE(imgData, width, height);
                CameraLogger.debug("DL.doDecode", "caculateFrameAE takes " + (System.currentTimeMillis() - aeTime) + "ms");
                CameraLogger.debug("DL.doDecode", "illumAvg:" + aeData.getIllumAvg());
                DecoderLibrary.this.currentIllAvg = aeData.getIllumAvg();
            }

            long startTime = System.currentTimeMillis();
            SymbologyData symbologyData = null;
            if (DecoderLibrary.this.currentIllAvg >= DecoderLibrary.this.defaultIllAvg) {
                CameraLogger.debug("DL.doDecode", "currentIllAvg >= defaultIllAvg:" + DecoderLibrary.this.currentIllAvg + ">=" + DecoderLibrary.this.defaultIllAvg);
                symbologyData = DecodeEngine.startDecode(imgData, width, height);
            }

            long decodeTime = System.currentTimeMillis() - startTime;
            CameraLogger.verbose("DL.doDecode", "It takes " + decodeTime + " ms to decode!");
            // Marks this frame's DecodeKillRunnable done and wakes it if waiting on this lock, so
            // it sees less than timeOutForkill elapsed and does not kill the engine.
            synchronized (timeoutLock) {
                decodeKillRunnable.done = true;
                timeoutLock.notify();
            }
            // The two preview save modes save every decoded frame before the result is known. The
            // two success save modes save only below, when a result is found.
            switch (DecoderLibrary.this.saveMode) {
                case SAVEPREVIEWALLBMP:
                case SAVEPREVIEWLASTBMP:
                    DeviceLicenseUtils.saveFrame(cxt, imgData, width, height, DecoderLibrary.this.saveMode);
                    break;
            }
            // A result with empty data counts as a failure, and decoding goes on.
            if (symbologyData != null && !TextUtils.isEmpty(symbologyData.getData())) {
                long allTime = System.currentTimeMillis() - decodeStartTime;
                DecoderLibrary.this.mDecodeTimeOutHandler.removeCallbacksAndMessages(null);
                DecoderLibrary.this.mConditionVariable2.open();
                if (DecoderLibrary.this.torchOn) {
                    DecoderLibrary.this.torchOff();
                }

                if (DecoderLibrary.this.aimerOn) {
                    DecoderLibrary.this.aimerOff();
                }
                switch (DecoderLibrary.this.saveMode) {
                    case SAVEDECODESUCCESSALLBMP:
                    case SAVEDECODESUCCESSLASTBMP:
                        DeviceLicenseUtils.saveFrame(cxt, imgData, width, height, DecoderLibrary.this.saveMode);
                        break;
                }

                CameraLogger.verbose("DL.doDecode", "Decoding is success:" + symbologyData.getData());

                symbologyData.setDecodeTime(decodeTime);
                symbologyData.setAllTime(allTime);
                // Decoding is stopped before the callback, so a callback that calls startDecoding
                // begins a fresh session with its own timeout.
                DecoderLibrary.this.stopDecoding();  //此处解码动作已经结束 设置为false
                DecoderLibrary.this.previewFrameCallBack.receivedDecodedData(symbologyData);
                DecoderLibrary.this.mDecodeBackgroundHandler.removeCallbacksAndMessages(null);
            } else {
                CameraLogger.verbose("DL.doDecode", "Decoding is failure:" + symbologyData);
            }
            // 清理剩余的解码和超时任务
            DecoderLibrary.this.mDecodeBackgroundHandler.removeCallbacksAndMessages(null);
            if (DecoderLibrary.this.mTimeOutBackgroundHandler != null) {
                DecoderLibrary.this.mTimeOutBackgroundHandler.removeCallbacksAndMessages(null);
            }

        }

        /**
         * The frame size is taken from Size when the frame is posted, so it follows the last
         * resolution applied. Returns whether the frame was posted.
         */
        public boolean decodeAsync(byte[] data) {
            //如果当前处于解码状态
            if (this.decoding) {
                // Returns Handler.post's result, which is false once the decode looper is
                // quitting.
                return DecoderLibrary.this.mDecodeBackgroundHandler.post(new DecodeFrameRunnable(Camera1Controller.this, data, Size.width, Size.height));
            }
            return false;
        }

        /**
         * Holds the camera's own buffer, not a copy, which is why it is handed back only after
         * decodeFrame returns.
         */
        public class DecodeFrameRunnable implements Runnable {  //解码帧的数据
            private Camera1Controller cameraInterface;
            private byte[] data;
            private int width;
            private int height;

            DecodeFrameRunnable(Camera1Controller controller, byte[] data, int width, int height) {
                this.cameraInterface = controller;
                this.data = data;
                this.width = width;
                this.height = height;
            }

            @Override
            public void run() {
                try {
                    Camera1Controller.this.decodeFrame(this.data, this.width, this.height);
                } finally {
                    // The frame is decoded, so its buffer goes back to the open camera for the
                    // next frame.
                    synchronized (previewLock) {
                        // If the camera was released meanwhile, the buffer is dropped, and the
                        // next open allocates a new one.
                        if (camera != null) camera.addCallbackBuffer(this.data);
                    }
                }
            }
        }

        /**
         * Shares the result array and latch with the openCamera2 caller. countDown runs after the
         * result is written, so a caller released by the latch sees the value.
         */
        public class OpenCameraRunnable implements Runnable {
            private Camera1Controller cameraInterface;
            private boolean[] result;
            private CountDownLatch countDownLatch;

            OpenCameraRunnable(Camera1Controller controller, boolean[] result, CountDownLatch latch) {
                this.cameraInterface = controller;
                this.result = result;
                this.countDownLatch = latch;
            }

            @Override
            public void run() {
                CameraLogger.debug("DL.Camera1", "into run() method to open  Camera");
                long start = System.currentTimeMillis();
                this.result[0] = Camera1Controller.this.openCameraSynchronous2();
                CameraLogger.debug("DL", "open camera cost " + (System.currentTimeMillis() - start) + " ms");
                CameraLogger.debug("DL", "this.b[0]: " + this.result[0] + " Camera1.this.mcamera:" + Camera1Controller.this.camera);
                openCameraTime = System.currentTimeMillis() - start;
                this.countDownLatch.countDown();
            }
        }
        /**
         * Watchdog run on the timeout thread. Unless its frame is already done, it waits on the
         * lock shared with decodeFrame and kills the decode engine if no notify arrives within
         * timeOutForkill ms.
         */
        public class DecodeKillRunnable implements Runnable {

            private Object lock;
            private boolean done;

            public DecodeKillRunnable(Object lock) {
                this.lock = lock;
            }

            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                try {
                    synchronized (lock) {
                        // The done check under the lock skips the wait when decodeFrame finished
                        // before this started. With a 300 ms window, an engine call of 120 ms
                        // notifies early and nothing is killed. A call of 400 ms lets the wait run
                        // out at 300, so the elapsed time reaches the window and the engine is
                        // killed.
                        if (!done) lock.wait(timeOutForkill);
                    }
                } catch (InterruptedException e) {
                }

                long timeout = System.currentTimeMillis() - startTime;
                CameraLogger.debug("Timeout", "time:" + timeout);
                if (timeout >= timeOutForkill) {
                    CameraLogger.debug("kill", "DecodeEngine.kill() and It takes " + timeout);
                    DecodeEngine.kill();
                }
                // Drops any watchdogs still queued behind this one.
                if (DecoderLibrary.this.mTimeOutBackgroundHandler != null) {
                    DecoderLibrary.this.mTimeOutBackgroundHandler.removeCallbacksAndMessages(null);
                }
            }
        }
    }

    /**
     * Runs on the decode-timeout thread decodeTimeOut ms after a session's first frame. Single
     * mode ends decoding. Multi mode keeps decoding but blinks the aimer and torch off and on.
     * Both modes give a vibration of 50 ms after a 20 ms delay, with no repeat.
     */
    public class DecodeTimeOutRunnable implements Runnable {
        Camera1Controller cameraInterface;

        public DecodeTimeOutRunnable(Camera1Controller camera1Controller) {
            this.cameraInterface = camera1Controller;
        }

        @Override
        public void run() {
            CameraLogger.debug("DL", "DecodeTimeOutRunnable.run()");
            if (cameraInterface.decoding) {
                if (singleScan) {
                    stopDecoding();
                    if(needAE) aeMgr.endAE();
                }

                if (aimerOn) {
                    CameraLogger.debug("DL", "DecodeTimeOutRunnable.run().aimerOff");
                    aimerOff();
                }

                if (torchOn) {
                    CameraLogger.debug("DL", "DecodeTimeOutRunnable.run().torchOff");
                    torchOff();
                }

                mVibrator.vibrate(new long[]{20, 50}, -1);
                if (aimerOn && multiScan) {
                    aimerOn();
                }

                if (torchOn && multiScan) {
                    torchOn();
                }

                if (DecoderLibrary.this.decodeTimeoutCallBack != null) {
                    DecoderLibrary.this.decodeTimeoutCallBack.timeoutCallBack();
                }
            }

            // This runs whether or not decoding was on. In a multi-scan session that goes on, the
            // next frame arms another timeout: with 2000 ms, the session times out every 2000 ms
            // until a result or a stop.
            DecoderLibrary.this.mConditionVariable2.open();
        }
    }
}
