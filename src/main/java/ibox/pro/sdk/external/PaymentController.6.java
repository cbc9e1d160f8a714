package ibox.pro.sdk.external;
import android.content.Context;

import ibox.pro.sdk.external.entities.APIGetHistoryResult;
import ibox.pro.sdk.external.entities.APIResult;
import ibox.pro.sdk.external.entities.AbstractEntity;
import ibox.pro.sdk.external.entities.TransactionItem;
import java.util.Locale;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ibox.hardware.reader.IReaderHandler;
import ru.ibox.hardware.reader.ReaderListener;

public class PaymentController {

    private ReaderHelper mReaderHelper;

    private Context mAppContext;
    private volatile int mEmvRetriesCount;
    private volatile boolean mIsPaymentInProgress;
    private PaymentWorker mPaymentWorker;
    private final SessionData mSessionData;
    private PaymentHandler mPaymentHandler;

    private class Configuration extends AbstractEntity {
        public Configuration(JSONObject json) {
            super(json);
        }

        // Looks up the reader init string for the given manufacturer and phone model
        private String getConfiguration(String manufacturer, String phone) {
            // Returns null when the manufacturer or phone entry is absent or null, or when the
            // JSON does not hold an InitString there.
            try {
                if (getJSON().has(manufacturer) && !getJSON().isNull(manufacturer)
                        && getJSON().getJSONObject(manufacturer).has(phone)
                        && !getJSON().getJSONObject(manufacturer).isNull(phone)) {
                    return getJSON().getJSONObject(manufacturer).getJSONObject(phone).getString("InitString");
                }
            } catch (JSONException e) {
            }
            return null;
        }
    }

    public enum ReaderEvent {
        /**
         * ordinal() of these constants is sent as a handler message argument, so reordering them
         * changes what receivers see.
         */
        CONNECTED, DISCONNECTED, START_INIT, INIT_SUCCESSFULLY, INIT_FAILED, EJECT_CARD_TIMEOUT, SWIPE_CARD, EMV_TRANSACTION_STARTED, NFC_TRANSACTION_STARTED, WAITING_FOR_CARD, PAYMENT_CANCELED, EJECT_CARD, BAD_SWIPE, LOW_BATTERY
    }

    public enum PaymentInputType {
        SWIPE(2), CHIP(3), NFC(4), CASH(10);

        private int value;

        PaymentInputType(int value) {
            this.value = value;
        }
    }

    public enum PaymentError {
        CONNECTION_ERROR, SERVER_ERROR, TRANSACTION_NULL_OR_EMPTY, NO_SUCH_TRANSACTION, EMV_ERROR, EMV_TERMINATED, EMV_DECLINED, EMV_CANCEL, EMV_CARD_ERROR, EMV_CARD_BLOCKED, EMV_DEVICE_ERROR, EMV_CARD_NOT_SUPPORTED, EMV_ZERO_TRAN_EMV, EMV_NOT_ALLOWED, NFC_NOT_ALLOWED
    }

    /**
     * A class which contains all payment processing logic.
     */
    private class PaymentWorker extends Thread {

        private final Context appContext;
        private final PaymentContext paymentContext;
        private final CancelPaymentContext cancelPaymentContext;
        private final Object paymentLock = new Object();
        private APIResult emvSubmitResult;
        private String readerData;
        private PaymentResultContext paymentResultContext;
        private String emvTrID;

        /**
         * Three states: null means not decided yet, so the reader is asked only when the server
         * gave no answer.
         */
        private Boolean requiresSignature;
        private ReaderListener.TransactionResult trResult;
        private String batchData;
        private boolean finishEMV() {
            APIClient.APISendMessageResult emvConfirmResult = null;

            // Confirmation is only sent when card data was captured.
            if (readerData != null) {
                // At most three attempts, one second apart. The loop stops at the first non-null
                // result, whatever its error code. An interrupt ends the retries early.
                for (int retry = 0; emvConfirmResult == null && retry < 3; retry++) {
                    emvConfirmResult = APIClient.Payment.emvConfirm(mAppContext, mSessionData,
                            emvTrID, trResult, batchData);
                    if (emvConfirmResult == null || emvConfirmResult.getErrorCode() == -1) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            break;
                        }
                    }
                }
            }

            // With card data present, a failed submit returns false without reporting an error
            // here.
            if (emvSubmitResult == null || !emvSubmitResult.isValid()) {
                if (readerData == null) {
                    handleEMVError();
                }
                return false;
            }
            // For a non-approved card result, the server's confirm message is preferred over the
            // mapped EMV error.
            if (trResult != ReaderListener.TransactionResult.APPROVED) {
                if (emvConfirmResult != null) {
                    handleError(PaymentError.SERVER_ERROR, emvConfirmResult.getErrorMessage());
                } else {
                    handleEMVError();
                }
                return false;
            }

            if (!isEMVConfirmValid(emvConfirmResult)) {
                if (emvConfirmResult == null) {
                    handleError(PaymentError.CONNECTION_ERROR, null);
                } else {
                    handleError(PaymentError.SERVER_ERROR, emvConfirmResult.getErrorMessage());
                }
                return false;
            }

            // A server flag is read only while no true value is held, so an earlier true is never
            // lowered. A malformed flag leaves the previous value.
            if (emvConfirmResult.getJSON().has("RequireSignature")
                    && (requiresSignature == null || requiresSignature == false)) {
                try {
                    requiresSignature = emvConfirmResult.getJSON().getBoolean("RequireSignature");
                } catch (JSONException e) {
                }
            }

            if (emvConfirmResult.getJSON().has("Transaction")
                    && !emvConfirmResult.getJSON().isNull("Transaction")) {
                try {
                    paymentResultContext.setTransactionItem(new TransactionItem(emvConfirmResult
                            .getJSON().getJSONObject("Transaction")));
                } catch (JSONException e) {
                }
            }

            // A transaction with a blank ID counts as missing.
            if (paymentResultContext.getTransactionItem() == null
                    || paymentResultContext.getTransactionItem().getID().trim().length() == 0) {
                handleError(PaymentError.TRANSACTION_NULL_OR_EMPTY, null);
                return false;
            }
            // The reader decides only when the server sent no RequireSignature.
            if (requiresSignature == null) {
                if (inputType == PaymentInputType.NFC) {
                    requiresSignature = mReaderHelper.readerHandler.requestSignForNFC();
                } else {
                    requiresSignature = mReaderHelper.readerHandler.requestSignForEMV();
                }
            }

            if (paymentResultContext != null) {
                paymentResultContext.setRequiresSignature(requiresSignature);
            }
            return true;
        }

        private boolean finishSingleStep() {
            Thread emvConfirmThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    APIResult emvConfirmResult = null;

                    for (int retry = 0; emvConfirmResult == null && retry < 3; retry++) {
                        emvConfirmResult = APIClient.Payment.emvConfirm(mAppContext, mSessionData,
                                emvTrID, trResult, batchData);
                        if (emvConfirmResult == null || emvConfirmResult.getErrorCode() == -1) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ignored) {
                                break;
                            }
                        }
                    }
                }
            });

            // Post EMV confirm to the backend without waiting for completion.
            emvConfirmThread.start();

            // A null submit counts as a connection error when card data exists, otherwise as an
            // EMV error from the card result.
            if (emvSubmitResult == null) {
                if (readerData != null) {
                    handleError(PaymentError.CONNECTION_ERROR, null);
                } else {
                    handleEMVError();
                }
                return false;
            }

            if (!emvSubmitResult.isValid()) {
                handleError(PaymentError.SERVER_ERROR, emvSubmitResult.getErrorMessage());
                return false;
            }

            if (paymentResultContext == null
                    || paymentResultContext.getTransactionItem() == null
                    || paymentResultContext.getTransactionItem().getID().trim().length() <= 0) {
                handleError(PaymentError.TRANSACTION_NULL_OR_EMPTY, null);
                return false;
            }

            // Here the reader always decides, replacing any earlier value.
            if (inputType == PaymentInputType.NFC) {
                requiresSignature = mReaderHelper.readerHandler.requestSignForNFC();
            } else {
                requiresSignature = mReaderHelper.readerHandler.requestSignForEMV();
            }

            if (paymentResultContext != null) {
                paymentResultContext.setRequiresSignature(requiresSignature);
            }
            return true;
        }

        /**
         * Null is never valid. An invalid result with a critical flag passes only when it is
         * non-critical and its code is not -1. Without the flag, only codes 0, 5028, 5006 and 5000
         * pass.
         */
        private boolean isEMVConfirmValid(APIClient.APISendMessageResult result) {
            if (result == null) {
                return false;
            }
            if (!result.isValid()) {
                if (result.isCritical() != null) {
                    return !result.isCritical() && result.getErrorCode() != -1;
                }
                return result.getErrorCode() == 0 || result.getErrorCode() == 5028
                        || result.getErrorCode() == 5006 || result.getErrorCode() == 5000;
            }
            return true;
        }

        /**
         * Maps the reader's result to a PaymentError. Null and unlisted results become EMV_ERROR.
         */
        private void handleEMVError() {
            if (trResult == null) {
                handleError(PaymentError.EMV_ERROR, null);
                return;
            }

            switch (trResult) {
                case CANCEL:
                    handleError(PaymentError.EMV_CANCEL, null);
                    break;
                case TERMINATED:
                    handleError(PaymentError.EMV_TERMINATED, null);
                    break;
                case DECLINED:
                case CONDITION_NOT_SATISFIED:
                    handleError(PaymentError.EMV_DECLINED, null);
                    break;
                case CAPK_FAIL:
                case NOT_ICC:
                case MISSING_MANDATORY_DATA:
                case INVALID_ICC_DATA:
                case NO_EMV_APPS:
                    // card error
                    handleError(PaymentError.EMV_CARD_ERROR, null);
                    break;
                case CARD_BLOCKED:
                case APPLICATION_BLOCKED:
                    handleError(PaymentError.EMV_CARD_BLOCKED, null);
                    break;
                case DEVICE_ERROR:
                    handleError(PaymentError.EMV_DEVICE_ERROR, null);
                    break;
                case CARD_NOT_SUPPORTED:
                    handleError(PaymentError.EMV_CARD_NOT_SUPPORTED, null);
                    break;
                case ZERO_TRAN_EMV:
                    handleError(PaymentError.EMV_ZERO_TRAN_EMV, null);
                    break;
                case EMV_NOT_ALLOWED:
                    handleError(PaymentError.EMV_NOT_ALLOWED, null);
                    break;
                default:
                    handleError(PaymentError.EMV_ERROR, null);
                    break;
            }
        }

        private PaymentInputType inputType;

        /**
         * Both fields are written before taking the lock, so a worker woken by notifyAll sees
         * them. Checking the state and notifying under paymentLock means the worker cannot slip
         * into wait() between the check and the notify. If this worker is not waiting, the payment
         * continues on a new PaymentWorker built from this one.
         */
        public void notifyEmvFinished(ReaderListener.TransactionResult result, String batchData) {
            trResult = result;
            this.batchData = batchData;
            synchronized (paymentLock) {
                if (getState() == State.WAITING || getState() == State.TIMED_WAITING) {
                    // resume payment worker
                    paymentLock.notifyAll();
                    return;
                }
            }
            // pass payment to new worker
            new PaymentWorker(this).start();
        }

        public void notifyCardSwiped(String track2Data) {
            readerData = track2Data;
            // Wake up the worker waiting for card data
            synchronized (paymentLock) {
                paymentLock.notifyAll();
            }
        }

        /**
         * mPaymentWorker is set before the thread starts, so reader callbacks arriving at once
         * reach this worker.
         */
        @Override
        public synchronized void start() {
            PaymentController.this.interrupt();
            mPaymentWorker = this;
            super.start();
        }

        @Override
        public void run() {
            // The finally block clears the flag on every exit. Schedule and reversal lookups clear
            // it early, so they never count as a payment in progress.
            mIsPaymentInProgress = true;
            try {
                APIResult result;
                ReaderType readerType = getReaderType();
                if (inputType == PaymentInputType.NFC) {
                    // Recurrent payments are not processed on the NFC and chip paths.
                    if (isPaymentRegular()) {
                        return;
                    }
                    processNFC();
                } else if (inputType == PaymentInputType.CHIP) {
                    if (isPaymentRegular()) {
                        return;
                    }
                    processEMV();
                } else {
                    // Run all other payment types (swipe card / cash)
                    if (isPaymentRegular()) {
                        // Recurrent payment: request the schedule steps unless they are already confirmed
                        if (!((RegularPaymentContext) paymentContext).isStepsConfirmed()) {
                            mIsPaymentInProgress = false;
                            RegularPaymentContext rpc = (RegularPaymentContext) paymentContext;
                            result = APIClient.Schedule.Step.get(appContext, mSessionData, rpc.getRepeatType(),
                                    rpc.getAmount(), rpc.getMonth(), rpc.getMonth(), rpc.getDay(), rpc.getHour(), rpc.getMinute(),
                                    rpc.getStartDate(), rpc.getEndDate(), rpc.getDayOfWeek(), rpc.getArbitraryDays(), rpc.getRepeatCount(), rpc.getEndType());
                        } else {
                            doRegularPayment();
                            return;
                        }
                    } else if (isPaymentReverse()) {
                        // Reversal: look up the transaction to cancel
                        mIsPaymentInProgress = false;
                        if (cancelPaymentContext.getTransactionResult() == null) {
                            result = APIClient.Report.getTransactionByID(appContext, mSessionData,
                                    cancelPaymentContext.transactionID);
                        } else {
                            result = cancelPaymentContext.getTransactionResult();
                        }
                        cancelPaymentContext.setTransactionResult(result);
                    } else {
                        // Single payment
                        String transactionID = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);

                        // The client-generated ID is sent to the handler before the submit starts.
                        mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(4, transactionID));
                        if (paymentContext.isCash()) {
                            result = APIClient.Payment.submit(appContext, mSessionData, transactionID,
                                    paymentContext.getDescription(), paymentContext.getAmount(),
                                    paymentContext.getCurrency().name(), null, null, PaymentInputType.CASH, false,
                                    paymentContext.getImage(), paymentContext.getPaymentProductCode(), paymentContext.getPaymentProductTextData(),
                                    paymentContext.getPaymentProductImageData(), false);
                        } else {
                            result = APIClient.Payment.submit(appContext, mSessionData, transactionID,
                                    paymentContext.getDescription(), paymentContext.getAmount(),
                                    paymentContext.getCurrency().name(), readerType, readerData, inputType, mEmvRetriesCount >= 3,
                                    paymentContext.getImage(), paymentContext.getPaymentProductCode(), paymentContext.getPaymentProductTextData(),
                                    paymentContext.getPaymentProductImageData(), false);
                        }
                    }

                    // The error is reported first, then the mode-specific follow-up. A single
                    // payment asks for the card again.
                    if (result == null) {
                        handleError(PaymentError.CONNECTION_ERROR, null);
                        if (isPaymentRegular()) {
                            mIsPaymentInProgress = false;
                            handleScheduleCreationFailed(PaymentError.CONNECTION_ERROR, null);
                        } else if (isPaymentReverse()) {
                            mIsPaymentInProgress = false;
                            handleError(PaymentError.NO_SUCH_TRANSACTION, null);
                        } else {
                            mReaderHelper.requestInsertCard();
                        }
                        return;
                    }
                    if (!result.isValid()) {
                        // Validation messages are joined with ';'. For example, error "E" with
                        // validations "A" and "B" gives "E;A;B;".
                        StringBuilder sb = new StringBuilder(result.getErrorMessage());
                        if (isPaymentRegular()) {
                            // In recurrent mode, result always comes from Schedule.Step.get, which
                            // this cast relies on.
                            APIClient.APIScheduleStepResult schedule = (APIClient.APIScheduleStepResult) result;
                            if (schedule.getValidation() != null) {
                                sb.append(schedule.getValidation().size() > 0 ? ";" : "");
                                for (APIClient.Validation val : schedule.getValidation())
                                    sb.append(val.getMessage()).append(";");
                            }
                        }
                        handleError(PaymentError.SERVER_ERROR, sb.toString());
                        if (isPaymentRegular()) {
                            mIsPaymentInProgress = false;
                            handleScheduleCreationFailed(PaymentError.SERVER_ERROR, sb.toString());
                        } else if (isPaymentReverse()) {
                            mIsPaymentInProgress = false;
                            handleError(PaymentError.NO_SUCH_TRANSACTION, sb.toString());
                        } else {
                            mReaderHelper.requestInsertCard();
                        }
                        return;
                    }

                    if (isPaymentRegular()) {
                        handleRecurrentPaymentResult(result);
                    } else if (isPaymentReverse()) {
                        APIGetHistoryResult apiGetHistoryResult = (APIGetHistoryResult) result;
                        // A reversal needs exactly one matching transaction. Zero or several are
                        // reported as NO_SUCH_TRANSACTION.
                        if (apiGetHistoryResult.getTransactions() != null
                                && apiGetHistoryResult.getTransactions().size() == 1) {
                            handleReverse((TransactionItem) apiGetHistoryResult.getTransactions().get(0));
                        } else {
                            mIsPaymentInProgress = false;
                            handleError(PaymentError.NO_SUCH_TRANSACTION, "");
                        }
                    } else {
                        handleSinglePaymentResult(result);
                    }
                }
            } finally {
                mIsPaymentInProgress = false;
            }
        }

        private void processEMV() {
            // A null trResult means the reader has not reported an EMV result. A worker resumed
            // through notifyEmvFinished already has it and goes straight to finishing.
            if (trResult == null) {
                synchronized (paymentLock) {
                    try {
                        // startEMV runs while paymentLock is held, so a callback's notifyAll
                        // cannot fire before wait() releases the lock.
                        mReaderHelper.startEMV(paymentContext.getAmount(), String
                                        .valueOf(paymentContext.getCurrency().getCode()),
                                paymentContext.getCurrency().getE());

                        // Wait for card data or the EMV result
                        paymentLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }

                if (readerData != null) {
                    synchronized (paymentLock) {
                        // Lock order is paymentLock, then mReaderHelper.lock; the same order is
                        // used in processNFC.
                        synchronized (mReaderHelper.lock) {
                            // The online result is published under the reader lock, and notifyAll
                            // wakes the reader side waiting for it.
                            mReaderHelper.processOnlineResult = processOnline(readerData, PaymentInputType.CHIP);
                            mReaderHelper.lock.notifyAll();
                        }

                        try {
                            // Wait for the EMV result
                            paymentLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
            }

            boolean result;
            if (isSingleStepEMV()) {
                result = finishSingleStep();
            } else {
                result = finishEMV();
            }
            // On success the reader is reset. On failure the retry count grows, the next insert
            // restarts EMV and the card is ejected.
            if (result) {
                handlePaymentFinish(paymentResultContext);
                mReaderHelper.reset();
            } else {
                mEmvRetriesCount++;
                mReaderHelper.startEMVonInsert = true;
                mReaderHelper.readerHandler.finalizeTransaction();
                // Message 2 carries the ReaderEvent ordinal as arg1.
                mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(2,
                        ReaderEvent.EJECT_CARD.ordinal(), 0));
                try {
                    // Wait before requesting the card again
                    Thread.sleep(5000);
                    // An interrupt during the pause skips the new card request.
                    mReaderHelper.requestInsertCard();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        private void processNFC() {
            synchronized (paymentLock) {
                // The loop resumes only once card data is present; a notify without it, such as
                // from notifyEmvFinished, sends the worker back to waiting.
                while (readerData == null) {
                    try {
                        paymentLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }

            if (trResult == null && readerData != null) {
                synchronized (paymentLock) {
                    synchronized (mReaderHelper.lock) {
                        mReaderHelper.processOnlineResult = processOnline(readerData, PaymentInputType.NFC);
                        mReaderHelper.lock.notifyAll();
                    }

                    try {
                        // Wait for the EMV result
                        paymentLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }

            boolean result;
            if (isSingleStepEMV()) {
                result = finishSingleStep();
            } else {
                result = finishEMV();
            }
            if (result) {
                handlePaymentFinish(paymentResultContext);
                mReaderHelper.reset();
            } else {
                mEmvRetriesCount++;
                mReaderHelper.startEMVonInsert = true;
                mReaderHelper.readerHandler.finalizeTransaction();
                mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(2,
                        ReaderEvent.EJECT_CARD.ordinal(), 0));
                try {
                    // Wait before requesting the card again
                    Thread.sleep(5000);
                    mReaderHelper.requestInsertCard();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class ReaderHelper implements ReaderListener {
        private String processOnlineResult;
        private Configuration configuration;
        private IReaderHandler readerHandler;
        private ReaderType readerType;
        /**
         * Set back to true after each failed EMV or NFC attempt.
         */
        private boolean startEMVonInsert = true;
        /**
         * Guards processOnlineResult between the worker and the reader callbacks.
         */
        private final Object lock = new Object();
        private final Object selectAppLock = new Object();
    }
}
