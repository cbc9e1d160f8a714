package ibox.pro.sdk.external;
import android.content.Context;

import ibox.pro.sdk.external.entities.APIGetHistoryResult;
import ibox.pro.sdk.external.entities.APIResult;
import ibox.pro.sdk.external.entities.ScheduleItem;
import ibox.pro.sdk.external.entities.TransactionItem;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentController {
	/**
	 * Payment input type enumeration class
	 */
	public enum PaymentInputType {
		/**
		 * Magnetic Stripe Card
		 */
		SWIPE(2), 
		/**
		 * Chip Card
		 */
		CHIP(3), 
		/**
		 * Tap Card
		 */
		NFC(4), 
		/**
		 * Cash
		 */
		CASH(10);

		/**
		 * Numeric code sent as InputType. Schedule.submit always sends SWIPE's value.
		 */
		private int value;

		private PaymentInputType(int value) {
			this.value = value;
		}
	}

	/**
	 * ReverseAction class
	 */
	public enum ReverseAction {
		/**
		 * Cancel the transaction
		 */
		CANCEL("Cancel"),
		/**
		 * Return the transaction
		 */
		RETURN("Return");

		private String value;

		ReverseAction(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Regular repeat type enumeration class
	 */
	public enum RegularRepeatType {
		/**
		 * One time
		 */
		Never("delayedOnce"),
		/**
		 * By week
		 */
		Weekly("weekly"), 
		/**
		 * Monthly
		 */
		Monthly("monthly"), 
		/**
		 * Quarterly
		 */
		Quarterly("quarterly"), 
		/**
		 * Annual
		 */
		Annual("annual"), 
		/**
		 * Arbitrary Dates
		 */
		ArbitraryDates("arbitraryDates");

		private String value;

		private RegularRepeatType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Regular end type enumeration class
	 */
	public enum RegularEndType {
		/**
		 * By payments count
		 */
		BY_QUANTITY,
		/**
		 * By date
		 */
		AT_DAY
	}

	/**
	 * Holds the login credentials and the processing server resolved for them.
	 */
	private class SessionData implements Serializable {
		private static final long serialVersionUID = 6517507325136210952L;
		
		private String email;
		private String password;
		private String processing;
		private String instance;

		// an "email:instance" login carries the instance after the colon
		public void setEmail(String email) {
			this.email = email;
			if (email != null && email.contains(":")) {
				// Only the first two colon-separated parts are used: "a:b:c" gives email "a" and
				// instance "b".
				String[] param = email.split(":");
				this.email = param[0];
				this.instance = param[1];
			} else 
				this.instance = null;
		}

		public String getEmail() {
			return email;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getPassword() {
			return password;
		}

		public void setProcessing(String processing) {
			this.processing = processing;
		}

		public String getProcessing() {
			return processing;
		}

		/**
		 * Both email and password must be non-null and non-empty.
		 */
		public boolean hasAccountData() {
			return ((email != null) && (email.length() > 0) && (password != null) && (password.length() > 0));
		}

		public String getInstance() {
			return this.instance;
		}
	}

	private static class APIClient {
		/**
		 * Locale.ENGLISH keeps the digits ASCII whatever the device locale. This one instance
		 * formats and parses every date in APIClient.
		 */
		private static final SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

		private static class APISendMessageResult extends APIResult {
			private static class Consts {
				private static final String RequireSignature = "RequireSignature";
				private static final String EMVResultCriticalError = "EMVResultCriticalError";
			}

			public APISendMessageResult(JSONObject json) throws JSONException {
				super(json);
			}

			/**
			 * Three-state result: null when the key is absent, JSON null or not a boolean.
			 * Otherwise it is the server's value.
			 */
			public Boolean getRequireSignature() {
				Boolean result = null;
				try {
					if (this.getJSON().has(Consts.RequireSignature) && !this.getJSON().isNull(Consts.RequireSignature)) {
						result = this.getJSON().getBoolean(Consts.RequireSignature);
					}
				} catch (Exception e) {
				}
				return result;
			}

			/**
			 * Same three-state rule as getRequireSignature.
			 */
			public Boolean isCritical() {
				Boolean result = null;
				try {
					if (this.getJSON().has(Consts.EMVResultCriticalError) && !this.getJSON().isNull(Consts.EMVResultCriticalError)) {
						result = this.getJSON().getBoolean(Consts.EMVResultCriticalError);
					}
				} catch (Exception e) {
				}
				return result;
			}
		}

		private static class APIResultPackage {
			private static class Consts {
				private static final String MethodArray = "Method";
				private static final String MethodName = "Name";
			}

			private JSONArray mJSON;
			private HashMap<String, Integer> responseMap;

			/**
			 * Expects an object whose Method array holds entries with a Name. On any parse failure
			 * mJSON stays null. With a duplicate Name, the map keeps the later index.
			 */
			protected APIResultPackage(String json) {
				try {
					mJSON = new JSONObject(json).getJSONArray(Consts.MethodArray);
					responseMap = new HashMap<String, Integer>(mJSON.length());
					for (int i = 0; i < mJSON.length(); i++) {
						responseMap.put(
							mJSON.getJSONObject(i).getString(Consts.MethodName), 
							i);
					}
				} catch (Exception e) {
				}
			}

			/**
			 * An index out of range, or a package that failed to parse, gives null instead of an
			 * exception.
			 */
			public JSONObject getResponseByIndex(int index) {
				JSONObject result = null;
				try {
					result = mJSON.getJSONObject(index);
				} catch (Exception e) {
				}
				return result;
			}

			@Override
			public final String toString() {
				return mJSON.toString();
			}
		}

		private static class APIScheduleSubmitResult extends APIResult {
			private static final String Schedule = "Schedule";
			private static final String Validation = "Validation";
			private static final long serialVersionUID = -286558393480846392L;

			private ArrayList<Validation> mValidations = null;

			public APIScheduleSubmitResult(JSONObject json) throws JSONException {
				super(json);
			}

			public ScheduleItem getSchedule() {
				try {
					if (this.getJSON().has(Schedule) && !this.getJSON().isNull(Schedule)) {
						return new ScheduleItem(this.getJSON().getJSONObject(Schedule));
					}
				} catch (Exception e) {
				}
				return null;
			}

			/**
			 * The list is parsed once and cached. A missing or malformed Validation array returns
			 * null, not an empty list, and parsing is tried again on the next call.
			 */
			public ArrayList<Validation> getValidation() {
				if (mValidations == null) {
					try {
						JSONArray valids = getJSON().getJSONArray(Validation);
						int size = valids.length();
						mValidations = new ArrayList<Validation>(size);
						for (int i = 0; i < size; i++) {
							mValidations.add(new Validation(valids.getJSONObject(i)));
						}
					} catch (Exception e) {
						mValidations = null;
					}
				}
				return mValidations;
			}
		}

		private static class APIScheduleStepResult extends APIResult {
			private static final String Amount = "Amount";
			private static final String Steps = "Steps";
			private static final String Validation = "Validation";
			private static final long serialVersionUID = -434600022964550837L;

			private ArrayList<ScheduleStep> mSteps = null;
			private ArrayList<Validation> mValidations = null;

			public APIScheduleStepResult(JSONObject json) throws JSONException {
				super(json);
			}

			/**
			 * Same caching rule: null on a missing or malformed Steps array, retried on the next
			 * call.
			 */
			public ArrayList<ScheduleStep> getSteps() {
				if (mSteps == null) {
					try {
						JSONArray steps = getJSON().getJSONArray(Steps);
						int size = steps.length();
						mSteps = new ArrayList<ScheduleStep>(size);
						for (int i = 0; i < size; i++) {
							mSteps.add(new ScheduleStep(steps.getJSONObject(i)));
						}
					} catch (Exception e) {
						mSteps = null;
					}
				}
				return mSteps;
			}

			public ArrayList<Validation> getValidation() {
				if (mValidations == null) {
					try {
						JSONArray valids = getJSON().getJSONArray(Validation);
						int size = valids.length();
						mValidations = new ArrayList<Validation>(size);
						for (int i = 0; i < size; i++) {
							mValidations.add(new Validation(valids.getJSONObject(i)));
						}
					} catch (Exception e) {
						mValidations = null;
					}
				}
				return mValidations;
			}

			/**
			 * A missing or non-numeric Amount reads as 0, which looks the same as a real zero.
			 */
			public double getAmount() {
				double result = 0;
				try {
					result = getJSON().getDouble(Amount);
				} catch (Exception e) {
				}
				return result;
			}
		}

		private static class ScheduleStep {
			private static class Consts {
				private static final String Amount = "Amount";
				private static final String DateTry = "DateTry";
			}

			private JSONObject mJSON;

			public ScheduleStep(JSONObject json) {
				mJSON = json;
			}

			/**
			 * As in APIScheduleStepResult, a missing or non-numeric Amount reads as 0.
			 */
			public double getAmount() {
				double result = 0;
				try {
					result = mJSON.getDouble(Consts.Amount);
				} catch (Exception e) {
				}
				return result;
			}

			/**
			 * Parsed as yyyy-MM-dd. SimpleDateFormat.parse(String) ignores text after the day, and
			 * a missing, null or unparseable value gives null.
			 */
			public Date getDateTry() {
				Date result = null;
				try {
					if (mJSON.has(Consts.DateTry) && !mJSON.isNull(Consts.DateTry)) {
						result = DateFormat.parse(mJSON.getString(Consts.DateTry));
					}
				} catch (Exception e) {
				}
				return result;
			}
		}

		private static class Validation {
			protected static class Consts {
				protected static final String Message = "Message";
			}

			private JSONObject mJSON;

			public Validation(JSONObject json) {
				mJSON = json;
			}

			/**
			 * Returns an empty string, never null, when Message is absent, JSON null or
			 * unreadable.
			 */
			public String getMessage() {
				String result = "";
				try {
					result = (mJSON.has(Consts.Message) && !mJSON.isNull(Consts.Message) ? mJSON.getString(Consts.Message) : "");
				} catch (Exception e) {
				}
				return result;
			}
		}

		private static class Reverse {
			/**
			 * inputType and mode must be non-null, since their values are read unconditionally.
			 * ReaderType and ReaderData are left out when null, and any exception gives a null
			 * result.
			 */
			private static APIResult Submit(Context c, SessionData session, String transactionID, ReaderType readerType, String readerData, TransactionItem.InputType inputType, ReverseAction mode, boolean partialReverse, double amount) {
				APIResult result = null;
				try {
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("Name", "Reverse.Submit");

					JSONObject args = new JSONObject();
					args.put("TransactionID", transactionID);
					args.put("InputType", inputType.getValue());
					if (readerType != null) {
						args.put("ReaderType", readerType.getType());
					}
					if (readerData != null) {
						args.put("ReaderData", readerData);
					}
					args.put("Mode", mode.getValue());
					args.put("PartialReverse", partialReverse);
					// Amount is sent only for a partial reverse. For a full reverse the amount
					// argument is ignored.
					if (partialReverse)
						args.put("Amount", amount);
					data.put("Args", args);

					// cash reversals use a shorter timeout
					String str = sendRequest(c, data, session, inputType == TransactionItem.InputType.CASH ? 10000 : 60000);
					APIResultPackage resultPackage = new APIResultPackage(str);
					// The package carries a single method, so its response is at index 0.
					result = new APIResult(resultPackage.getResponseByIndex(0));
				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
				return result;
			}

			public static APIResult submitCash(Context c, SessionData session, String transactionID, ReverseAction mode, boolean partialReverse, double amount) {
				return Submit(c, session, transactionID, null, null, TransactionItem.InputType.CASH, mode, partialReverse, amount);
			}

			public static APIResult submitPrepaid(Context c, SessionData session, String transactionID, ReverseAction mode, boolean partialReverse, double amount) {
				return Submit(c, session, transactionID, null, null, TransactionItem.InputType.PREPAID, mode, partialReverse, amount);
			}

			public static APIResult submitSwipe(Context c, SessionData session, String transactionID, ReaderType readerType, String readerData, ReverseAction mode, boolean partialReverse, double amount) {
				return Submit(c, session, transactionID, readerType, readerData, TransactionItem.InputType.SWIPE, mode, partialReverse, amount);
			}

			public static APIResult adjust(Context context, SessionData session, String transactionId, String emailAddress, String phoneNumber, byte[] signature) {
				APIResult result = null;
				try {
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("Name", "Reverse.Adjust");

					JSONObject args = new JSONObject();
					args.put("TransactionID", transactionId);
					// Android's JSONObject.put removes the key for a null value, so a null email
					// or phone is left out of Args.
					args.put("ReceiptEmail", emailAddress);
					args.put("ReceiptPhone", phoneNumber);

					data.put("Args", args);

					if (signature != null) {
						// The signature is its own request entry beside Args, not inside it.
						data.put("Sign", signature);
					}

					String str = sendRequest(context, data, session);
					APIResultPackage resultPackage = new APIResultPackage(str);
					result = new APIResult(resultPackage.getResponseByIndex(0));
				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
				return result;
			}
		}
		
		private static class Report {
			public static APIGetHistoryResult getHistory(Context context, SessionData session, int page, String search) {
				APIGetHistoryResult result = null;
				try {
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("Name", "Report.History");

					JSONObject args = new JSONObject();
					args.put("Page", page);
					// Search is left out only when null. An empty string is still sent.
					if (search != null) {
						args.put("Search", search);
					}

					data.put("Args", args);

					String str = sendRequest(context, data, session);
					if (str != null) {
						APIResultPackage resultPackage = new APIResultPackage(str);
						result = new APIGetHistoryResult(resultPackage.getResponseByIndex(0));
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
				return result;
			}

		    /**
		     * Uses the same Report.History method as getHistory, but selects by ID instead of by
		     * page.
		     */
		    public static APIGetHistoryResult getTransactionByID(Context context, SessionData session, String trID) {
		        APIGetHistoryResult result = null;
		        try {
		            HashMap<String, Object> data = new HashMap<String, Object>();
		            data.put("Name", "Report.History");

		            JSONObject args = new JSONObject();
		            args.put("ID", trID);
		            data.put("Args", args);

		            String str = sendRequest(context, data, session);
		            if (str != null) {
		                APIResultPackage resultPackage = new APIResultPackage(str);
		                result = new APIGetHistoryResult(resultPackage.getResponseByIndex(0));
		            }
		        } catch (Exception e) {
		            e.printStackTrace();
		            result = null;
		        }
		        return result;
		    }
		}

		private static class Schedule {
			private static final int WITH_STEPS = 1;

			private static class Step {
				public static APIScheduleStepResult get(Context context, SessionData session, RegularRepeatType type, double amount, int QuartMonthNumber, int AnnualMonthNum, int day, int hour, int minute, Date start, Date end, int dayOfWeek, List<Date> arbitraryDays, int count, RegularEndType endType) {
					APIScheduleStepResult result = null;
					try {
						HashMap<String, Object> data = new HashMap<String, Object>();
						data.put("Name", "ScheduleStep.Get");

						JSONObject args = new JSONObject();
						args.put("Type", type.getValue());
						args.put("Amount", amount);
						if (type == RegularRepeatType.Quarterly)
							args.put("MonthNumber", QuartMonthNumber);
						if (type == RegularRepeatType.Annual)
							args.put("Month", AnnualMonthNum);
						// Day matters only for Monthly, Quarterly and Annual. Every other type
						// sends 0.
						args.put("Day", (type == RegularRepeatType.Quarterly || type == RegularRepeatType.Annual || type == RegularRepeatType.Monthly) ? day : 0);
						// Hour and Minute are sent as a pair, and only when both are non-negative.
						// A negative value leaves both out.
						if (hour >= 0 && minute >= 0) {
							args.put("Hour", hour);
							args.put("Minute", minute);
						}
						args.put("Amount", amount);
	
						if (start != null) {
							args.put("start", DateFormat.format(start));
							// A one-time schedule (Never, sent as "delayedOnce") also gets Run,
							// set to the start date.
							if (type == RegularRepeatType.Never)
								args.put("Run", DateFormat.format(start));
						}
	
						if (end != null)
							args.put("End", DateFormat.format(end));
	
						// DayOfWeek is sent only for Weekly and only when non-negative.
						if (type == RegularRepeatType.Weekly && dayOfWeek >= 0)
							args.put("DayOfWeek", dayOfWeek);
	
						// Runs is sent only for ArbitraryDates with at least one date. A null or
						// empty list leaves it out.
						if (type == RegularRepeatType.ArbitraryDates && arbitraryDays != null && arbitraryDays.size() > 0) {
							JSONArray daysArray = new JSONArray();
							for (Date date : arbitraryDays) {
								daysArray.put(DateFormat.format(date));
							}
							args.put("Runs", daysArray);
						}

						args.put("Count", count);
						// EndType goes out as the enum ordinal, so BY_QUANTITY is 0 and AT_DAY is
						// 1. Reordering or inserting RegularEndType constants changes what the
						// server receives.
						args.put("EndType", endType.ordinal());
	
						data.put("Args", args);
	
						String str = sendRequest(context, data, session);
						result = new APIScheduleStepResult(new APIResultPackage(str).getResponseByIndex(0));
					} catch (Exception e) {
						e.printStackTrace();
						result = null;
					}
					return result;
				}
			}

			private static APIScheduleSubmitResult submit(Context context, SessionData session, double amount, String description, ReaderType readerType, String readerData, String receiptEmail, String receiptPhone, byte[] photo, RegularRepeatType type, int QuartMonthNumber, int AnnualMonthNum, int day, int hour, int minute, Date start, Date end, Integer dayOfWeek, List<Date> arbitraryDays, int count, RegularEndType endType, String paymentProductItemCode, Map<String, String> paymentProductTextData, Map<String, byte[]> paymentProductImageData) {
				APIScheduleSubmitResult result = null;
				try {
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("Name", "Schedule.Submit");

					JSONObject args = new JSONObject();
					args.put("ServiceID", "CARDPORT-PRO.ACCEPT-PAYMENT");
					args.put("Amount", amount);
					args.put("Description", description);
					args.put("ReaderType", readerType.getType());
					args.put("ReaderData", readerData);
					// Scheduled payments are always submitted with the SWIPE code. readerType must
					// be non-null, because getType() is called on it unconditionally.
					args.put("InputType", PaymentInputType.SWIPE.value);
					args.put("ReceiptEmail", receiptEmail);
					args.put("ReceiptPhone", receiptPhone);
					args.put("WithSteps", Schedule.WITH_STEPS);
					args.put("Type", type.getValue());
					// Only Quarterly sends MonthNumber and only Annual sends Month.
					if (type != RegularRepeatType.Never && type != RegularRepeatType.ArbitraryDates && type != RegularRepeatType.Weekly ) {
						if (type == RegularRepeatType.Quarterly)
							args.put("MonthNumber", QuartMonthNumber);
						if (type == RegularRepeatType.Annual)
							args.put("Month", AnnualMonthNum);
					}
					args.put("Day", (type == RegularRepeatType.Quarterly || type == RegularRepeatType.Annual || type == RegularRepeatType.Monthly) ? day : 0);
					if (hour >= 0 && minute >= 0) {
						args.put("Hour", hour);
						args.put("Minute", minute);
					}
					args.put("Count", count);
					// Same ordinal encoding as in Step.get, so keep the RegularEndType order
					// stable.
					args.put("EndType", endType.ordinal());

					if (start != null) {
						args.put("start", DateFormat.format(start));
						if (type == RegularRepeatType.Never)
							args.put("Run", DateFormat.format(start));
					}

					if (end != null)
						args.put("End", DateFormat.format(end));

					// Here a null dayOfWeek, not a negative one, leaves DayOfWeek out.
					if (type == RegularRepeatType.Weekly && dayOfWeek != null)
						args.put("DayOfWeek", dayOfWeek);

					if (type == RegularRepeatType.ArbitraryDates && arbitraryDays != null && arbitraryDays.size() > 0) {
						JSONArray daysArray = new JSONArray();
						for (Date date : arbitraryDays) {
							daysArray.put(DateFormat.format(date));
						}
						args.put("Runs", daysArray);
					}
					
					// Like a signature, the photo goes beside Args rather than inside it.
					if (photo != null)
						data.put("Photo", photo);

					if (paymentProductItemCode != null) {
						JSONArray productsArray = new JSONArray();
						JSONObject productEntity = new JSONObject();
						productEntity.put("ProductCode", paymentProductItemCode);

						if (paymentProductTextData != null || paymentProductImageData != null) {
							JSONArray fieldsArray = new JSONArray();

							if (paymentProductTextData != null) {
								Iterator<Map.Entry<String, String>> textFieldsIterator = paymentProductTextData.entrySet().iterator();
								while (textFieldsIterator.hasNext()) {
									Map.Entry<String, String> nextEntry = textFieldsIterator.next();
									// Text fields with a null or empty value are dropped. If every
									// value is dropped, Fields is still sent as an empty array.
									if (nextEntry != null && nextEntry.getValue() != null && nextEntry.getValue().length() > 0) {
										JSONObject nextFieldEntity = new JSONObject();
										nextFieldEntity.put("FieldCode", nextEntry.getKey());
										nextFieldEntity.put("TextVal", nextEntry.getValue());
										fieldsArray.put(nextFieldEntity);
									}
								}
							}

							// image bytes travel as separate request entries, referenced by a generated GUID
							if (paymentProductImageData != null) {
								Iterator<Map.Entry<String, byte[]>> imageFieldsIterator = paymentProductImageData.entrySet().iterator();
								while (imageFieldsIterator.hasNext()) {
									Map.Entry<String, byte[]> nextEntry = imageFieldsIterator.next();
									if (nextEntry != null && nextEntry.getValue() != null) {
										JSONObject nextFieldEntity = new JSONObject();
										nextFieldEntity.put("FieldCode", nextEntry.getKey());
										// The GUID is upper-cased with a fixed locale so the key
										// does not vary with the device locale. The same string is
										// both the ImageBytesGuid value and the request entry
										// holding the bytes.
										String nextPhotoUUID = UUID.randomUUID().toString().toUpperCase(Locale.UK);
										nextFieldEntity.put("ImageBytesGuid", nextPhotoUUID);
										data.put(nextPhotoUUID, nextEntry.getValue());
										fieldsArray.put(nextFieldEntity);
									}
								}
							}

							productEntity.put("Fields", fieldsArray);
						}

						productsArray.put(productEntity);
						args.put("Products", productsArray);
					}

					data.put("Args", args);

					String str = sendRequest(context, data, session);
					if (str != null) {
						result = new APIScheduleSubmitResult(new APIResultPackage(str).getResponseByIndex(0));
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
				return result;
			}

			public static APIResult adjust(Context context, SessionData session, int scheduleID, byte[] signature) {
				APIResult result = null;
				try {
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("Name", "Schedule.Adjust");

					JSONObject args = new JSONObject();
					args.put("ID", scheduleID);
					data.put("Args", args);

					if (signature != null) {
						data.put("Sign", signature);
					}

					String str = sendRequest(context, data, session);
					if (str != null) {
						result = new APIResult(new APIResultPackage(str).getResponseByIndex(0));
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
				return result;
			}
		}

		private static String sendRequest(Context c, String url, HashMap<String, Object> parameters) {
			return sendRequest(c, url, parameters, 60000);
		}

		/**
		 * Sends a single method with no session. The overloads without a timeout use 60000 ms.
		 */
		private static String sendRequest(Context c, String url, HashMap<String, Object> parameters, int timeout) {
			ArrayList<HashMap<String, Object>> method = new ArrayList<HashMap<String, Object>>(1);
			method.add(parameters);
			return sendRequestPackage(c, url, method, null, timeout);
		}

		private static String sendRequest(Context c, HashMap<String, Object> parameters, SessionData session) {
			return sendRequest(c, parameters, session, 60000);
		}

		// resolves the processing server for the session on first use
		private static String sendRequest(Context c, HashMap<String, Object> parameters, SessionData session, int timeout) {
			// Dispatch is asked only while processing is null or empty. A non-empty answer is kept
			// in the session and reused by every later call.
			String url = null;
			if (session != null && (session.getProcessing() == null || session.getProcessing().length() == 0)) {
				url = Dispatch.getProcessingServer(c, session.getEmail(), session.getInstance());
				session.setProcessing(url);
			}

			// When no server could be resolved, nothing is sent and null comes back, so callers
			// must cope with a null response.
			if ((session != null) && (session.getProcessing() == null)) {
				return null;
			} else {
				String response = null;
				ArrayList<HashMap<String, Object>> method = new ArrayList<HashMap<String, Object>>(1);
				method.add(parameters);
				response = sendRequestPackage(c, session.getProcessing(), method, session, timeout);
				return response;
			}
		}
	}
}
