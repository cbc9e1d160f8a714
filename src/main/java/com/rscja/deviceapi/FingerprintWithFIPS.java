/*
 * Drives a fingerprint module through DeviceAPI native calls, as a singleton that is init()'d
 * before use and free()'d after. Each short synchronous call stamps a fresh 0–255 sequence number
 * from getCount and decodes a reply laid out as a 4-byte status, usually a 4-byte length, then
 * payload. Grab, enroll, live capture, 1:N identification and template verify each run on a worker
 * thread that loops on responseContinue and posts status text, progress and a final result through
 * one Handler to the matching callback. The static runing flag and the isStop field let only one
 * worker run at a time, and the stop methods clear runing so the loop cancels. Deprecated helpers
 * pad data to 8-byte blocks and pass it to native encryption, using either a caller key or one
 * read by a shell command.
 */
package com.rscja.deviceapi;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * 指纹识别模块api
 *
 */
public class FingerprintWithFIPS extends Device {
    private static final String TAG = "FingerprintWithFIPS";
    /**
     * Gates the extra Log.i tracing; it starts false and nothing in this class sets it.
     */
    private static boolean isDebug = false;
    /** 单例模式对象 */
    private static FingerprintWithFIPS single = null;
    /**
     * Static, so it is shared across instances. It is true from a start call until the worker
     * thread finishes, and any stop method clears it to ask the running loop to cancel.
     */
    private static boolean runing = false;
    private Context mContext = null;
    /**
     * Last sequence number handed out by getCount. init and free reset it to 0, so the first
     * command after either carries 1.
     */
    private char mCount = 0;
    /** 请放手指到指纹识别模块上 */
    private int Put_finger = 12; // request
    /** 请从指纹识别模块上拿走手指 */
    private int Remove_finger = 15; // request
    /** 动态登记进度 */
    private int PT_guimsg_enroll_progress = 46;

    /**
     * False while a worker's run() executes. Start methods require it to be true as well as runing
     * to be false, so a new worker cannot begin until the previous one has posted its completion,
     * even after a stop cleared runing.
     */
    private boolean isStop = true;
    private GRABCallBack grabCallBack = null;
    private PtCaptureCallBack ptCaptureCallBack = null;
    private EnrollCallBack enrollCallBack = null;
    private IdentificationCallBack identificationCallBack = null;
    private TemplateVerifyCallBack templateVerifyCallBack = null;
    /**
     * Operation codes used as Message.what; each code selects both the callback isCallBackNULL
     * checks and the branch handleMessage takes.
     */
    private int iGRAB = 1;
    private int iENROLLL = 2;
    private int iPTCAPTURE = 3;
    private int iIDENTIFICATION = 4;
    private int iTEMPLATEVERIFY = 5;

    /**
     * Result codes carried in arg2 of completion messages. Failure, cancel and no match are
     * negative, while non-negative arg2 values from enroll and identification are a fingerprint id
     * or index.
     */
    private int RESULT_STATUS_SUCCESS = 0;
    private int RESULT_STATUS_CANCEL = -2;
    private int RESULT_STATUS_FAILURE = -1;
    private int RESULT_STATUS_NO_MATCH = -3;

    /** 数据格式 */
    public enum DataFormat {
        /**
         * ptConvertTemplateEx maps each constant to a target byte: ANSI 0x10, ISO_FMR 0x11,
         * ISO_FMC_NORMAL 0x12, ISO_FMC_COMPACT 0x13.
         */
        ANSI,
        ISO_FMR,
        ISO_FMC_NORMAL,
        ISO_FMC_COMPACT
    }

    protected DeviceConfiguration config;

    /**
     * Protected, so callers go through getInstance. It reads the fingerprint device name and UART
     * from DeviceConfiguration, which can throw ConfigurationException.
     */
    protected FingerprintWithFIPS() throws ConfigurationException {
        config = DeviceConfiguration.builderFingerprintConfiguration();
    }

    /**
     * 获取FingerprintWithFIPS实例对象
     *
     * @return FingerprintWithFIPS对象
     * @throws ConfigurationException 设备配置出错异常
     */
    public static synchronized FingerprintWithFIPS getInstance() throws ConfigurationException {
        if (single == null) {
            synchronized (FingerprintWithFIPS.class) {
                if (single == null) {
                    // Constructing the object also creates the handler field, and Handler() binds
                    // to the Looper of the constructing thread. The first getInstance call
                    // therefore needs a thread with a Looper, and every callback later runs on
                    // that thread.
                    single = new FingerprintWithFIPS();
                }
            }
        }
        return single;
    }

    /**
     * Every native call goes through this accessor, so a subclass can override it to supply
     * another DeviceAPI.
     */
    protected DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }

    /**
     * 初始化指纹模块，并保存mContext供加解密使用
     * 
     * @param mContext
     * @return
     */
    public synchronized boolean init(Context mContext) {
        boolean result = false;
        int iResult = -1;
        // Any return of 0 or more counts as success; only negative values are failures.
        iResult = this.getDeviceAPI().PTInit(config.getDeviceName(), config.getUart());
        mCount = 0;
        // Stored for the type-1 encryption path, which passes it to fips_encryption_decryption_EX;
        // the no-argument init leaves any earlier context in place.
        this.mContext = mContext;
        if (iResult > -1) {
            result = true;
            Log.i(TAG, "init() succ");
            // Power is marked on only after PTInit succeeds.
            setPowerOn(true);
        } else {
            Log.e(TAG, "init() err:" + iResult);
        }
        return result;
    }

    /**
     * Same as init(Context) but leaves mContext untouched, so the key-from-getP encryption
     * overloads pass whatever context was stored before, or null if none was.
     */
    public synchronized boolean init() {
        boolean result = false;
        int iResult = -1;
        iResult = this.getDeviceAPI().PTInit(config.getDeviceName(), config.getUart());
        mCount = 0;
        if (iResult > -1) {
            result = true;
            Log.i(TAG, "init() succ");
            setPowerOn(true);
        } else {
            Log.e(TAG, "init() err:" + iResult);
        }
        return result;
    }

    public synchronized boolean free() {
        boolean result = false;
        int iResult = -1;
        // Unlike init, only an exact 0 counts as success, and power is marked off only in that
        // case.
        iResult = this.getDeviceAPI().PTExit(config.getDeviceName());
        mCount = 0;
        if (iResult == 0) {
            result = true;
            Log.i(TAG, "free() succ");
            setPowerOn(false);
        } else {
            result = false;
            Log.e(TAG, "free() err:" + iResult);
        }
        return result;
    }

    /**
     * Sends only the enroll request and returns its raw status; the outcome arrives through later
     * responseContinue calls, as ThreadEnroll does.
     */
    public synchronized int enroll() {
        return this.getDeviceAPI().PTEnroll(getCount());
    }

    /**
     * Starts a 1:N search; the result comes from later responseContinue replies, as in
     * ThreadIdentification.
     */
    public synchronized int verifyALL() {
        return this.getDeviceAPI().PTVerifyALL(getCount());
    }

    /**
     * data is the template and len its char count; the match result comes from later
     * responseContinue replies, as in ThreadTemplateVerify.
     */
    public synchronized int Verify(char[] data, int len) {
        Log.i(TAG, "Verify(char[] data, int len)");
        return this.getDeviceAPI().PTVerify(getCount(), data, len);
    }

    /**
     * Returns the native status as is; nothing here interprets it.
     */
    public synchronized int deleteAllFingers() {
        return this.getDeviceAPI().PTDeleteAllFingers(getCount());
    }

    /**
     * 获取指纹数量
     * 
     * @return
     */
    public synchronized int getFingersCount() {
        // Reply layout: bytes 0–3 status, bytes 8–11 the stored finger count; bytes 4–7 are
        // skipped. Any non-zero status gives -1.
        byte[] result = this.getDeviceAPI().PTListAllFingers(getCount());
        byte[] status = Arrays.copyOfRange(result, 0, 4);
        int sta = StringUtility.bytesToInt(status);
        if (sta == 0) {
            byte[] data = Arrays.copyOfRange(result, 8, 12);
            return StringUtility.bytesToInt(data);
        }
        return -1;
    }

    /**
     * 取消
     * 
     * @return
     */
    public synchronized int responseCancel() {
        // Workers call this once on failure and twice on a stop.
        return this.getDeviceAPI().PTGUICancel(getCount());
    }

    /**
     * 继续下一步
     * 
     * @return
     */
    public synchronized byte[] responseContinue() {
        // Each call yields the next reply of the current operation, with a status code in bytes
        // 0–3 followed by operation-specific fields. The worker loops treat 0 as done, negative
        // values as failure, and other codes as progress to report.
        return this.getDeviceAPI().PTResponseContinue(getCount());
    }

    public synchronized int grab() {
        return this.getDeviceAPI().PTGrab(getCount());
    }

    /**
     * 发送活体指纹采集请求
     * 
     * @return
     */
    public synchronized int ptCapture() {
        return this.getDeviceAPI().PTCapture(getCount());
    }

    public synchronized byte[] ptConvertTemplateEx(DataFormat jtarget_type, byte[] srcbuf, int jsrclen) {
        // Starts at the ANSI code, so a null format also converts to ANSI.
        byte b_jtarget_type = 0x10;
        if (jtarget_type == DataFormat.ANSI)
            b_jtarget_type = 0x10;
        else if (jtarget_type == DataFormat.ISO_FMR)
            b_jtarget_type = 0x11;
        else if (jtarget_type == DataFormat.ISO_FMC_NORMAL)
            b_jtarget_type = 0x12;
        else if (jtarget_type == DataFormat.ISO_FMC_COMPACT)
            b_jtarget_type = 0x13;
        // The sequence number is narrowed to a byte; getCount keeps it in 0–255, so values above
        // 127 become negative bytes with the same bit pattern.
        byte[] result = this.getDeviceAPI().PTConvertTemplateEx((byte) getCount(), b_jtarget_type, srcbuf, jsrclen);
        byte[] status = Arrays.copyOfRange(result, 0, 4);
        int sta = StringUtility.bytesToInt(status);
        // Reply layout: status, 4-byte length, then the converted template. For example, length
        // 500 returns bytes 8–507. Any non-zero status returns null.
        if (sta == 0) {
            byte[] len = Arrays.copyOfRange(result, 4, 8);
            int length = StringUtility.bytesToInt(len);
            return Arrays.copyOfRange(result, 8, length + 8);
        }
        return null;
    }

    /**
     * 生成下一个命令序号（0-255循环）
     * 
     * @return
     */
    private synchronized char getCount() {
        // The sequence runs 1, 2, … 255, then 0: at 255 the increment gives 256, which exceeds
        // 0xff and resets to 0.
        mCount++;
        if (mCount > 0xff)
            mCount = 0;
        return mCount;
    }

    /**
     * 获取当前版本
     * 
     * @return 指纹模块的具体情况
     */
    public synchronized FingerprintInfo getPTInfo() {
        // Version stays null when the status is non-zero or the reply is shorter than 12 bytes,
        // but the id is still read.
        FingerprintInfo fingerprintInfo = new FingerprintInfo();
        byte[] result = this.getDeviceAPI().PTInfo(getCount());
        byte[] status = Arrays.copyOfRange(result, 0, 4);
        int sta = StringUtility.bytesToInt(status);
        if (sta == 0) {
            if (result.length >= 12) {
                // Bytes 8–11 hold the version word.
                byte[] vendoer = Arrays.copyOfRange(result, 8, 12);

                // One byte pair (index 3 equal to 0x05 with index 2 equal to 0x00) is reported
                // with a fixed label. Any other word is shown as the hex of its four bytes in
                // reverse order, last byte first.
                if ((vendoer[3] & 0xFF) == 0x05 && (vendoer[2] & 0xff) == 0x00) {
                    fingerprintInfo.setVersions("TCETC1(TCD58v3)");
                } else {
                    byte[] temp = new byte[4];
                    for (int j = 0; j <= 3; j++) {
                        temp[j] = vendoer[3 - j];
                    }
                    fingerprintInfo.setVersions(StringUtility.bytes2HexString(temp));
                }
            }

        }
        // getID sends its own command, so one getPTInfo call uses two sequence numbers.
        fingerprintInfo.setId(getID());
        return fingerprintInfo;
    }

    /**
     * 生成bmp格式的图片
     * 
     * @param data
     * @param filePath
     * @return
     */
    public boolean generateImg(byte[] data, String filePath) {
        if (data == null || data.length == 0) {
            return false;
        }
        if (filePath == null || filePath.length() == 0) {
            return false;
        }
        // 像素square×square
        int length = data.length;
        // Width is fixed at 256 pixels and height is data.length / 256, so 92,160 bytes give a
        // 256×360 image.
        int square = 256;
        int height = length / square;

        // 首先创建图片文件头
        byte header[] = new byte[54 + 1024];
        // 0-1字节：图片标识，"B","M"表示Windows位图
        header[0] = (byte) 'B';
        header[1] = (byte) 'M';
        // 2-5：文件大小
        byte filesize2[] = StringUtility.int2Bytes(data.length + header.length);// 文件大小
        // Each 4-byte header field is copied from int2Bytes output in reverse order, because BMP
        // header integers are stored least significant byte first. For 256×360 the file size is
        // 92,160 + 1,078 = 93,238.
        for (int i = 0; i < 4; i++) {
            header[2 + i] = filesize2[3 - i];
        }
        // 6-9：保留字必须为0
        header[6] = 0x00;
        header[7] = 0x00;
        header[8] = 0x00;
        header[9] = 0x00;
        // 10-13：4个字节，说明从文件头开始到实际的图象数据之间的字节的偏移量
        int offset = 54 + 1024;
        byte offset2[] = StringUtility.int2Bytes(offset);
        for (int i = 0; i < 4; i++) {
            header[10 + i] = offset2[3 - i];
        }
        // Bytes 14–17 hold the info header size, 40.
        byte infoHeaderSize2[] = StringUtility.int2Bytes(40);// 信息头大小
        for (int i = 0; i < 4; i++) {
            header[14 + i] = infoHeaderSize2[3 - i];
        }
        // bmp information head
        byte width2[] = StringUtility.int2Bytes(square);// width
        for (int i = 0; i < 4; i++) {
            header[18 + i] = width2[3 - i];
        }
        // A positive height means rows are stored bottom-up, which is why the copy loop below
        // reverses them.
        byte height2[] = StringUtility.int2Bytes(height);// height
        for (int i = 0; i < 4; i++) {
            header[22 + i] = height2[3 - i];
        }
        // Always set to 1
        header[26] = 1;
        header[27] = 0;
        // Bits per pixel
        header[28] = 0x08;
        // Eight bits per pixel, so each data byte is one palette index.
        header[29] = 0x00;
        // 0-3 - Set to 0 - compression is not done.
        header[30] = 0x00;
        header[31] = 0x00;
        header[32] = 0x00;
        header[33] = 0x00;
        // 4-7 - Size of the raw bitmap data, left as 0
        byte imageSize2[] = new byte[4];
        for (int i = 0; i < 4; i++) {
            imageSize2[i] = 0x00;
        }
        for (int i = 0; i < 4; i++) {
            header[34 + i] = imageSize2[i];
        }
        // 8-15 unused
        for (int i = 0; i < 16; i++) {
            // Bytes 38–53 hold resolution and colour counts, left at 0; for an 8-bit image a zero
            // colour count means the full 256-entry palette.
            header[38 + i] = 0;
        }
        // 从54字节开始为调色板
        for (int i = 0; i < 256; i++) {
            // Grey-scale palette: entry i has blue, green and red all equal to i plus a zero
            // reserved byte, so pixel value 0 is black and 255 is white.
            header[54 + (i << 2)] = (byte) i;
            header[54 + (i << 2) + 1] = (byte) i;
            header[54 + (i << 2) + 2] = (byte) i;
            header[54 + (i << 2) + 3] = 0;
        }
        byte[] mbmpdata = new byte[header.length + length];
        for (int i = 0; i < header.length; i++) {
            mbmpdata[i] = header[i];
        }
        // bmp行从下往上存放
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < square; ++j) {
                // File row i takes source row height-1-i; for example, with height 360, file row 0
                // gets the source row starting at data index length - 256.
                mbmpdata[54 + 1024 + i * square + j] = data[length - (i + 1) * square + j];
            }
        }
        // writeFile prints I/O errors and returns false for them, so true means the bitmap
        // reached the file.
        return writeFile(filePath, mbmpdata);
    }

    /**
     * Creates the file when it is absent, then writes it from the start. Open and write failures
     * print the stack trace and return false, while a failure on close is only printed and the
     * method still returns true.
     */
    private boolean writeFile(String filepath, byte[] data) {
        File file;
        FileOutputStream fos = null;
        try {
            file = new File(filepath);
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            fos.write(data, 0, data.length);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * 设置用户ID（十六进制字符串）
     * 
     * @param id
     * @return
     */
    public synchronized boolean setID(String id) {
        // Empty and non-hex strings are refused before any command is sent, so they use no
        // sequence number.
        if (id == null || id.length() == 0) {
            return false;
        }
        if (!StringUtility.isHexNumberRex(id)) {
            return false;
        }
        char[] data = StringUtility.hexString2Chars(id);
        // The length is narrowed to char, and only a status of exactly 0 counts as success.
        int reulst = this.getDeviceAPI().PTSetAppData(getCount(), data, (char) data.length);
        if (reulst == 0) {
            return true;
        }
        return false;
    }

    public synchronized String getID() {
        // Reply layout: status, 4-byte length, then the stored id bytes, returned as hex. A
        // non-zero status or a zero length gives an empty string.
        byte[] result = this.getDeviceAPI().PTGetAppData(getCount());
        byte[] status = Arrays.copyOfRange(result, 0, 4);
        int sta = StringUtility.bytesToInt(status);
        if (sta == 0) {
            byte[] len = Arrays.copyOfRange(result, 4, 8);
            int length = StringUtility.bytesToInt(len);
            if (length > 0) {
                byte[] buffID = Arrays.copyOfRange(result, 8, length + 8);
                return StringUtility.bytes2HexString(buffID);
            }
        }
        return "";
    }

    public synchronized void startPtCapture() {
        if (isDebug)
            Log.i(TAG, "StartPtCapture =>runing=" + runing + " ,isStop=" + isStop);
        // A worker starts only when none is flagged as running and the previous one has finished
        // its run(). Otherwise the callback gets status 202, rendered as "Fingerprint module
        // busy", and no command is sent.
        if (!runing && isStop) {
            runing = true;
            new ThreadPtCapture().start();
        } else {
            sendMsg(202, iPTCAPTURE);
        }
    }

    public synchronized void startGRAB() {
        if (isDebug)
            Log.i(TAG, "StartGRAB =>runing=" + runing + " ,isStop=" + isStop);
        // Same busy rule as startPtCapture; this worker also sends progress percentages to
        // GRABCallBack.
        if (!runing && isStop) {
            runing = true;
            new ThreadGRAB().start();
        } else {
            sendMsg(202, iGRAB);
        }
    }

    /**
     * 启动指纹模板比对线程，并把比对结果返回给回调函数
     * 
     * @param template 指纹特征模板
     */
    public synchronized void startTemplateVerify(char[] template) {
        if (isDebug)
            Log.i(TAG, "StartTemplateVerify =>runing=" + runing + " ,isStop=" + isStop);
        if (!runing && isStop) {
            runing = true;
            // The template array goes to the worker without being copied, so the caller must not
            // change it until verification completes.
            new ThreadTemplateVerify(template).start();
        } else {
            sendMsg(202, iTEMPLATEVERIFY);
        }
    }

    /**
     * 启动登记线程
     */
    public synchronized void startEnroll() {
        if (isDebug)
            Log.i(TAG, "StartEnroll =>runing=" + runing + " ,isStop=" + isStop);
        // Same busy rule; the worker ends at the first status 0, at a negative status, or on stop.
        if (!runing && isStop) {
            runing = true;
            new ThreadEnroll().start();
        } else {
            sendMsg(202, iENROLLL);
        }
    }

    /**
     * 1:N搜索，把搜索结果回调给回调函数
     */
    public synchronized void startIdentification() {
        if (isDebug)
            Log.i(TAG, "StartIdentification =>runing=" + runing + " ,isStop=" + isStop);
        // Same busy rule; the search result comes back as an index in the completion, not as data.
        if (!runing && isStop) {
            runing = true;
            new ThreadIdentification().start();
        } else {
            sendMsg(202, iIDENTIFICATION);
        }
    }

    /**
     * Only clears runing. The worker notices after its next responseContinue reply, sends two
     * cancel requests and posts status 201 ("stop"). Because every operation shares the one flag,
     * any stop method stops whichever operation is running.
     */
    public synchronized void stopGRAB() {
        runing = false;
    }

    public synchronized void stopEnroll() {
        runing = false;
    }

    public synchronized void stopPtCapture() {
        runing = false;
    }

    public synchronized void stopTemplateVerify() {
        runing = false;
    }

    public synchronized void stopIdentification() {
        runing = false;
    }

    /**
     * Callbacks are read both when a message is sent and when the Handler delivers it, so setting
     * one to null mid-operation drops later messages.
     */
    public void setGrabCallBack(GRABCallBack callBack) {
        grabCallBack = callBack;
    }

    public void setEnrollCallBack(EnrollCallBack callBack) {
        enrollCallBack = callBack;
    }

    public void setPtCaptureCallBack(PtCaptureCallBack callBack) {
        ptCaptureCallBack = callBack;
    }

    /**
     * 设置1:N搜索的回调函数
     * 
     * @param callBack
     */
    public void setIdentificationCallBack(IdentificationCallBack callBack) {
        identificationCallBack = callBack;
    }

    /**
     * 设置模板比对的回调函数
     * 
     * @param callBack
     */
    public void setTemplateVerifyCallBack(TemplateVerifyCallBack callBack) {
        templateVerifyCallBack = callBack;
    }

    /**
     * Returns true only when the callback for a known operation code is null; unknown codes return
     * false.
     */
    private boolean isCallBackNULL(int what) {
        if (what == iGRAB) {
            if (grabCallBack == null) {
                if (isDebug)
                    Log.i(TAG, "what==iGRAB && grabCallBack==null");
                return true;
            }
        } else if (what == iENROLLL) {
            if (enrollCallBack == null) {
                if (isDebug)
                    Log.i(TAG, "what==iENROLLL && enrollCallBack==null");
                return true;
            }
        } else if (what == iPTCAPTURE) {
            if (ptCaptureCallBack == null) {
                if (isDebug)
                    Log.i(TAG, "what==iPTCAPTURE && ptCaptureCallBack==null");
                return true;
            }
        } else if (what == iIDENTIFICATION) {
            if (identificationCallBack == null) {
                if (isDebug)
                    Log.i(TAG, "what==iIDENTIFICATION && identificationCallBack==null");
                return true;
            }
        } else if (what == iTEMPLATEVERIFY) {
            if (templateVerifyCallBack == null) {
                if (isDebug)
                    Log.i(TAG, "what==iTEMPLATEVERIFY && templateVerifyCallBack==null");
                return true;
            }
        }
        return false;
    }

    /**
     * 信息
     * 
     * @param iStatus
     */
    private void sendMsg(int iStatus, int what) {
        // Messages for an operation with no callback are never posted.
        if (isCallBackNULL(what))
            return;
        if (isDebug)
            Log.i(TAG, "iStatus=" + iStatus);
        Message msg = Message.obtain();
        msg.arg1 = RESULT_MSG;
        msg.what = what;
        // The status code becomes text here on the worker thread; the callback receives only the
        // string.
        msg.obj = getStatusMsg(iStatus);
        handler.sendMessage(msg);
    }

    /**
     * 完成
     * 
     * @param what
     * @param obj
     * @param resultStatus
     */
    private void sendComplete(int what, Object obj, int resultStatus) {
        if (isCallBackNULL(what))
            return;

        Message msg = Message.obtain();
        msg.arg1 = RESULT_COMPLETE;
        // arg2 carries the result status, or for enroll and identification the id or index.
        msg.arg2 = resultStatus;
        msg.obj = obj;
        msg.what = what;
        handler.sendMessage(msg);
    }

    /**
     * 进度
     * 
     * @param progress
     */
    private void sendProgress(int progress, int what) {
        if (isCallBackNULL(what))
            return;

        if (isDebug)
            Log.i(TAG, "progress=" + progress);
        Message msg = Message.obtain();
        // arg2 holds the percentage, 0–100.
        msg.arg1 = RESULT_PROGRESS;
        msg.arg2 = progress;
        msg.what = what;
        handler.sendMessage(msg);
    }

    /**
     * Codes 12–14 share one text. Code 101 marks grab replies that carry an image chunk, and this
     * class posts 201 and 202 itself on stop and busy. Any other unlisted code becomes "Message
     * codes：" followed by the number.
     */
    private String getStatusMsg(int iStatus) {
        String msg;
        switch (iStatus) {
            case 0:
                msg = "Completed";
                break;
            case 1:
                msg = "No finger detected";
                break;
            case 2:
                msg = "Finger image is too light";
                break;
            case 3:
                msg = "Finger is too dry";
                break;
            case 4:
                msg = "Finger image is too dark";
                break;
            case 5:
                msg = "Finger is too high";
                break;
            case 6:
                msg = "Finger is too low";
                break;
            case 7:
                msg = "Finger is too left";
                break;
            case 8:
                msg = "Finger is too right";
                break;
            case 9:
                msg = "Finger image is too small";
                break;
            case 10:
                msg = "Finger image is too strange";
                break;
            case 11:
                msg = "Finger has bad quality";
                break;
            case 12:
            case 13:
            case 14:
                msg = "Put finger";
                break;

            case 15:
                msg = "Remove finger";
                break;
            case 16:
                msg = "Consolidation failed";
                break;
            case 17:
                msg = "Consolidation succeed";
                break;
            case 18:
                msg = "Clean the sensor";
                break;
            case 19:
                msg = "Keep finger on the sensor";
                break;
            case 20:
                msg = "Non specific GUI start (not used now)";
                break;
            case 21:
                msg = "GUI start for verification";
                break;
            case 22:
                msg = "GUI start for enrollment";
                break;
            case 23:
                msg = "GUI start for finger detection";
                break;
            case 24:
                msg = "GUI finished without specification of success of biometric operation";
                break;
            case 25:
                msg = "GUI finished signaling success of biometric operation";
                break;
            case 26:
                msg = "GUI finished signaling failure of biometric operation";
                break;
            case 27:
                msg = "GUI start for sensor calibration";
                break;
            case 28:
                msg = "Finger was swiped too fast";
                break;
            case 29:
                msg = "Finger was too skewed during swipe";
                break;
            case 30:
                msg = "Finger swipe was too short";
                break;
            case 31:
                msg = "Touch sensor with finger";
                break;
            case 32:
                msg = "Image processing started";
                break;
            case 33:
                msg = "Finger swipe is in progress";
                break;
            case 34:
                msg = "Backward movement detected";
                break;
            case 35:
                msg = "Finger joint detected";
                break;
            case 36:
                msg = "Center finger and press harder";
                break;
            case 37:
                msg = "Image processing finished";
                break;
            case 38:
                msg = "Put finger 4th time";
                break;
            case 39:
                msg = "Put finger 5th time";
                break;
            case 45:
                msg = "Finger doesn't match";
                break;
            case 46:
                msg = "Signal progress of dynamic enrollment";
                break;
            case 47:
                msg = "Scanned good image";
                break;
            case 48:
                msg = "NO MATCH";
                break;
            case 101:
                msg = "Processing, please keep finger on the sensor";
                break;
            case 201:
                msg = "stop";
                break;
            case 202:
                msg = "Fingerprint module busy";
                break;
            default:
                msg = "Message codes：" + iStatus;
                break;
        }
        return msg;
    }

    /**
     * id ends as the enrolled finger id on success, RESULT_STATUS_FAILURE on a negative status, or
     * RESULT_STATUS_CANCEL when stopped, and is sent as arg2 of the completion.
     */
    class ThreadEnroll extends Thread {
        int id = -1;

        @Override
        public void run() {
            // isStop is cleared here in the worker, not in startEnroll; a start call made before
            // this line still sees runing true and is refused.
            isStop = false;
            byte[] data = getData();
            sendComplete(iENROLLL, data, id);
            // Both flags are reset only after the completion message is posted, so a new operation
            // cannot begin before the result is queued.
            isStop = true;
            runing = false;
        }

        private byte[] getData() {
            byte[] buff = null;
            id = -1;
            // The request status is reported as a message but not checked; the loop decides the
            // outcome from later replies.
            int iStatus = enroll();
            sendMsg(iStatus, iENROLLL);
            while (true) {
                byte[] result = responseContinue();
                byte[] status = Arrays.copyOfRange(result, 0, 4);
                iStatus = StringUtility.bytesToInt(status);
                sendMsg(iStatus, iENROLLL);
                if (iStatus == 0) {
                    // Success reply layout: bytes 4–7 template size, bytes 8–11 enrolled id,
                    // template from byte 12. For example, size 498 copies bytes 12–509.
                    byte[] b = Arrays.copyOfRange(result, 8, 12);
                    id = StringUtility.bytesToInt(b);
                    b = Arrays.copyOfRange(result, 4, 8);
                    int templatesize = StringUtility.bytesToInt(b);
                    buff = Arrays.copyOfRange(result, 12, templatesize + 12);
                    break;
                } else if (iStatus < 0) {
                    id = RESULT_STATUS_FAILURE;
                    if (isDebug)
                        Log.i(TAG, "ThreadEnroll==>getData() 采集完成 失败");
                    // Two cancel requests are sent here and on stop, leaving buff null so the
                    // callback sees failure.
                    responseCancel();
                    responseCancel();
                    break;
                }
                // Checked after each reply, so a stop takes effect only once the module answers
                // the pending responseContinue.
                if (runing == false) {
                    responseCancel();
                    responseCancel();
                    id = RESULT_STATUS_CANCEL;
                    sendMsg(201, iENROLLL);
                    break;
                }
            }
            return buff;
        }

    }

    class ThreadGRAB extends Thread {
        /**
         * Stays FAILURE unless a status 0 reply or a stop changes it.
         */
        int result_status = RESULT_STATUS_FAILURE;

        @Override
        public void run() {
            isStop = false;
            byte[] data = getData();
            sendComplete(iGRAB, data, result_status);
            isStop = true;
            runing = false;
        }

        private byte[] getData() {
            if (isDebug)
                Log.i(TAG, "ThreadGRAB==>getData()");
            int i = 0;
            // Fixed 100,000-byte accumulation buffer; the progress formula assumes a full image of
            // about 95,000 bytes.
            byte[] imgData = new byte[100000];
            int iStatus = grab();
            sendMsg(iStatus, iGRAB);
            sendProgress(0, iGRAB);
            while (true) {
                byte[] result = responseContinue();
                byte[] status = Arrays.copyOfRange(result, 0, 4);
                iStatus = StringUtility.bytesToInt(status);
                sendMsg(iStatus, iGRAB);
                // Status 101 carries an image chunk: bytes 4–7 give its length and the bytes that
                // follow are appended at index i.
                if (iStatus == 101) {
                    byte[] b = Arrays.copyOfRange(result, 4, 8);
                    int imgdataLens = StringUtility.bytesToInt(b);
                    byte[] data = Arrays.copyOfRange(result, 8, imgdataLens + 8);
                    for (int j = 0; j < data.length; j++) {
                        imgData[i] = data[j];
                        i++;
                    }
                    // For example, 47,500 bytes gathered give 50. The value is truncated, and a
                    // progress of 0 is not sent again.
                    float progress = i / 95000.0f * 100.0f;
                    if (progress > 0) {
                        sendProgress((int) progress, iGRAB);
                    }
                } else if (iStatus == 0) {
                    sendProgress(100, iGRAB);
                    result_status = RESULT_STATUS_SUCCESS;
                    // Only the bytes actually received are returned, not the whole buffer.
                    return Arrays.copyOf(imgData, i);
                } else if (iStatus < 0) {
                    responseCancel();
                    result_status = RESULT_STATUS_FAILURE;
                    // Failure leaves the data null, so the callback sees success false.
                    break;
                } else if (iStatus != 47) {
                    // 47 (Scanned good image) keeps the collected data
                    if (isDebug)
                        Log.i(TAG, "ThreadGRAB==>getData() 重新采集图片");
                    // Any other non-zero status except 47 discards the partial image: progress
                    // goes back to 0 and the next chunk is written from index 0.
                    sendProgress(0, iGRAB);
                    i = 0;
                }
                if (runing == false) {
                    responseCancel();
                    responseCancel();
                    sendMsg(201, iGRAB);
                    result_status = RESULT_STATUS_CANCEL;
                    break;
                }
            }
            return null;
        }
    }

    /**
     * 采集固定标准的活体指纹
     */
    class ThreadPtCapture extends Thread {
        /**
         * Stays FAILURE unless a usable status 0 reply or a stop changes it.
         */
        int result_status = RESULT_STATUS_FAILURE;

        @Override
        public void run() {
            isStop = false;
            byte[] data = getData();
            if (isDebug) {
                if (data == null)
                    Log.i(TAG, "ThreadPtCapture==>getData()==null");
                else
                    Log.i(TAG, "ThreadPtCapture==>getData() data.len=" + data.length);
                if (ptCaptureCallBack == null)
                    Log.i(TAG, "ThreadPtCapture==>ptCaptureCallBack==null");
            }
            sendComplete(iPTCAPTURE, data, result_status);
            isStop = true;
            runing = false;
        }

        private byte[] getData() {
            byte[] data = null;
            int iStatus = ptCapture();
            sendMsg(iStatus, iPTCAPTURE);
            while (true) {
                byte[] result = responseContinue();
                byte[] status = Arrays.copyOfRange(result, 0, 4);
                iStatus = StringUtility.bytesToInt(status);
                sendMsg(iStatus, iPTCAPTURE);
                if (iStatus == 0) {
                    // A success reply shorter than 10 bytes is treated as failure, after one
                    // cancel request.
                    if (result.length < 10) {
                        responseCancel();
                        result_status = RESULT_STATUS_FAILURE;
                    } else {
                        byte[] len = Arrays.copyOfRange(result, 4, 8);
                        int imgdataLens = StringUtility.bytesToInt(len);
                        if (isDebug)
                            Log.i(TAG, "ThreadPtCapture==>getData() result.leng=" + result.length + " templateSize="
                                    + imgdataLens);
                        // Bytes 4–7 give the data length, copied from offset 8.
                        data = Arrays.copyOfRange(result, 8, imgdataLens + 8);
                        result_status = RESULT_STATUS_SUCCESS;
                    }
                    break;
                } else if (iStatus < 0) {
                    if (isDebug)
                        Log.i(TAG, "ThreadPtCapture==>getData() 采集完成 失败");
                    responseCancel();
                    result_status = RESULT_STATUS_FAILURE;
                    break;
                }
                if (runing == false) {
                    responseCancel();
                    responseCancel();
                    sendMsg(201, iPTCAPTURE);
                    result_status = RESULT_STATUS_CANCEL;
                    break;
                }
            }
            return data;
        }
    }

    /**
     * 1:N比较
     */
    class ThreadIdentification extends Thread {
        @Override
        public void run() {
            isStop = false;
            // id is the matched index from bytes 8–11, or RESULT_STATUS_NO_MATCH, FAILURE or
            // CANCEL.
            int id = getData();
            if (isDebug && identificationCallBack == null)
                Log.i(TAG, "ThreadVerifyALL==>verifyALLCallBack==null");
            // No data object is sent; the outcome travels in arg2 only.
            sendComplete(iIDENTIFICATION, null, id);
            isStop = true;
            runing = false;
        }

        public int getData() {
            int iStatus;
            // The request status is neither checked nor reported, unlike in enroll and capture.
            verifyALL(); // request
            while (true) {
                byte[] result = responseContinue();
                byte[] status = Arrays.copyOfRange(result, 0, 4);
                iStatus = StringUtility.bytesToInt(status);
                sendMsg(iStatus, iIDENTIFICATION);
                if (iStatus == 0) {
                    byte[] index = Arrays.copyOfRange(result, 8, 12);
                    return StringUtility.bytesToInt(index);
                } else if (iStatus == 48) {
                    // Status 48 ("NO MATCH") ends the search with RESULT_STATUS_NO_MATCH, without
                    // a cancel request.
                    return RESULT_STATUS_NO_MATCH;
                } else if (iStatus < 0) {
                    responseCancel();
                    return RESULT_STATUS_FAILURE;
                }
                if (runing == false) {
                    responseCancel();
                    responseCancel();
                    sendMsg(201, iIDENTIFICATION);
                    return RESULT_STATUS_CANCEL;
                }
            }
        }
    }

    /**
     * 指纹模板比对
     */
    class ThreadTemplateVerify extends Thread {
        /**
         * Holds the caller's array as passed to startTemplateVerify.
         */
        char[] template_data;

        public ThreadTemplateVerify(char[] data) {
            this.template_data = data;
        }

        @Override
        public void run() {
            isStop = false;
            int result = getData(template_data);
            if (isDebug && templateVerifyCallBack == null)
                Log.i(TAG, "ThreadTemplateVerify==>templateVerifyCallBack==null");
            sendComplete(iTEMPLATEVERIFY, null, result);
            isStop = true;
            runing = false;
        }

        public int getData(char[] data) {
            int iStatus;
            // The template's char count is sent as its length.
            Verify(data, data.length); // request
            while (true) {
                byte[] result = responseContinue();
                byte[] status = Arrays.copyOfRange(result, 0, 4);
                iStatus = StringUtility.bytesToInt(status);
                sendMsg(iStatus, iTEMPLATEVERIFY);
                if (iStatus == 0) {
                    // Only status 0 gives success; no id is read from the reply.
                    return RESULT_STATUS_SUCCESS;
                } else if (iStatus == 48) {
                    return RESULT_STATUS_NO_MATCH;
                } else if (iStatus < 0) {
                    responseCancel();
                    return RESULT_STATUS_FAILURE;
                }
                if (runing == false) {
                    responseCancel();
                    responseCancel();
                    sendMsg(201, iTEMPLATEVERIFY);
                    return RESULT_STATUS_CANCEL;
                }
            }
        }
    }

    /**
     * arg1 values that tell the Handler whether a message is progress, status text or a
     * completion.
     */
    final private int RESULT_PROGRESS = 3;
    final private int RESULT_MSG = 2;
    final private int RESULT_COMPLETE = 5;
    /**
     * Runs on the Looper of the thread that created the singleton, so every callback method is
     * invoked there rather than on a worker thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == iGRAB) {
                if (grabCallBack != null) {
                    switch (msg.arg1) {
                        case RESULT_PROGRESS:
                            grabCallBack.progress(msg.arg2);
                            break;
                        case RESULT_MSG:
                            // obj is the text built by getStatusMsg.
                            grabCallBack.messageInfo(msg.obj.toString());
                            break;
                        case RESULT_COMPLETE:
                            if (msg.obj != null) {
                                // Success depends only on whether the data array is non-null; arg2
                                // is passed on as the result status.
                                grabCallBack.onComplete(true, (byte[]) msg.obj, msg.arg2);
                            } else {
                                grabCallBack.onComplete(false, null, msg.arg2);
                            }
                            break;
                    }
                }
            } else if (msg.what == iENROLLL) {
                if (enrollCallBack != null) {
                    switch (msg.arg1) {
                        case RESULT_MSG:
                            enrollCallBack.messageInfo(msg.obj.toString());
                            break;
                        case RESULT_COMPLETE:
                            if (msg.obj != null) {
                                // arg2 carries the enroll id: a positive id gives resultStatus 0,
                                // while 0 and negative codes pass through. For example, id 3 gives
                                // (true, data, 3, 0) and a cancel gives (false, null, -2, -2).
                                enrollCallBack.onComplete(true, (byte[]) msg.obj, msg.arg2,
                                        msg.arg2 > 0 ? 0 : msg.arg2);
                            } else {
                                enrollCallBack.onComplete(false, null, msg.arg2, msg.arg2 > 0 ? 0 : msg.arg2);
                            }
                            break;
                    }
                }
            } else if (msg.what == iPTCAPTURE) {
                if (ptCaptureCallBack != null) {
                    switch (msg.arg1) {
                        case RESULT_MSG:
                            ptCaptureCallBack.messageInfo(msg.obj.toString());
                            break;
                        case RESULT_COMPLETE:
                            if (msg.obj != null) {
                                ptCaptureCallBack.onComplete(true, (byte[]) msg.obj, msg.arg2);
                            } else {
                                ptCaptureCallBack.onComplete(false, null, msg.arg2);
                            }
                            break;
                    }
                }
            } else if (msg.what == iIDENTIFICATION) {
                if (identificationCallBack != null) {
                    switch (msg.arg1) {
                        case RESULT_MSG:
                            identificationCallBack.messageInfo(msg.obj.toString());
                            break;
                        case RESULT_COMPLETE:
                            // Any non-negative index counts as success. For example, index 7 gives
                            // (true, 7, 0) and no match gives (false, -3, -3).
                            identificationCallBack.onComplete(msg.arg2 >= 0, msg.arg2, msg.arg2 > 0 ? 0 : msg.arg2);
                            break;
                    }
                }
            } else if (msg.what == iTEMPLATEVERIFY) {
                if (templateVerifyCallBack != null) {
                    switch (msg.arg1) {
                        case RESULT_MSG:
                            templateVerifyCallBack.messageInfo(msg.obj.toString());
                            break;
                        case RESULT_COMPLETE:
                            // Success only when arg2 is 0; no match gives (false, -3) and a cancel
                            // gives (false, -2).
                            templateVerifyCallBack.onComplete(msg.arg2 == 0, msg.arg2);
                            break;
                    }
                }
            }
        }
    };

    /** 返回指纹信息 */
    public class FingerprintInfo {
        /** 版本 */
        private String versions;

        /**
         * Hex text from getID; empty when the module returned no id.
         */
        private String id;

        public String getVersions() {
            return versions;
        }

        public void setVersions(String versions) {
            this.versions = versions;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

    }

    /**
     * Called on the Handler's thread; id and resultStatus both come from the one arg2 value, as
     * handleMessage shows.
     */
    public interface EnrollCallBack {

        /**
         * 当前操作信息回调接口
         * 
         * @param message
         */
        public void messageInfo(String message);

        /**
         * 完成
         * 
         * @param success true:成功 ,false:失败
         * @param data
         * @param id 指纹的ID
         * @param resultStatus
         */
        public void onComplete(boolean success, byte[] data, int id, int resultStatus);
    }

    /**
     * 采集图片时的回调接口
     */
    public interface GRABCallBack {
        /**
         * 采集图片时进度的回调接口
         * 
         * @param progress 进度
         */
        public void progress(int progress);

        /**
         * 当前操作信息回调接口
         * 
         * @param message 信息
         */
        public void messageInfo(String message);

        /**
         * 采集完成回调接口
         * 
         * @param success 是否成功
         * @param data 图片数据
         * @param resultStatus
         */
        public void onComplete(boolean success, byte[] data, int resultStatus);

    }

    /**
     * 采集活体指纹的回调接口
     */
    public interface PtCaptureCallBack {

        /**
         * 当前操作信息回调接口
         * 
         * @param message
         */
        public void messageInfo(String message);

        /**
         * 采集完成回调接口
         * 
         * @param success 是否成功
         * @param data 指纹数据
         * @param resultStatus
         */
        public void onComplete(boolean success, byte[] data, int resultStatus);
    }

    /**
     * 1:N比较的回调接口
     */
    public interface IdentificationCallBack {

        /**
         * 当前操作信息回调接口
         * 
         * @param message
         */
        public void messageInfo(String message);

        /**
         * 比较完成回调接口
         * 
         * @param success true: 成功
         * @param id 比较后的ID
         * @param resultStatus
         */
        public void onComplete(boolean success, int id, int resultStatus);
    }

    /**
     * 指纹模板比对的回调接口
     */
    public interface TemplateVerifyCallBack {

        /**
         * 当前操作信息回调接口
         * 
         * @param message
         */
        public void messageInfo(String message);

        /**
         * 比较完成回调接口
         * 
         * @param success true: 成功
         * @param resultStatus 0：成功
         */
        public void onComplete(boolean success, int resultStatus);
    }

    /**
     * 对data进行加密
     * 
     * @param originalBuf 原始数据
     * @param jdlen 原始数据长度
     * @return
     */
    @Deprecated
    public byte[] Encryption(byte[] originalBuf, int jdlen) {

        // The key is the hex text from getP converted to bytes; an empty or failed read returns
        // null without any native call. Type 1 selects the _EX native call, which also receives
        // mContext.
        String strKey = getP();
        if ((null == strKey) || (strKey.length() <= 0))
            return null;
        byte[] jkeybuf = StringUtility.hexString2Bytes(strKey);
        return this.encryption_decryption(originalBuf, jdlen, (byte) 0, jkeybuf, jkeybuf.length, 1);
    }

    @Deprecated
    public byte[] Encryption(byte[] originalBuf, int jdlen, String jkeybuf) {
        // Each char of the key string is narrowed to its low 8 bits; type 0 selects the plain
        // native call, which gets no context.
        if (null == jkeybuf || jkeybuf.length() < 0)
            return null;
        char[] c = jkeybuf.toCharArray();
        byte[] key = new byte[c.length];
        for (int i = 0; i < c.length; i++) {
            key[i] = (byte) c[i];
        }
        return this.encryption_decryption(originalBuf, jdlen, (byte) 0, key, key.length, 0);
    }

    /**
     * 对data进行解密
     * 
     * @param originalBuf 原始数据
     * @param jdlen 原始数据长度
     * @return
     */
    @Deprecated
    public byte[] decryption(byte[] originalBuf, int jdlen) {
        // Same key source and type as the two-argument Encryption, but with jmode 1.
        String strKey = getP();
        if ((null == strKey) || (strKey.length() <= 0))
            return null;
        byte[] jkeybuf = StringUtility.hexString2Bytes(strKey);
        return encryption_decryption(originalBuf, jdlen, (byte) 1, jkeybuf, jkeybuf.length, 1);
    }

    @Deprecated
    public byte[] decryption(byte[] originalBuf, int jdlen, String jkeybuf) {
        if (null == jkeybuf || jkeybuf.length() < 0)
            return null;
        char[] c = jkeybuf.toCharArray();
        byte[] key = new byte[c.length];
        for (int i = 0; i < c.length; i++) {
            key[i] = (byte) c[i];
        }
        return this.encryption_decryption(originalBuf, jdlen, (byte) 1, key, key.length, 0);
    }

    @Deprecated
    public byte[] decryption(byte[] originalBuf, int jdlen, byte[] key) {
        // Accepts only an 8-byte key, used as given with type 0.
        if (null == key || key.length != 8)
            return null;
        return this.encryption_decryption(originalBuf, jdlen, (byte) 1, key, key.length, 0);
    }

    /**
     * jmode is 0 from the Encryption overloads and 1 from the decryption overloads. Type 0 or 1
     * chooses the native entry point. A null buffer, a null key or a jdlen of 0 or less returns
     * null.
     */
    private byte[] encryption_decryption(byte[] originalBuf, int jdlen, byte jmode, byte[] jkey, int jkeylen,
                                         int type) {
        if (null != originalBuf && jdlen > 0 && null != jkey) {// 可以计算
            byte[] buff;
            // Pads with zeros up to a multiple of 8: jdlen 13 gives 3 padding bytes and a 16-byte
            // buffer, and any byte past originalBuf's end is 0.
            if (jdlen % 8 != 0) {
                // 补齐到8字节的整数倍
                int len = 8 - jdlen % 8;
                byte[] temp = new byte[len + jdlen];

                for (int i = 0; i < temp.length; i++) {
                    if (i < originalBuf.length)
                        temp[i] = originalBuf[i];
                    else
                        temp[i] = 0;
                }
                if (type == 0)
                    buff = this.getDeviceAPI().fips_encryption_decryption(temp, temp.length, jkey, jkey.length, jmode);
                else
                    buff = this.getDeviceAPI().fips_encryption_decryption_EX(temp, temp.length, jkey, jkey.length,
                            jmode, mContext, type);
            } else {
                // When jdlen is already a multiple of 8, the whole originalBuf is passed with its
                // own length rather than jdlen.
                if (type == 0)
                    buff = this.getDeviceAPI().fips_encryption_decryption(originalBuf, originalBuf.length, jkey,
                            jkey.length, jmode);
                else
                    buff = this.getDeviceAPI().fips_encryption_decryption_EX(originalBuf, originalBuf.length, jkey,
                            jkey.length, jmode, mContext, type);
            }
            // Native reply: byte 0 is the status (0 means ok), bytes 1–2 the output length high
            // byte first, then the output. For example, 0x00 0x10 returns 16 bytes from index 3.
            if (buff[0] == 0) {
                int length = (buff[1] & 0xff) * 256 + (buff[2] & 0xff);
                return Arrays.copyOfRange(buff, 3, length + 3);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 读取sd卡的cid信息
     * 
     * @return
     */
    private String getP() {
        java.io.BufferedReader stdout = null;
        String strid = "";
        java.io.OutputStream os = null;
        Process process;
        try {
            // Runs the command in a sh child process and reads only the first output line. An
            // IOException or no output yields an empty string, which makes the key-from-getP
            // overloads return null.
            String command = "cat /sys/class/mmc_host/mmc*/mmc1:*/cid";
            process = Runtime.getRuntime().exec("sh");
            os = process.getOutputStream();
            stdout = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream()));
            if (os != null && stdout != null) {
                os.write(command.getBytes());
                os.write("\n".getBytes());
                os.flush();
                // The exit line lets the shell end after the command; the first output line is
                // read after it is written.
                os.write("exit\n".getBytes());
                strid = stdout.readLine();
                if (strid == null || strid.length() <= 0) {
                    strid = "";
                }
            }
        } catch (java.io.IOException e) {
            Log.d(TAG, "IOException " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Errors while closing the streams are ignored.
            try {
                if (stdout != null)
                    stdout.close();
                if (os != null)
                    os.close();
            } catch (Exception e) {
            }
        }
        return strid;
    }

}
