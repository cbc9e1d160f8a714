/*
 * Drives a fingerprint module through DeviceAPI native calls. It runs capture, PK-comp capture,
 * template verification, enrollment and identification one at a time on worker threads. Each
 * public start method checks the shared runing flag, raises operation and launches a worker. The
 * worker starts a MorphoMessage poller and, when a timeout is set, a TimeOutThread, then makes one
 * blocking native call, parses the reply bytes and clears runing. Progress codes and final results
 * travel as Messages to one Handler, which unpacks them by what and arg1 and calls the matching
 * registered callback. init opens and powers the module before the start methods are used, and
 * free powers it off.
 */
package com.rscja.deviceapi;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

import java.util.Arrays;

public class FingerprintWithMorpho extends Device
{
    private static final String TAG = "DeviceAPI_Fingerprint";
    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static FingerprintWithMorpho single = null;

    private static boolean isDebug = StringUtility.DEBUG;
    /**
     * Set by every start method before its worker starts, and cleared by the worker when it
     * finishes. The MorphoMessage and TimeOutThread loops poll this flag and stop once it is
     * false, or once operation shows that a later start has begun another operation.
     */
    private static volatile boolean runing = false;

    /**
     * Raised by every start method before it sets runing, and read by the helper threads when the
     * worker creates them.
     */
    private static volatile int operation = 0;

    /**
     * Sequence value handed to native calls through getCount. Each worker sets it to 0x100 first,
     * so the following getCount wraps it and passes 0.
     */
    private char mCount = 0x00;

    /**
     * One callback per operation type. sendMsg and onComplete skip posting for enroll, capture and
     * identification when the matching callback is null, and the handler also checks for null
     * before calling.
     */
    private PtCaptureCallBack ptCaptureCallBack = null;
    private TemplateVerifyCallBack templateVerifyCallBack = null;
    private EnrollCallBack enrollCallBack = null;
    private IdentificationCallBack identificationCallBack = null;

    /**
     * Operation type codes, used both as Message.what and as the key that selects which callback
     * receives a message.
     */
    private final int iGRAB = 1;
    private final int iENROLLL = 2;
    private final int iPTCAPTURE = 3;
    private final int iIDENTIFICATION = 4;
    private final int iTEMPLATEVERIFY = 5;

    /**
     * Result codes delivered to callbacks as the final status argument, carried in Message.arg2.
     */
    private int RESULT_STATUS_SUCCESS = 0;
    private int RESULT_STATUS_CANCEL = -2;
    private int RESULT_STATUS_FAILURE = -1;
    private int RESULT_STATUS_NO_MATCH = -3;

    private final int RESULT_DATA = 0x01;
    /**
     * Message.arg1 values: RESULT_MSG carries a progress status in obj, and RESULT_COMPLETE
     * carries the final result in obj with the result code in arg2.
     */
    private final int RESULT_MSG = 0x02;
    private final int RESULT_COMPLETE = 0x03;

    protected DeviceConfiguration config;

    /**
     * Returns the single shared instance, creating it on the first call. Construction reads the
     * fingerprint device configuration and can throw ConfigurationException; in that case single
     * stays null and the next call tries again.
     */
    public static synchronized FingerprintWithMorpho getInstance() throws ConfigurationException
    {
        if(single == null)
        {
            synchronized (FingerprintWithMorpho.class)
            {
                if(single == null)
                {
                    single = new FingerprintWithMorpho();
                }
            }
        }

        return single;
    }

    protected FingerprintWithMorpho() throws ConfigurationException
    {
        // The device name and UART from this configuration are what init and free pass to the
        // native layer.
        this.config = DeviceConfiguration.builderFingerprintConfiguration();
    }

    /**
     * Worker for startPtCapture. It captures one finger through MorphoCapture and reports the
     * extracted data to ptCaptureCallBack.
     */
    class ThreadPtCapture extends Thread
    {
        char encryptflag = 0x00;
        int resultCode = RESULT_STATUS_FAILURE;

        private ThreadPtCapture(boolean flag) {
            // true maps to flag 0x01 and false to 0x00, which is passed straight to the native
            // capture call.
            if(flag)
                encryptflag = 0x01;
            else
                encryptflag = 0x00;
        }

        @Override
        public void run() {
            // The poller and timeout thread are built here, after the start method has raised
            // operation, so the op value each one captures matches the current operation.
            Thread threadMorphoMessage = new MorphoMessage(iPTCAPTURE);
            threadMorphoMessage.start();

            // timeOut stays 0 until setTimeOut succeeds, so by default no timeout thread runs and
            // the capture waits as long as the native call does.
            if(timeOut > 0) {
                Thread t = new TimeOutThread(timeOut);
                t.start();
            }

            byte[] data = getData(encryptflag);


            // A null array means the status was not 0. The resultCode set in getData goes to the
            // callback as its status code.
            if(data == null)
            {
                onComplete(false, "", "", data, resultCode, iPTCAPTURE);
            } else
            {
                onComplete(true, "", "", data, resultCode, iPTCAPTURE);
            }

            // Cleared only after the completion message is posted. Clearing it also ends the
            // poller and timeout loops for this operation.
            runing = false;
        }

        private byte[] getData(char encryptflag)
        {
            byte[] data = null;
            // 0x100 plus the increment in getCount exceeds 0xff, so getCount resets the value and
            // returns 0 for this call.
            mCount = (char) 0x100;
            byte[] buff = morphoCapture(getCount(), encryptflag);
            // Reply layout is a 4-byte status, a 4-byte template length, then the template. For
            // example, status 0 with length 512 copies bytes 8 through 519.
            int iStatus = StringUtility.bytesToInt(Arrays.copyOfRange(buff, 0, 4));
            if(iStatus < 0)
            {
                resultCode = RESULT_STATUS_FAILURE;
                // Negative and positive non-zero statuses are both forwarded as progress messages,
                // and both leave data null.
                sendMsg(iStatus, iPTCAPTURE);
            } else if(iStatus == 0)
            {
                resultCode = RESULT_STATUS_SUCCESS;
                sendMsg(0, iPTCAPTURE);

                int templateSize = StringUtility.bytesToInt(Arrays.copyOfRange(buff, 4, 8));
                data = Arrays.copyOfRange(buff, 8, templateSize + 8);

            } else
            {
                resultCode = RESULT_STATUS_FAILURE;
                sendMsg(iStatus, iPTCAPTURE);
            }

            return data;
        }
    }

    /**
     * Same flow as ThreadPtCapture but calls MorphoCapturePKComp. Results are reported under
     * iPTCAPTURE, so the same ptCaptureCallBack receives them.
     */
    class ThreadPtCapturePKComp extends Thread
    {
        char encryptflag = 0x00;
        int resultCode = RESULT_STATUS_FAILURE;

        private ThreadPtCapturePKComp(boolean flag) {
            if(flag)
                encryptflag = 0x01;
            else
                encryptflag = 0x00;
        }

        @Override
        public void run() {
            Thread threadMorphoMessage = new MorphoMessage(iPTCAPTURE);
            threadMorphoMessage.start();

            if(timeOut > 0) {
                Thread t = new TimeOutThread(timeOut);
                t.start();
            }

            byte[] data = getData(encryptflag);


            if(data == null)
            {
                onComplete(false, "", "", data, resultCode, iPTCAPTURE);
            } else
            {
                onComplete(true, "", "", data, resultCode, iPTCAPTURE);
            }

            runing = false;
        }

        private byte[] getData(char encryptflag)
        {
            byte[] data = null;
            mCount = (char) 0x100;
            // Native PK-comp capture, parsed with the same status, length and data layout as the
            // plain capture.
            byte[] buff = morphoCapturePKComp(getCount(), encryptflag);
            int iStatus = StringUtility.bytesToInt(Arrays.copyOfRange(buff, 0, 4));
            if(iStatus < 0)
            {
                resultCode = RESULT_STATUS_FAILURE;
                sendMsg(iStatus, iPTCAPTURE);
            } else if(iStatus == 0)
            {
                resultCode = RESULT_STATUS_SUCCESS;
                sendMsg(0, iPTCAPTURE);

                int templateSize = StringUtility.bytesToInt(Arrays.copyOfRange(buff, 4, 8));
                data = Arrays.copyOfRange(buff, 8, templateSize + 8);

            } else
            {
                resultCode = RESULT_STATUS_FAILURE;
                sendMsg(iStatus, iPTCAPTURE);
            }

            return data;
        }
    }

    /**
     * Worker for startTemplateVerify. It sends the given template to MorphoVerifyPKComp and
     * reports success only for status 0.
     */
    class ThreadTemplateVerify extends Thread
    {
        byte[] template_data = null;

        public ThreadTemplateVerify(byte[] template_data) {
            this.template_data = template_data;
        }

        @Override
        public void run() {
            Thread threadMorphoMessage = new MorphoMessage(iTEMPLATEVERIFY);
            threadMorphoMessage.start();

            if(timeOut > 0) {
                Thread t = new TimeOutThread(timeOut);
                t.start();
            }

            boolean result = getData(this.template_data);
            if(result)
            {
                onComplete(true, "", "", null, RESULT_STATUS_SUCCESS, iTEMPLATEVERIFY);
            } else
            {
                onComplete(false, "", "", null, RESULT_STATUS_FAILURE, iTEMPLATEVERIFY);
            }
            runing = false;
        }

        public boolean getData(byte[] template_data)
        {
            mCount = (char) 0x100;
            // The full array length is passed as the template length.
            byte[] iStatus = MorphoVerifyPKComp(getCount(), template_data, template_data.length);
            // The whole native reply is read as a single int status.
            int result = StringUtility.bytesToInt(iStatus);

            // isCallBackNULL has no template-verify case, so this message is posted whether or not
            // a callback is set; the handler then checks templateVerifyCallBack before using it.
            sendMsg(result, iTEMPLATEVERIFY);
            return (result == 0);
        }
    }

    /**
     * Worker for startEnroll. It validates the id and name, then enrolls through morphoEnroll.
     */
    class ThreadEnroll extends Thread
    {
        int id;
        String Name = "";

        private ThreadEnroll(int id, String Name)
        {
            this.id = id;
            this.Name = Name;
        }

        @Override
        public void run() {
            // A negative id or empty name is rejected without contacting the module and without
            // starting the poller or timeout thread. The worker reports 203 ("failure" in
            // getStatusMsg) and a failed completion, and still clears runing.
            if((id >= 0) && (!Name.isEmpty()))
            {
                Thread threadMorphoMessage = new MorphoMessage(iENROLLL);
                threadMorphoMessage.start();

                if(timeOut > 0) {
                    Thread t = new TimeOutThread(timeOut);
                    t.start();
                }

                boolean result = enroll();

                if(result)
                {
                    onComplete(true, "", "", null, RESULT_STATUS_SUCCESS, iENROLLL);
                } else
                {
                    onComplete(false, "", "", null, RESULT_STATUS_FAILURE, iENROLLL);
                }
                runing = false;
            } else
            {
                sendMsg(203, iENROLLL);
                onComplete(false, "", "", null, RESULT_STATUS_FAILURE, iENROLLL);
                runing = false;
            }
        }

        private boolean enroll()
        {
            boolean result = false;
            mCount = (char) 0x100;
            // morphoEnroll returns 0 on success or the native error code otherwise.
            int iStatus = morphoEnroll(id, Name, getCount());
            // The status is posted as progress before the success decision. For example, 0xf8
            // reaches messageInfo as "User has already been enrolled." and is then followed by
            // onComplete(false).
            sendMsg(iStatus, iENROLLL);
            // Only status 0 counts as success; positive and negative codes both fail.
            if(iStatus >= 0)
            {
                if(iStatus == 0)
                    result = true;
                else
                    result = false;
            } else
            {
                result = false;
            }
            return result;
        }
    }

    /**
     * Worker for startIdentification. It asks the module to match the finger against its stored
     * users and reports the matched id and name.
     */
    class ThreadIdentification extends Thread
    {

        public ThreadIdentification() {

        }

        @Override
        public void run() {

            Thread threadMorphoMessage = new MorphoMessage(iIDENTIFICATION);
            threadMorphoMessage.start();


            if(timeOut > 0) {
                Thread t = new TimeOutThread(timeOut);
                t.start();
            }
            String[] reslut = getData();
            if(isDebug)
            {
                Log.i(TAG, "getData()执行完成");
            }

            // A null result is reported as RESULT_STATUS_NO_MATCH (-3), not as the generic failure
            // code.
            if(reslut == null)
            {
                onComplete(false, "", "", null, RESULT_STATUS_NO_MATCH, iIDENTIFICATION);
            } else
            {
                onComplete(true, reslut[0], reslut[1], null, RESULT_STATUS_SUCCESS, iIDENTIFICATION);
            }
            runing = false;
        }

        public String[] getData() {
            mCount = (char) 0x100;
            // morphoIdentify returns {id, name} on success, or a one-element array holding the
            // status as text.
            String[] result = morphoIdentify(getCount());

            if(result.length == 2)
            {
                if(isDebug)
                {
                    Log.i(TAG, "ThreadIdentification 11");
                }
                sendMsg(0, iIDENTIFICATION);
            } else
            {
                if(isDebug)
                {
                    Log.i(TAG, "ThreadIdentification 22");
                }
                // Parses the status back from its text, so for example {"-8"} is forwarded as -8.
                sendMsg(Integer.parseInt(result[0]), iIDENTIFICATION);
                result = null;
            }

            return result;
        }
    }

    /**
     * Polls the module's live finger status while an operation runs and forwards each change as a
     * progress message of the given type.
     */
    private class MorphoMessage extends Thread
    {

        int type = iPTCAPTURE;
        /**
         * Captures operation when constructed. If a later start raises operation, this loop ends
         * even though runing is true again.
         */
        int op = operation;

        public MorphoMessage(int itype) {
            this.type = itype;
        }

        @Override
        public void run() {
            // Starts at 0, so an initial status of 0 is never forwarded; only later changes are.
            int oldstatus = 0;
            while(runing && op == operation)
            {
                int isstatus = getDeviceAPI().MorphoFingerMessage();
                // A reading of -1 is skipped and leaves oldstatus unchanged, so the next real
                // status is compared against the last forwarded one.
                if(isstatus != -1)
                {
                    if(oldstatus != isstatus)
                    {
                        oldstatus = isstatus;
                        sendMsg(oldstatus, type);
                        if(isDebug)
                        {
                            Log.i(TAG, "MorphoMessage  isstatus=" + isstatus);
                        }

                    }
                }
                try {
                    // Polls every 20 ms. An interrupt only prints the stack trace and the loop
                    // continues.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks the module to stop once the configured time passes, unless the operation finishes or is
     * superseded first.
     */
    private class TimeOutThread extends Thread
    {
        int timeOut = 0;
        /**
         * The start time is taken at construction, in the worker just before its native call
         * begins.
         */
        long startTime = System.currentTimeMillis();
        int op = operation;

        public TimeOutThread(int timeOut) {
            // Converts seconds to milliseconds: setTimeOut(5) gives 5000 ms.
            this.timeOut = timeOut * 1000;
        }

        @Override
        public void run() {

            if(isDebug)
            {
                Log.i(TAG, "开始超时时间线程 runing=" + runing);
            }
            while (runing && op == operation)
            {
                long curTime = System.currentTimeMillis();
                // The check is strictly greater than the limit, so with 5000 ms the stop fires on
                // the first 50 ms check after 5000 ms have elapsed.
                if(curTime - startTime > timeOut)
                {
                    if(isDebug)
                    {
                        Log.i(TAG, "已经超时停止采集TimeOutThread====>  stopPtCapture=");
                    }
                    // The worker thread is not interrupted. It completes through its usual path
                    // once its native call returns.
                    morphoStop();

                    return;
                } else
                {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if(isDebug)
            {
                Log.i(TAG, "指纹采集成功,停止超时时间线程 runing=" + runing);
            }

        }
    }

    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that first built the singleton, and every callback runs on that thread.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            if(isDebug)
            {
                Log.i(TAG, "handler---->handleMessage");
            }
            if(msg.what == iGRAB)
            {

            } else if(msg.what == iENROLLL)
            {
                if(enrollCallBack != null)
                {
                    switch (msg.arg1) {
                        case RESULT_MSG:
                            // obj is the boxed status from sendMsg, turned back into an int
                            // through its string form.
                            int codeID = Integer.parseInt(msg.obj.toString());
                            enrollCallBack.messageInfo(getStatusMsg(codeID), codeID);
                            break;

                        case RESULT_COMPLETE:
                            // For enroll, obj is the Boolean success flag set in onComplete.
                            boolean reuslt = Boolean.parseBoolean(msg.obj.toString());

                            enrollCallBack.onComplete(reuslt, msg.arg2);
                            break;
                    }
                }
            } else if(msg.what == iPTCAPTURE)
            {
                if(ptCaptureCallBack != null)
                {
                    switch (msg.arg1) {
                        case RESULT_MSG:
                            int codeID = Integer.parseInt(msg.obj.toString());
                            ptCaptureCallBack.messageInfo(getStatusMsg(codeID), codeID);
                            break;

                        case RESULT_COMPLETE:
                            // For capture, obj is the extracted data array, or null on failure.
                            byte[] reuslt = (byte[]) msg.obj;
                            if(reuslt == null)
                            {
                                ptCaptureCallBack.onComplete(false, null, msg.arg2);
                            } else
                            {
                                ptCaptureCallBack.onComplete(true, reuslt, msg.arg2);
                            }
                            break;
                    }
                }
            } else if(msg.what == iIDENTIFICATION)
            {
                if(isDebug)
                {
                    Log.i(TAG, "iIDENTIFICATION");
                }
                if(identificationCallBack == null)
                {
                    if(isDebug)
                    {
                        Log.i(TAG, "identificationCallBack==null");
                    }
                } else
                {
                    if(isDebug)
                    {
                        Log.i(TAG, "identificationCallBack2222 msg.arg1=" + msg.arg1);
                    }

                    switch (msg.arg1) {
                        case RESULT_MSG:
                            if(isDebug)
                            {
                                Log.i(TAG, "发送消息");
                            }
                            int codeID = Integer.parseInt(msg.obj.toString());
                            identificationCallBack.messageInfo(getStatusMsg(codeID), codeID);
                            if(isDebug)
                            {
                                Log.i(TAG, "发送消息完成");
                            }
                            break;

                        case RESULT_COMPLETE:
                            String[] reuslt = (String[]) msg.obj;

                            if(reuslt != null)
                            {
                                // The id text is converted with Integer.parseInt before reaching
                                // the callback. A failed identification gives id -1 and an empty
                                // name instead.
                                identificationCallBack.onComplete(true, Integer.parseInt(reuslt[0]), reuslt[1],msg.arg2);
                            } else
                            {
                                identificationCallBack.onComplete(false, -1, "",msg.arg2);
                            }
                            break;
                    }
                }
            } else if(msg.what == iTEMPLATEVERIFY)
            {
                if(templateVerifyCallBack != null)
                {
                    switch (msg.arg1) {
                        case RESULT_MSG:
                            int codeID = Integer.parseInt(msg.obj.toString());
                            templateVerifyCallBack.messageInfo(getStatusMsg(codeID), codeID);
                            break;

                        case RESULT_COMPLETE:
                            // Uses the same Boolean success convention as enroll.
                            boolean reuslt = Boolean.parseBoolean(msg.obj.toString());

                            templateVerifyCallBack.onComplete(reuslt, msg.arg2);
                            break;
                    }
                }
            }
        }
    };

    /**
     * Every native call goes through this accessor, which returns the shared DeviceAPI instance.
     */
    protected DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }

    public synchronized boolean init()
    {
        boolean result = false;
        // Opens the module on the configured device and UART at 9600 baud; a return of 0 means
        // success.
        int iret = getDeviceAPI().MorphoFingerInit(config.getDeviceName(), config.getUart(), 9600);
        if(iret == 0)
        {
            Log.i(TAG, "initMorpho() succ");
            // After success, marks power on and blocks the caller for 1500 ms before returning
            // true.
            setPowerOn(true);
            result = true;

            try {
                Thread.currentThread().sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else
        {
            Log.e(TAG, "initMorpho() err:" + iret);
            result = false;
        }

        return result;
    }

    public boolean free()
    {
        boolean result = false;
        // Releases the configured device and marks power off when the native call returns 0.
        int iret = getDeviceAPI().MorphoFingerFree(config.getDeviceName());
        if(iret == 0)
        {
            Log.i(TAG, "free() succ");
            setPowerOn(false);
            result = true;
        } else
        {
            Log.e(TAG, "free() err:" + iret);
            result = false;
        }

        return result;
    }

    /**
     * Each setter simply replaces the stored callback; passing null stops delivery for that type.
     */
    public void setPtCaptureCallBack(PtCaptureCallBack callBack) {
        ptCaptureCallBack = callBack;
    }

    public void setTemplateVerifyCallBack(TemplateVerifyCallBack callBack) {
        templateVerifyCallBack = callBack;
    }

    public void setPtEnrollCallBack(EnrollCallBack callBack) {
        enrollCallBack = callBack;
    }

    public void setIdentificationCallBack(IdentificationCallBack callBack) {
        identificationCallBack = callBack;
    }

    /**
     * Returns true only when the type is enroll, capture or identification and its callback is
     * null. Template verify and any other type always yield false.
     */
    private boolean isCallBackNULL(int what) {
        boolean result = true;
        if(what == iENROLLL && enrollCallBack == null)
        {
            if(isDebug)
            {
                Log.i(TAG, "what==iENROLLL && enrollCallBack==null");
            }
        } else if(what == iPTCAPTURE && ptCaptureCallBack == null)
        {
            if(isDebug)
            {
                Log.i(TAG, "what==iPTCAPTURE && ptCaptureCallBack==null");
            }
        } else if(what == iIDENTIFICATION && identificationCallBack == null)
        {
            if(isDebug)
            {
                Log.i(TAG, "what==iIDENTIFICATION && identificationCallBack==null");
            }
        } else
        {
            result = false;
        }
        return result;
    }

    /**
     * Posts a RESULT_MSG progress message whose obj is the status boxed as an Integer.
     */
    private void sendMsg(int status, int what) {
        if(!isCallBackNULL(what))
        {
            if(isDebug)
            {
                Log.i(TAG, "iStatus=" + status);
            }
            Message msg = Message.obtain();
            msg.arg1 = RESULT_MSG;
            msg.what = what;
            msg.obj = status;
            handler.sendMessage(msg);
        }
    }

    /**
     * Posts the RESULT_COMPLETE message with resultCode in arg2. obj depends on the type: the
     * Boolean success flag for enroll and template verify, the data array for capture, and {id,
     * name} or null for identification.
     */
    private void onComplete(boolean success, String id, String name, byte[] data, int resultCode, int what)
    {
        if(isDebug)
        {
            Log.i(TAG, "---------onComplete-------------");
        }
        if(!isCallBackNULL(what))
        {
            Message msg = Message.obtain();
            msg.what = what;
            msg.arg1 = RESULT_COMPLETE;
            msg.arg2 = resultCode;

            switch (what) {

                case iENROLLL:
                    msg.obj = success;
                    break;
                case iPTCAPTURE:
                    msg.obj = data;
                    break;
                case iIDENTIFICATION:
                    if(success)
                        msg.obj = new String[]{id, name};
                    else
                        msg.obj = null;
                    break;
                case iTEMPLATEVERIFY:
                    msg.obj = success;
                    break;
            }

            handler.sendMessage(msg);
        }
    }

    /**
     * If another operation is running, only 202 ("Fingerprint module busy") is posted. Otherwise
     * operation is raised and runing set before the worker starts, so the helper threads see the
     * new operation number and a true flag.
     */
    public synchronized void startPtCapture(boolean encryptflag) {
        if(isDebug)
        {
            Log.i(TAG, "StartPtCapture =>runing=" + runing);
        }
        if(runing)
        {
            sendMsg(202, iPTCAPTURE);
        } else
        {
            operation++;
            runing = true;
            new ThreadPtCapture(encryptflag).start();
        }
    }

    /**
     * PK-comp variant of startPtCapture, with the same busy check and start order.
     */
    public synchronized void startPtCapturePKComp(boolean encryptflag) {
        if(isDebug)
        {
            Log.i(TAG, "StartPtCapture =>runing=" + runing);
        }
        if(runing)
        {
            sendMsg(202, iPTCAPTURE);
        } else
        {
            operation++;
            runing = true;
            new ThreadPtCapturePKComp(encryptflag).start();
        }
    }

    /**
     * Only type 0 is accepted. Any other type posts 203 even when idle, and the busy check only
     * comes after that.
     */
    public synchronized void startTemplateVerify(byte[] template, int type) {
        if(isDebug)
        {
            Log.i(TAG, "StartTemplateVerify =>runing=" + runing);
        }
        if(type != 0)
        {
            sendMsg(203, iTEMPLATEVERIFY);
        } else if(runing)
        {
            sendMsg(202, iTEMPLATEVERIFY);
        } else
        {
            operation++;
            runing = true;
            new ThreadTemplateVerify(template).start();
        }
    }

    /**
     * Same busy check and start order as the other start methods; id and name are validated in the
     * worker.
     */
    public synchronized void startEnroll(int id, String name) {
        if(isDebug)
        {
            Log.i(TAG, "startEnroll =>runing=" + runing);
        }
        if(runing)
        {
            sendMsg(202, iENROLLL);
        } else
        {
            operation++;
            runing = true;
            new ThreadEnroll(id, name).start();
        }
    }

    /**
     * Busy check and start order as in startPtCapture.
     */
    public synchronized void startIdentification() {
        if(isDebug)
        {
            Log.i(TAG, "startIdentify =>runing=" + runing);
        }
        if(runing)
        {
            sendMsg(202, iIDENTIFICATION);
        } else
        {
            operation++;
            runing = true;
            new ThreadIdentification().start();
        }
    }


    /**
     * Returns true only when MorphoStop reports 0.
     */
    private boolean morphoStop() {
        return getDeviceAPI().MorphoStop() == 0;
    }

    private byte[] morphoCapture(char flag, char encryptflag) {
        return getDeviceAPI().MorphoCapture(flag, encryptflag);
    }

    private byte[] morphoCapturePKComp(char flag, char encryptflag) {
        return getDeviceAPI().MorphoCapturePKComp(flag, encryptflag);
    }

    /**
     * Builds the id and name as character arrays, each prefixed with its length, then passes them
     * with the sequence flag to MorphoEnroll.
     */
    private int morphoEnroll(int UserID, String FirstName, char flag) {
        // The id is sent as its decimal text.
        char[] id = new StringBuilder(String.valueOf(UserID)).toString().toCharArray();
        char[] firstName = FirstName.toCharArray();

        // length-prefixed id and name buffers
        char[] user = new char[id.length + 1];
        char[] name = new char[firstName.length + 1];

        // For example, UserID 42 becomes {2, '4', '2'}, and a name of length n becomes n followed
        // by its n characters.
        user[0] = (char) id.length;
        for (int i = 0; i < id.length; i++) {
            user[i + 1] = id[i];
        }

        name[0] = (char) firstName.length;
        for (int i = 0; i < firstName.length; i++) {
            name[i + 1] = firstName[i];
        }
        // Returns 0 on success; any other native result is returned unchanged.
        int iret = getDeviceAPI().MorphoEnroll(flag, user, name);
        if(iret == 0)
        {
            Log.i(TAG, "morphoEnroll() succ");
            return 0x00;
        } else
        {
            Log.e(TAG, "morphoEnroll() err:" + iret);
            return iret;
        }
    }

    private byte[] MorphoVerifyPKComp(char processflag, byte[] jfgbuf, int jfglen) {
        return getDeviceAPI().MorphoVerifyPKComp(processflag, jfgbuf, jfglen);
    }

    private String[] morphoIdentify(char processflag)
    {
        if(isDebug)
        {
            Log.i(TAG, "morphoIdentify() begin");
        }
        byte[] result = getDeviceAPI().MorphoIdentify(processflag);
        if(isDebug)
        {
            Log.i(TAG, "morphoIdentify() end");
        }

        // layout: status(4), id length(1), id, name length(1), name
        int iStatus = StringUtility.bytesToInt(Arrays.copyOfRange(result, 0, 4));
        String[] resultS;
        if(iStatus == 0)
        {
            // For example, with an id length byte of 2 at index 4, the id is bytes 5 and 6, the
            // name length is read at index 7 and the name starts at index 8.
            int idIndex = 4;
            idIndex += 1;
            // & 0xff reads the length byte as unsigned, so lengths run from 0 to 255.
            int IDlength = result[idIndex - 1] & 0xff;
            byte[] id = Arrays.copyOfRange(result, idIndex, idIndex + IDlength);

            idIndex += IDlength;
            idIndex += 1;
            int Namelength = result[idIndex - 1] & 0xff;
            byte[] fName = Arrays.copyOfRange(result, idIndex, idIndex + Namelength);

            char[] idc = StringUtility.bytesTochars(id, id.length);
            char[] name = StringUtility.bytesTochars(fName, fName.length);
            resultS = new String[]{new String(idc), new String(name)};
            if(isDebug)
            {
                Log.i(TAG, "morphoIdentify() ok");
            }
        } else
        {
            Log.e(TAG, "morphoIdentify() err:" + iStatus);
            // A failure status is carried as text in a one-element array. The worker tells it
            // apart from success by the array length.
            resultS = new String[]{String.valueOf(iStatus)};
        }
        return resultS;
    }

    private boolean morphoCancel() {
        return getDeviceAPI().MorphoCancel() == 0;
    }

    /**
     * Reads the module descriptor, using the same status, 4-byte length and bytes layout as
     * capture. Returns "" when the status is not 0.
     */
    public synchronized String getMorphoDescriptor() {
        String info = "";
        byte[] result = getDeviceAPI().MorphoDescriptor();
        int iStatus = StringUtility.bytesToInt(Arrays.copyOfRange(result, 0, 4));
        if(iStatus == 0)
        {
            int productLength = StringUtility.bytesToInt(Arrays.copyOfRange(result, 4, 8));
            byte[] product = Arrays.copyOfRange(result, 8, productLength + 8);
            // Decoded with the platform default charset.
            info = new String(product);
        }
        return info;
    }

    /**
     * Loads a key after fitting it to exactly 24 bytes. Null or empty input returns false without
     * a native call.
     */
    public synchronized boolean setMorphoLoadKs(byte[] keybuf) {
        if(keybuf == null)
            return false;
        if(keybuf.length == 0)
            return false;

        boolean result = false;
        byte[] tempKey = new byte[24];
        // For example, 32 bytes are cut to the first 24. 16 bytes fill the front of a fresh
        // 24-byte array and its last 8 stay zero. Exactly 24 bytes are passed as given.
        if(keybuf.length > 24)
        {
            tempKey = Arrays.copyOfRange(keybuf, 0, 24);
        } else if(keybuf.length < 24)
        {
            for (int k = 0; k < keybuf.length; k++) {
                tempKey[k] = keybuf[k];
            }
        } else {
            tempKey = keybuf;
        }

        if(getDeviceAPI().MorphoLoadKs(tempKey) == 0) {
            result = true;
        }

        return result;
    }

    /**
     * Uses the same reply layout and empty-string fallback as getMorphoDescriptor, reading from
     * MorphoPIDSN.
     */
    public synchronized String getMorphoPIDSN() {
        String info = "";
        byte[] result = getDeviceAPI().MorphoPIDSN();

        int iStatus = StringUtility.bytesToInt(Arrays.copyOfRange(result, 0, 4));
        if(iStatus == 0)
        {
            int productLength = StringUtility.bytesToInt(Arrays.copyOfRange(result, 4, 8));
            byte[] product = Arrays.copyOfRange(result, 8, productLength + 8);
            info = new String(product);
        }

        return info;
    }

    /**
     * Refused while an operation runs. Otherwise returns true only when the native erase returns
     * 0.
     */
    public synchronized boolean morphoEraseAllBase() {
        return (!runing) && (getDeviceAPI().MorphoEraseAllBase() == 0);
    }

    public synchronized int getMorphoSecurityLevel() {
        // Returns -1 while an operation runs; otherwise the native value is returned unchanged.
        if(runing) return -1;
        return getDeviceAPI().MorphoGetSecurityLevel();
    }

    public synchronized boolean setMorphoSecurityLevel(int level) {
        // Accepts only levels 0 to 2, and only while idle. Anything else returns false without a
        // native call.
        if(!runing)
            if((level >= 0) && (level <= 2))
                return getDeviceAPI().MorphoSetSecurityLevel(level) == 0;
        return false;
    }

    /**
     * Increments and wraps past 0xff to 0, so values run from 0 to 255. For example, 0xff becomes
     * 0x100 and then resets to 0, while 0x05 becomes 0x06. It is synchronized on the instance,
     * like the public methods.
     */
    private synchronized char getCount() {
        mCount++;
        if(mCount > 0xff) {
            mCount = 0x00;
        }

        return mCount;
    }

    /**
     * Maps status codes to text. Negative codes, 0 and the listed positive codes have fixed
     * strings, and any other code returns its number after a prefix. 202 and 203 are the codes
     * this class posts itself, for busy and for rejected input.
     */
    public synchronized String getStatusMsg(int status) {
        String msg;
        switch (status) {
            case -12:
                msg = "The flash can not be accessed";
                break;
            case -11:
                msg = "The database is empty.";
                break;
            case -10:
                msg = "The database is full";
                break;
            case -9:
                msg = "Security Protection Triggered";
                break;
            case -8:
                msg = "Authentication or Identification failed.";
                break;
            case -7:
                msg = "An ILV error occurred, An unexpected error occurred during the execution of the command.";
                break;
            case -6:
                msg = "Async_Event failed";
                break;
            case -5:
                msg = "Analyse ILV failed";
                break;
            case -4:
                msg = "Receive ILV answer  failed";
                break;
            case -3:
                msg = "ILV Send  failed";
                break;
            case -2:
                msg = "ILV_AddValue  failed";
                break;
            case -1:
                msg = "ILV_Init failed";
                break;
            case 0:
                msg = "success";
                break;
            case 6:
                msg = "Bad fingerprint quality.";
                break;
            case 34:
                msg = "False Finger (or dead finger) suspected.";
                break;
            case 35:
                msg = "Unable to capture the fingerprint because the sensor.";
                break;
            case 100:
                msg = "Processing, please keep finger on the sensor";
                break;
            case 101:
                msg = "User must move his finger up.";
                break;
            case 102:
                msg = "User must move his finger down. ";
                break;
            case 103:
                msg = "User must move his finger to the left. ";
                break;
            case 104:
                msg = "User must move his finger to the right. ";
                break;
            case 105:
                msg = "Finger image is too small. ";
                break;
            case 106:
                msg = "Possible latent fingerprint. The fingerprint detected on the sensor is at the same place as a previous fingerprint acquisition.";
                break;
            case 107:
                msg = "Remove your finger";
                break;
            case 108:
                msg = " The whole finger acquisition is completed with success.";
                break;
            case 109:
                msg = " The finger has been detected by hardware DTPR.";
                break;
            case 110:
                msg = "Processing, please keep finger on the sensor";
                break;
            case 0xb8:
                msg = "Cryptographic key not found.";
                break;
            case 201:
                msg = "stop";
                break;
            case 202:
                msg = "Fingerprint module busy";
                break;
            case 203:
                msg = "failure";
                break;
            case 204:
                msg = "Time Out.";
                break;
            case 0xf8:
                msg = "User has already been enrolled.";
                break;
            case 0xfc:
                msg = "UserID is not valid.";
                break;
            case 0xff:
                msg = "An unexpected error occurred during the execution of the command.";
                break;
            default:
                msg = "Message codes：" + status;
                break;
        }
        return msg;
    }

    /**
     * Accepts only values of at least 5 seconds, and only while idle. The value applies to
     * operations started afterwards, through TimeOutThread.
     */
    public synchronized boolean setTimeOut(int time) {
        if((time < 5) || (runing))
            return false;

        timeOut = time;

        return true;
    }

    /**
     * Timeout in seconds; 0 means no timeout thread is started.
     */
    private int timeOut = 0;

    /**
     * Capture callbacks, invoked on the handler's thread. messageInfo receives getStatusMsg text
     * plus the raw code, and onComplete receives the success flag, the data and a RESULT_STATUS_*
     * code.
     */
    public interface PtCaptureCallBack
    {
        public void onComplete(boolean b, byte[] resultValue, int stutasCode);

        public void messageInfo(String msg, int stutasCode);
    }

    public interface EnrollCallBack
    {
        public void onComplete(boolean b, int stutasCode);

        public void messageInfo(String msg, int stutasCode);
    }

    public interface TemplateVerifyCallBack
    {
        public void onComplete(boolean b, int stutasCode);

        public void messageInfo(String msg, int stutasCode);
    }

    /**
     * UserID is the identified id parsed as an int, or -1 with an empty name on failure.
     */
    public interface IdentificationCallBack
    {
        public void onComplete(boolean b, int UserID, String UserName, int stutasCode);

        public void messageInfo(String msg, int stutasCode);
    }
}
