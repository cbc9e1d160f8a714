package ibox.pro.sdk.external;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import ibox.pro.sdk.external.entities.APIResult;
import ibox.pro.sdk.external.entities.TransactionItem;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import ru.ibox.hardware.reader.ReaderListener;

/**
 * Предоставляет API для работы с платежами: 
 * отмена/возврат транзакции, оплата
 * единовременным платежом в один шаг,
 * оплата произвольной суммы созданием многошагового платежа.
 *
 */
public class PaymentController {
	
	public enum PaymentInputType {
		SWIPE(2), CHIP(3), NFC(4), CASH(10);
		private int value;
		private PaymentInputType(int value) { this.value = value; }
	}
	
	public enum ReverseAction {
		CANCEL("Cancel"), RETURN("Return");
		private String value;
		private ReverseAction(String value) { this.value = value; }
		public String getValue() { return value; }
	}
	
	/**
	 * События ридера.
	 */
	public enum ReaderEvent {
		CONNECTED,
		DISCONNECTED,
		START_INIT,
		INIT_SUCCESSFULLY,
		INIT_FAILED,
		EJECT_CARD_TIMEOUT,
		SWIPE_CARD,
		EMV_TRANSACTION_STARTED,
		NFC_TRANSACTION_STARTED,
		WAITING_FOR_CARD,
		PAYMENT_CANCELED,
		EJECT_CARD,
		BAD_SWIPE,
		LOW_BATTERY
	}
    
    /**
     * Тип ошибки платежа.
     */
    public enum PaymentError {
    	/** Ошибка соединения с Сервером. */
    	CONNECTION_ERROR, 
    	/** Ошибка Сервера. */ 
    	SERVER_ERROR, 
    	/** Данные транзакции пусты или отсутствуют. */
    	TRANSACTION_NULL_OR_EMPTY, 
    	/** Транзакция не существует. */
    	NO_SUCH_TRANSACTION, 
    	/** Ошибка платежа. Используется для не опознанных ошибок платежа. */
    	EMV_ERROR, 
    	/** Платеж прервался ридером. */
    	EMV_TERMINATED, 
    	/** Платеж отклонен. */
    	EMV_DECLINED, 
    	/** Платеж отклонен пользователем. */
    	EMV_CANCEL, 
    	/** Ошибка чтения карты. */
    	EMV_CARD_ERROR, 
    	/** Карта заблокирована. */
    	EMV_CARD_BLOCKED, 
    	/** Ошибка работы ридера. */
    	EMV_DEVICE_ERROR, 
    	/** Карта не поддерживается. */
    	EMV_CARD_NOT_SUPPORTED, 
    	/** Нулевой платеж. */
    	EMV_ZERO_TRAN_EMV, 
    	/** Чиповые платежи не разрешены. */
    	EMV_NOT_ALLOWED, 
    	/** NFC платежи не разрешены. */
    	NFC_NOT_ALLOWED
    }
    
	private static class HttpClientFactory {
		private static DefaultHttpClient client;
        public static synchronized DefaultHttpClient getThreadSafeClient(final int timeout) {
            // The first call fixes the connection timeout for every later caller; later timeout
            // arguments are ignored once the client exists.
            if( client != null)
                return client;
            client = new DefaultHttpClient();
            final ClientConnectionManager mgr = client.getConnectionManager();
            final HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, timeout);
            // The first client only lends its default params and scheme registry; it is replaced
            // by one with a thread-safe connection manager so worker threads can share it.
            client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
            return client;
        }
    }
	
    private final SessionData mSessionData;
    private PaymentContext mPaymentContext;
    /**
     * Volatile because the flag is written by the worker thread and read elsewhere.
     */
    private volatile boolean mIsPaymentInProgress;
    
    private ReaderHelper mReaderHelper;
    private PaymentHandler mPaymentHandler;
    
    private Context mAppContext;
	
	private static class PaymentHandler extends Handler {
		
		public static final int ERROR = 0x01;
		public static final int READER_EVENT = 0x02;
		public static final int FINISHED = 0x03;
		public static final int STARTED = 0x04;
		public static final int AUTOCONFIG_PROGRESS = 0x07;
		public static final int CHARGE_LEVEL = 0x09;
		
    	public static final int PIN_REQUEST = 0x05;
    	public static final int PIN_ENTERED = 0x06;
		
		private PaymentControllerListener mListener;
		
		public void setListener(PaymentControllerListener listener) {
			mListener = listener;
		}
		
		public static final String ErrorOrdinal = "errorOrdinal";
		public static final String ErrorMessage = "errorMessage";
		
		public static final String PaymentResult = "paymentResult";
		
		public static final int AUTOCONFIG_FINISHED = 0x08;
		public static final String AutoconfigString = "autoconfigString";
		public static final String AutoconfigDefault = "autoconfigDefault";
		public static final String AutoconfigSuccess = "autoconfigSuccess";
		
		@Override
		public void handleMessage(Message msg) {
			// Messages arriving with no listener set are dropped, not queued.
			if( mListener == null) {
				return;
			}
			if( msg.what == ERROR) {
				Bundle data = msg.getData();
				// The error type travels as its ordinal, so reordering or inserting PaymentError
				// constants changes which error the listener receives; an ordinal out of range
				// throws here on the handler thread.
				PaymentError paymentError = PaymentError.values()[ data.getInt(ErrorOrdinal)];
				String paymentErrorMessage = data.getString(ErrorMessage);
				mListener.onError(paymentError, paymentErrorMessage);
			}
			else if( msg.what == READER_EVENT) {
				// arg1 must hold a ReaderEvent ordinal, so the order of ReaderEvent constants is
				// part of the message contract.
				ReaderEvent readerEvent = ReaderEvent.values()[msg.arg1];
				mListener.onReaderEvent(readerEvent);
			}
			else if( msg.what == FINISHED) {
				Bundle data = msg.getData();
				PaymentResultContext paymentResult = (PaymentResultContext) data.getSerializable(PaymentResult);
				mListener.onFinished( paymentResult);
			}
			else if( msg.what == STARTED) {
				// String.valueOf turns a null id into the text "null".
				String trID = String.valueOf(msg.obj);
				mListener.onTransactionStarted( trID);
			}
			else if( msg.what == PIN_REQUEST) {
				mListener.onPinRequest();
			}
			else if( msg.what == PIN_ENTERED) {
				mListener.onPinEntered();
			}
			else if( msg.what == CHARGE_LEVEL) {
				// The message object must be a Double, otherwise the cast throws.
				mListener.onBatteryState((Double) msg.obj);
			}
		}
	}
	
	private class PaymentWorker extends Thread {
		private final Context appContext;
		private final PaymentContext paymentContext;
		private final CancelPaymentContext cancelPaymentContext;

		public PaymentWorker(Context appContext, PaymentContext paymentContext) {
			this.appContext = appContext;
			this.paymentContext = paymentContext;
			this.cancelPaymentContext = null;
		}

		public PaymentWorker(Context appContext, CancelPaymentContext cancelPaymentContext) {
			this.appContext = appContext;
			this.cancelPaymentContext = cancelPaymentContext;
			this.paymentContext = null;
		}

		// copies the state of another worker
		private PaymentWorker(PaymentWorker paymentWorker) {
			this.appContext = paymentWorker.appContext;
			this.paymentContext = paymentWorker.paymentContext;
			this.cancelPaymentContext = paymentWorker.cancelPaymentContext;
			this.readerData = paymentWorker.readerData;
			this.inputType = paymentWorker.inputType;
			this.paymentResultContext = paymentWorker.paymentResultContext;
			this.emvTrID = paymentWorker.emvTrID;
			this.requiresSignature = paymentWorker.requiresSignature;
			this.trResult = paymentWorker.trResult;
			this.batchData = paymentWorker.batchData;
		}

		private APIResult emvSubmitResult;
		private String readerData;
		private String emvTrID;
		private ReaderListener.TransactionResult trResult;
		
		private PaymentResultContext paymentResultContext;
		private Boolean requiresSignature;
		private String batchData;
		private PaymentInputType inputType;

		private final Object paymentLock = new Object();

		public void setReaderData(String readerData) {
			this.readerData = readerData;
		}

		public void setInputType(PaymentInputType inputType) {
			this.inputType = inputType;
		}
		
		private void handleSinglePaymentResult(APIResult paymentResult) {
			// Without a Transaction object nothing is reported, neither finish nor error; a
			// malformed one is only logged.
			if( paymentResult.getJSON().has("Transaction") && !paymentResult.getJSON().isNull("Transaction")) {
				try {
					TransactionItem transactionItem = new TransactionItem(paymentResult.getJSON().getJSONObject("Transaction"));
					
					paymentResultContext = new PaymentResultContext();
					paymentResultContext.setTransactionItem(transactionItem);
					if( paymentResult.getJSON().has("RequireSignature") && !paymentResult.getJSON().isNull("RequireSignature")) {
						paymentResultContext.setRequiresSignature(paymentResult.getJSON().getBoolean("RequireSignature"));
					}
					else {
						// Signature is required unless the server says otherwise.
						paymentResultContext.setRequiresSignature(true);
					}
					if( paymentResult.getJSON().has("TerminalName") && !paymentResult.getJSON().isNull("TerminalName")) {
						paymentResultContext.setTerminalName(paymentResult.getJSON().getString("TerminalName"));
					}
					
					// The reader is paused before the listener hears of the finish.
					mReaderHelper.pause();
					PaymentController.this.handlePaymentFinish(paymentResultContext);
				} 
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		private void handleRecurrentPaymentResult(APIResult paymentResult) {
			
			// Only schedule step results are handled; any other result is ignored.
			if( paymentResult instanceof APIClient.APIScheduleStepResult == true) {
				APIClient.APIScheduleStepResult getStepsResult = (APIClient.APIScheduleStepResult) paymentResult;
				ArrayList<APIClient.ScheduleStep> scheduleSteps = getStepsResult.getSteps();
				List<Map.Entry<Date, Double>> steps = new ArrayList<Map.Entry<Date,Double>>(scheduleSteps.size());
				for( int i = 0; i < scheduleSteps.size(); i++) {
					class Entry implements Map.Entry<Date, Double> {
						private double amount = 0.0;
						private Date date;
						
						Entry(Date date, double amount) {
							this.date = date;
							this.amount = amount;
						}
						
						@Override
						public Double setValue(Double object) {
							// A null amount becomes 0.0; the previous value is not returned.
							this.amount = (object == null)? 0.0 : object;
							return null;
						}
						@Override
						public Double getValue() {
							return amount;
						}
						@Override
						public Date getKey() {
							return date;
						}
					}
					// Steps keep the server order as date and amount pairs for the confirmation
					// prompt.
					steps.add(new Entry(scheduleSteps.get(i).getDateTry(), scheduleSteps.get(i).getAmount()));
				}
				((RegularPaymentContext)paymentContext).setStepsConfirmed(
						handleConfirmSchedule(steps, getStepsResult.getAmount()));
				// Confirmed steps go straight to the card payment; a refusal ends the payment and
				// clears the in-progress flag.
				if( ((RegularPaymentContext)paymentContext).isStepsConfirmed()) {
					doRegularPayment();
					return;
				}
				mIsPaymentInProgress = false;
				return;
			}
		}
		
		private void handleReverse(TransactionItem transaction) {

			cancelPaymentContext.setTransactionToCancel(transaction);
			if( cancelPaymentContext.getReturnAmount() == null) {
				// With no amount given, the effective amount of the transaction is returned.
				cancelPaymentContext.setReturnAmount(transaction.getAmountEff());	//default
			}
			// Partial when less than the original amount is returned, e.g. amount 1000 with return
			// amount 400 is partial, 1000 is not.
			boolean isPartial = cancelPaymentContext.getReturnAmount() < cancelPaymentContext.getTransactionToCancel().getAmount();
			
			TransactionItem.InputType inputType = transaction.getInputType();
			APIResult reverseResult = null;
			
			if( inputType == TransactionItem.InputType.CASH) {
				reverseResult = APIClient.Reverse.submitCash(mAppContext, mSessionData, transaction.getID(), cancelPaymentContext.action, isPartial, cancelPaymentContext.getReturnAmount());
				handleReverseResult( reverseResult);
			}
			else if( inputType == TransactionItem.InputType.PREPAID) {
				reverseResult = APIClient.Reverse.submitPrepaid(mAppContext, mSessionData, transaction.getID(), cancelPaymentContext.action, isPartial, cancelPaymentContext.getReturnAmount());
				handleReverseResult( reverseResult);
			}
			else {
				// Card reversals block on paymentLock until reader data arrives, unless it was
				// already read; an interrupt abandons the reversal without submitting.
				if( readerData == null) {
					mReaderHelper.reset();
					mReaderHelper.resume();
					synchronized (PaymentWorker.this.paymentLock) {
						try {
							PaymentWorker.this.paymentLock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
					}
				}
				reverseResult = APIClient.Reverse.submitSwipe(mAppContext, mSessionData, cancelPaymentContext.getTransactionToCancel().getID(), getReaderType(), readerData,
					cancelPaymentContext.action, isPartial, cancelPaymentContext.getReturnAmount());
				handleReverseResult( reverseResult);
			}
			
		}
		
		private void handleReverseResult(APIResult paymentResult) {
			
			// Reader data is cleared before the result is examined, so any retry below must read
			// the card again.
			readerData = null;
			cancelPaymentContext.setTransactionResult(null);
			
			if( paymentResult == null) {
				handleError(PaymentError.CONNECTION_ERROR, null);
				
				if( cancelPaymentContext.getTransactionToCancel().getInputType() == TransactionItem.InputType.CASH) {
					//nothing
				}
				else {
					// A failed non-cash reversal restarts itself through handleReverse, which
					// waits for a new card read; prepaid goes through this retry too, only cash
					// does not.
					handleReverse(cancelPaymentContext.getTransactionToCancel());
				}
			}
			else if( !paymentResult.isValid()) {
				// Error 5021 with consent switches the action to RETURN and retries; without
				// consent the method ends with no error sent to the listener.
				if( paymentResult.getErrorCode() == 5021) {
					//таймаут отмены: при согласии повторяем как возврат
					if( handleCancellationTimeout()) {
						cancelPaymentContext.setAction(ReverseAction.RETURN);
						handleReverse(cancelPaymentContext.getTransactionToCancel());
						return;
					}
					//если вернули false, то выходим
				}
				else {
					//other
    				handleError(PaymentError.SERVER_ERROR, paymentResult.getErrorMessage());
    				
    				if( cancelPaymentContext.getTransactionToCancel().getInputType() == TransactionItem.InputType.CASH) {
    					//nothing
    				}
    				else {
    					handleReverse(cancelPaymentContext.getTransactionToCancel());
    				}
				}
			}
			else {
				if( paymentResult.getJSON().has("Transaction") && !paymentResult.getJSON().isNull("Transaction")) {
					try {
						TransactionItem transactionItem = new TransactionItem(paymentResult.getJSON().getJSONObject("Transaction"));
						
						PaymentResultContext paymentResultContext = new PaymentResultContext();
						paymentResultContext.setTransactionItem(transactionItem);
						if( paymentResult.getJSON().has("RequireSignature") && !paymentResult.getJSON().isNull("RequireSignature")) {
							paymentResultContext.setRequiresSignature(paymentResult.getJSON().getBoolean("RequireSignature"));
						}
						else {
							// Without a server flag, cash reversals need no signature and all
							// others do.
							paymentResultContext.setRequiresSignature(transactionItem.getInputType() == TransactionItem.InputType.CASH? false : true);
						}
						if( paymentResult.getJSON().has("TerminalName") && !paymentResult.getJSON().isNull("TerminalName")) {
							paymentResultContext.setTerminalName(paymentResult.getJSON().getString("TerminalName"));
						}
						// Cash reversals never resumed the reader, so it is paused only for card
						// ones.
						if( cancelPaymentContext.getTransactionToCancel().getInputType() != TransactionItem.InputType.CASH) {
							mReaderHelper.pause();
						}
						PaymentController.this.handlePaymentFinish(paymentResultContext);
					} 
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		
		}

		private void doRegularPayment() {
			try {
				if( readerData == null) {
					mReaderHelper.reset();
					mReaderHelper.resume();
					synchronized (PaymentWorker.this.paymentLock) {
						try {
							PaymentWorker.this.paymentLock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
					}
				}
				
				//declare payment in process
				mIsPaymentInProgress = true;
	
				// Uses the controller's current payment context, not the one this worker was built
				// with.
				RegularPaymentContext regPaymentContext = (RegularPaymentContext)mPaymentContext;
				APIClient.APIScheduleSubmitResult submitResult = APIClient.Schedule.submit(
						mAppContext, mSessionData, regPaymentContext.getAmount(), regPaymentContext.getDescription(), 
						getReaderType(), readerData, 
						regPaymentContext.getReceiptEmail(),
						regPaymentContext.getReceiptPhone(),
						regPaymentContext.getImage(), 
						regPaymentContext.getRepeatType(), 
						regPaymentContext.getMonth(), regPaymentContext.getMonth(), 
						regPaymentContext.getDay(), regPaymentContext.getHour(), regPaymentContext.getMinute(), 
						regPaymentContext.getStartDate(), regPaymentContext.getEndDate(), 
						regPaymentContext.getDayOfWeek(), 
						regPaymentContext.getArbitraryDays(), 
						regPaymentContext.getRepeatCount(), 
						regPaymentContext.getEndType(),
						regPaymentContext.getPaymentProductCode(), 
						regPaymentContext.getPaymentProductTextData(), 
						regPaymentContext.getPaymentProductImageData());

				// Cleared right after submit so a retry after an error needs a fresh card read.
				readerData = null;
				
				if( submitResult == null) {
					handleError(PaymentError.CONNECTION_ERROR, null);
					//повторно запрашиваем карту
					mReaderHelper.requestInsertCard();
					return;
				}
				if( !submitResult.isValid()) {
					// Validation messages are appended after the main message, each followed by
					// ";", e.g. "Invalid;Amount;Date;".
					StringBuilder errorBuilder = new StringBuilder(submitResult.getErrorMessage());
					if( submitResult.getValidation() != null) {
						errorBuilder.append(submitResult.getValidation().size() > 0 ? ";" : "");
						for (APIClient.Validation error : submitResult.getValidation()) {
							errorBuilder.append(error.getMessage()).append(";");
						}
					}
					handleError(PaymentError.SERVER_ERROR, errorBuilder.toString());
					//повторно запрашиваем карту
					mReaderHelper.requestInsertCard();
					return;
				}
				
				PaymentResultContext resultContext = new PaymentResultContext();
				resultContext.setScheduleItem(submitResult.getSchedule());
				if (submitResult.getJSON().has("TerminalName") && !submitResult.getJSON().isNull("TerminalName")) {
					try {
						resultContext.setTerminalName(submitResult.getJSON().getString("TerminalName"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// An empty name, never null, reaches the listener when the server sends none.
					resultContext.setTerminalName("");
				}
				// Recurrent payments always require a signature.
				resultContext.setRequiresSignature(true);
				
				PaymentController.this.handlePaymentFinish( resultContext);
			}
			finally {
				//undeclare payment in process
				mIsPaymentInProgress = false;
			}		
		}

		private String processOnline(String tagsData, PaymentInputType position) {
			
			ReaderType readerType = mReaderHelper.readerType;
			// A fixed locale keeps the upper-cased id the same whatever the device locale.
			emvTrID = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
			
			// The listener gets this locally generated id before the server call; after a
			// successful submit emvTrID is replaced by the server transaction id.
			mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.STARTED, emvTrID));
			String onlineProcessingResult = null;
			
			boolean isSingleStep = isSingleStepEMV();
			
			emvSubmitResult = APIClient.Payment.submit(
				mAppContext, 
				mSessionData, 
				emvTrID, 
				mPaymentContext.getDescription(),
				mPaymentContext.getAmount(),
				mPaymentContext.getCurrency().name(),
				readerType,
				tagsData,
				position,
				false,	//print receipt = false
				mPaymentContext.getImage(),
				
				mPaymentContext.getPaymentProductCode(), 
				mPaymentContext.getPaymentProductTextData(),
				mPaymentContext.getPaymentProductImageData(),
				isSingleStep
				);

			// Only connection and server failures are reported; every other early return gives
			// null silently.
			if( emvSubmitResult == null || !emvSubmitResult.isValid()) {
				handleError(emvSubmitResult == null? PaymentError.CONNECTION_ERROR : PaymentError.SERVER_ERROR, emvSubmitResult == null? null : emvSubmitResult.getErrorMessage());
				return null;
			}
			
			TransactionItem transactionItem;
			if( !emvSubmitResult.getJSON().has("Transaction") || emvSubmitResult.getJSON().isNull("Transaction")) {
				return null;
			}
			try {
				transactionItem = new TransactionItem(emvSubmitResult.getJSON().getJSONObject("Transaction"));
				emvTrID = transactionItem.getID();

				if (!emvSubmitResult.getJSON().has("EMVOnlineProcessingResult")
						|| emvSubmitResult.getJSON().isNull("EMVOnlineProcessingResult")) {
					return null;
				}

				paymentResultContext = new PaymentResultContext();
				paymentResultContext.setTransactionItem(transactionItem);

				if (emvSubmitResult.getJSON().has("TerminalName")
						&& !emvSubmitResult.getJSON().isNull("TerminalName")) {
					paymentResultContext.setTerminalName(emvSubmitResult
							.getJSON().getString("TerminalName"));

				}

				// requiresSignature keeps its previous value when the flag is absent.
				if (emvSubmitResult.getJSON().has("RequireSignature")) {
					requiresSignature = emvSubmitResult.getJSON().getBoolean(
							"RequireSignature");
				}

				JSONObject emvAnswerData = null;
				if (emvSubmitResult.getJSON().has("EMVData")
						&& !emvSubmitResult.getJSON().isNull("EMVData")) {
					emvAnswerData = emvSubmitResult.getJSON()
							.getJSONObject("EMVData");
				}
				if (emvAnswerData != null) {
					HashMap<String, String> tags = null;

					try {
						tags = new HashMap<String, String>();

						for (@SuppressWarnings("unchecked")
								Iterator<String> iter = emvAnswerData.keys(); iter
								.hasNext();) {
							String key = iter.next();
							// Empty keys, null values and empty strings are left out of the tag
							// map.
							if (key != null && key.length() > 0
									&& !emvAnswerData.isNull(key)
									&& emvAnswerData.getString(key).length() > 0) {
								tags.put(key, emvAnswerData.getString(key));
							}
						}
					} catch (Exception e) {
						// Any failure while reading the tags yields null EMV data rather than a
						// partial map.
						tags = null;
					}

					paymentResultContext.setEmvData(tags);
				}

				onlineProcessingResult = emvSubmitResult.getJSON().getString(
							"EMVOnlineProcessingResult");
			} catch (JSONException e) {
				// Any JSON problem gives null, the same as no online result.
				return null;
			}
			return onlineProcessingResult;
		}
		
	}
	
}
