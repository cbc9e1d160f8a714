/*
 * Wraps a transaction's JSONObject, held by AbstractEntity and read through getJSON(), and exposes
 * typed getters for the keys listed in the nested Consts classes. Most getters catch any exception
 * and fall back to a default (empty string, 0, false or null), so callers cannot tell a missing
 * key from a malformed one. The nested Format object is built once and cached, while Card is
 * rebuilt on each call. The state accessors combine several keys: Line2 overrides StateDisplay,
 * and an explicit DisplayMode overrides the Substate code checked against PAYMENT_OK_STATE.
 */
package ibox.pro.sdk.external.entities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transaction wrapper over its JSON representation.
 */
public final class TransactionItem extends AbstractEntity {
	/**
	 * Substate code treated as a successful payment when no DisplayMode key is present;
	 * getDisplayMode and isNotCanceled both compare against it.
	 */
	private static final int PAYMENT_OK_STATE = 411;
	private static final long serialVersionUID = -2326090305249623718L;
	/**
	 * One parser is shared by every TransactionItem. The pattern has no zone field, so parsed
	 * times are read in the parser's default time zone.
	 */
	private static final SimpleDateFormat DateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
			Locale.ENGLISH);
	/**
	 * Lazily filled by getFormat and kept for the life of the object.
	 */
	private Format format;

	/**
	 * Construct entity using JSON.
	 * 
	 * @param jObj
	 *            entity JSON.
	 */
	public TransactionItem(JSONObject jObj) {
		super(jObj);
	}

	/**
	 * @return transaction ID
	 */
	public String getID() {
		String id = "";
		try {
			// The has/isNull guard turns a missing key or a JSON null into "" instead of relying
			// on the catch block.
			id = getJSON().has(Consts.ID) && !getJSON().isNull(Consts.ID) ? getJSON().getString(Consts.ID) : "";
		} catch (Exception e) {
		}
		return id;
	}

	/**
	 * @return transaction format
	 */
	public Format getFormat() {
		try {
			// Built only on the first successful call; later calls return the same instance.
			if (format == null) {
				format = new Format(getJSON().getJSONObject(Consts.Format));
			}
		} catch (JSONException e) {
			// A missing or non-object Format key gives null and leaves the cache empty, so the
			// next call tries again.
			format = null;
		}
		return format;
	}

	/**
	 * @return transaction time/date
	 */
	public Date getDate() {
		Date date = null;
		try {
			if (getJSON().has(Consts.Date) && !getJSON().isNull(Consts.Date)) {
				// DateFormat.parse(String) need not consume the whole text, so trailing text such
				// as fractional seconds after the seconds field is ignored. An unparseable prefix
				// falls to the catch block and yields null.
				date = DateTimeFormat.parse(getJSON().getString(Consts.Date));
			}
		} catch (Exception e) {
		}
		return date;
	}

	/**
	 * @return transaction description
	 */
	public String getDescription() {
		String description = "";
		try {
			description = getJSON().has(Consts.Description) && !getJSON().isNull(Consts.Description)
					? getJSON().getString(Consts.Description) : "";
		} catch (Exception e) {
		}
		return description;
	}

	/**
	 * @return invoice number
	 */
	public String getInvoice() {
		String invoice = "";
		try {
			invoice = getJSON().has(Consts.Invoice) && !getJSON().isNull(Consts.Invoice)
					? getJSON().getString(Consts.Invoice) : "";
		} catch (Exception e) {
		}
		return invoice;
	}

	/**
	 * @return transaction schedule ID
	 */
	public int getScheduleId() {
		int scheduleId = 0;
		try {
			// No has check here: a missing ScheduleID throws inside getInt and is swallowed, so 0
			// stands for both "absent" and an actual zero.
			scheduleId = getJSON().getInt(Consts.ScheduleID);
		} catch (Exception e) {
		}
		return scheduleId;
	}

	/**
	 * @return currency ID
	 */
	public String getCurrencyId() {
		String currencyId = "";
		try {
			currencyId = getJSON().has(Consts.CurrencyID) && !getJSON().isNull(Consts.CurrencyID)
					? getJSON().getString(Consts.CurrencyID) : "";
		} catch (Exception e) {
		}
		return currencyId;
	}

	/**
	 * @return transaction amount
	 */
	public double getAmount() {
		double amount = 0;
		try {
			// A missing or non-numeric Amount leaves 0.
			amount = getJSON().getDouble(Consts.Amount);
		} catch (Exception e) {
		}
		return amount;
	}

	/**
	 * @return effective transaction amount, or the transaction amount if absent
	 */
	public Double getAmountEff() {
		Double amountEff;
		try {
			// When AmountEff is missing or non-numeric, this falls back to getAmount, so the
			// result is never null. For example, Amount 150.0 with no AmountEff returns 150.0; if
			// both are absent it returns 0.0.
			amountEff = getJSON().getDouble(Consts.AmountEff);
		} catch (Exception e) {
			amountEff = getAmount();
		}
		return amountEff;
	}

	/**
	 * @return transaction status
	 */
	public String getStatus() {
		String status = "";
		try {
			status = getJSON().has(Consts.Status) && !getJSON().isNull(Consts.Status)
					? getJSON().getString(Consts.Status) : "";
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * @return transaction operation type
	 */
	public String getOperation() {
		String operation = "";
		try {
			operation = getJSON().has(Consts.Operation) && !getJSON().isNull(Consts.Operation)
					? getJSON().getString(Consts.Operation) : "";
		} catch (Exception e) {
		}
		return operation;
	}

	/**
	 * @return latitude
	 */
	public double getLatitude() {
		double latitude = 0;
		try {
			// 0 is returned both when the key is absent and for a real zero coordinate; the same
			// holds for getLongitude.
			latitude = getJSON().getDouble(Consts.Latitude);
		} catch (Exception e) {
		}
		return latitude;
	}

	/**
	 * @return longitude
	 */
	public double getLongitude() {
		double longitude = 0;
		try {
			longitude = getJSON().getDouble(Consts.Longitude);
		} catch (Exception e) {
		}
		return longitude;
	}

	/**
	 * @return true if photo present
	 */
	public boolean hasPhoto() {
		boolean hasPhoto = false;
		try {
			// A missing or non-boolean HasPhoto reads as false, regardless of PhotoUrl.
			hasPhoto = getJSON().getBoolean(Consts.HasPhoto);
		} catch (Exception e) {
		}
		return hasPhoto;
	}

	/**
	 * @return photo url
	 */
	public String getPhotoUrl() {
		String photoUrl = "";
		try {
			photoUrl = getJSON().has(Consts.PhotoUrl) && !getJSON().isNull(Consts.PhotoUrl)
					? getJSON().getString(Consts.PhotoUrl) : "";
		} catch (Exception e) {
		}
		return photoUrl;
	}

	/**
	 * @return true if signature present
	 */
	public boolean hasSignature() {
		boolean hasSignature = false;
		try {
			hasSignature = getJSON().getBoolean(Consts.HasSignature);
		} catch (Exception e) {
		}
		return hasSignature;
	}

	/**
	 * @return signature url
	 */
	public String getSignatureUrl() {
		String signatureUrl = "";
		try {
			signatureUrl = getJSON().has(Consts.SignatureUrl) && !getJSON().isNull(Consts.SignatureUrl)
					? getJSON().getString(Consts.SignatureUrl) : "";
		} catch (Exception e) {
		}
		return signatureUrl;
	}

	/**
	 * @return transaction primary state
	 */
	public String getStateDisplay() {
		// getLine2 returns null only when Line2 is absent or JSON null, and only then is
		// StateDisplay used. An empty Line2 string still wins over StateDisplay.
		return getLine2() == null ? getStateDisplayFromJSON() : getLine2();
	}

	/**
	 * @return transaction secondary state
	 */
	public String getSubStateDisplay() {
		// Returns Line1, or "" when it is absent; unlike getStateDisplay there is no fallback key.
		return getLine1();
	}

	/**
	 * @return invoice url
	 */
	public String getInvoiceUrl() {
		String invoiceUrl = "";
		try {
			invoiceUrl = getJSON().has(Consts.InvoiceUrl) && !getJSON().isNull(Consts.InvoiceUrl)
					? getJSON().getString(Consts.InvoiceUrl) : "";
		} catch (Exception e) {
		}
		return invoiceUrl;
	}

	/**
	 * @return card details
	 */
	public Card getCard() {
		Card card = null;
		try {
			// Unlike Format, a new Card is built on every call. It is null when the Card key is
			// missing or not an object.
			card = new Card(getJSON().getJSONObject(Consts.Card));
		} catch (Exception e) {
		}
		return card;
	}

	/**
	 * @return true if full cancel allowed
	 */
	public boolean canCancel() {
		boolean canCancel = false;
		try {
			canCancel = getJSON().getBoolean(Consts.CanCancel);
		} catch (Exception e) {
		}
		return canCancel;
	}

	/**
	 * @return true if full return allowed
	 */
	public boolean canReturn() {
		boolean canReturn = false;
		try {
			canReturn = getJSON().getBoolean(Consts.CanReturn);
		} catch (Exception e) {
		}
		return canReturn;
	}

	/**
	 * @return true if partial cancel allowed
	 */
	public boolean canCancelPartial() {
		boolean canCancelPartial = false;
		try {
			canCancelPartial = getJSON().getBoolean(Consts.CanCancelPartial);
		} catch (Exception e) {
		}
		return canCancelPartial;
	}

	/**
	 * @return true if partial return allowed
	 */
	public boolean canReturnPartial() {
		boolean canReturnPartial = false;
		try {
			canReturnPartial = getJSON().getBoolean(Consts.CanReturnPartial);
		} catch (Exception e) {
		}
		return canReturnPartial;
	}

	/**
	 * @return acquirer approval code
	 */
	public String getApprovalCode() {
		String approvalCode = "";
		try {
			approvalCode = getJSON().has(Consts.AcquirerApprovalCode)
					&& !getJSON().isNull(Consts.AcquirerApprovalCode) ? getJSON()
					.getString(Consts.AcquirerApprovalCode) : "";
		} catch (Exception e) {
		}
		return approvalCode;
	}

	/**
	 * @return schedule step identification
	 */
	public int getScheduleStepID() {
		try {
			// The guard makes an absent or JSON-null ScheduleStepID return 0 without reaching
			// getInt.
			if (getJSON().has(Consts.ScheduleStepID) && !getJSON().isNull(Consts.ScheduleStepID)) {
				return getJSON().getInt(Consts.ScheduleStepID);
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * @return terminal name of device, used for transaction
	 */
	public String getTerminalName() {
		String terminalName = "";
		try {
			terminalName = getJSON().has(Consts.TerminalName) && !getJSON().isNull(Consts.TerminalName)
					? getJSON().getString(Consts.TerminalName) : "";
		} catch (Exception e) {
		}
		return terminalName;
	}

	/**
	 * @return cardholder name
	 */
	public String getCardholderName() {
		String cardholderName = "";
		try {
			cardholderName = getJSON().has(Consts.CardholderName) && !getJSON().isNull(Consts.CardholderName)
					? getJSON().getString(Consts.CardholderName) : "";
		} catch (Exception e) {
		}
		return cardholderName;
	}

	/**
	 * @return transaction input type for: card(swipe, chip, nfc), cash, prepaid
	 */
	public InputType getInputType() {
		try {
			if (getJSON().has(Consts.InputType) && !getJSON().isNull(Consts.InputType)) {
				int inputType = getJSON().getInt(Consts.InputType);
				// Linear search comparing the stored numeric code with each constant's getValue.
				// For example, 3 returns CHIP, while an unlisted code such as 5 ends the loop and
				// returns null.
				for (int i = 0; i < InputType.values().length; i++) {
					if (InputType.values()[i].getValue() == inputType) {
						return InputType.values()[i];
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * @return transaction display mode; null if it is neither given nor
	 *         derivable from the payment state
	 */
	public DisplayMode getDisplayMode() {
		try {
			// An explicit DisplayMode always wins, and fromInt gives null for unlisted codes. So a
			// key value of 7 returns null even when Substate is 411, because the Substate fallback
			// is only consulted when the key is absent.
			if (getJSON().has(Consts.DisplayMode) && !getJSON().isNull(Consts.DisplayMode)) {
				return DisplayMode.fromInt(getJSON().getInt(Consts.DisplayMode));
			} else if (getSubState() == PAYMENT_OK_STATE) {
				// no explicit display mode: a successful payment state is not canceled
				return DisplayMode.SUCCESS;
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * @return true if cancel and returns are not existed
	 */
	public boolean isNotCanceled() {
		boolean notCanceled = true;
		// Trace of the cases: with no DisplayMode key and Substate 411, getDisplayMode returns
		// SUCCESS, so the result is true. With no key and any other Substate, it is null and the
		// Substate check gives false. DisplayMode 3 (REVERSED) gives false, while 0 (DECLINED) and
		// 2 (REVERSE) give true. An unlisted DisplayMode code also yields null and falls to the
		// Substate check.
		if (getDisplayMode() == null) {
			if (getSubState() != PAYMENT_OK_STATE) {
				notCanceled = false;
			}
		} else if (getDisplayMode() == DisplayMode.REVERSED) {
			notCanceled = false;
		}
		return notCanceled;
	}

	/**
	 * Returns 0 when Substate is missing or non-numeric; 0 never equals PAYMENT_OK_STATE, so such
	 * records count as not successful.
	 */
	private int getSubState() {
		int subState = 0;
		try {
			subState = getJSON().getInt(Consts.Substate);
		} catch (Exception e) {
		}
		return subState;
	}

	/**
	 * Fallback text for getStateDisplay, returning "" when StateDisplay is absent too.
	 */
	private String getStateDisplayFromJSON() {
		String stateDisplay = "";
		try {
			stateDisplay = getJSON().has(Consts.StateDisplay) && !getJSON().isNull(Consts.StateDisplay)
					? getJSON().getString(Consts.StateDisplay) : "";
		} catch (Exception e) {
		}
		return stateDisplay;
	}

	private String getLine1() {
		String line1 = "";
		try {
			line1 = getJSON().has(Consts.Line1) && !getJSON().isNull(Consts.Line1) ? getJSON().getString(Consts.Line1)
					: "";
		} catch (Exception e) {
		}
		return line1;
	}

	/**
	 * Returns null rather than "" for an absent key, because getStateDisplay uses null to decide
	 * whether to fall back to StateDisplay.
	 */
	private String getLine2() {
		String line2 = null;
		try {
			if (getJSON().has(Consts.Line2) && !getJSON().isNull(Consts.Line2)) {
				line2 = getJSON().getString(Consts.Line2);
			}
		} catch (Exception e) {
		}
		return line2;
	}

	/**
	 * Exact, case-sensitive JSON key names read by the getters of the outer class.
	 */
	private static final class Consts {
		private static final String ID = "ID";
		private static final String Format = "Format";
		private static final String Date = "Date";
		private static final String Description = "Description";
		private static final String Invoice = "Invoice";
		private static final String ScheduleID = "ScheduleID";
		private static final String CurrencyID = "CurrencyID";
		private static final String Amount = "Amount";
		private static final String AmountEff = "AmountEff";
		private static final String Status = "Status";
		private static final String Operation = "Operation";
		private static final String Latitude = "Latitude";
		private static final String Longitude = "Longitude";
		private static final String HasPhoto = "HasPhoto";
		private static final String PhotoUrl = "PhotoUrl";
		private static final String HasSignature = "HasSignature";
		private static final String SignatureUrl = "SignatureUrl"; 
		private static final String StateDisplay = "StateDisplay";
		private static final String InvoiceUrl = "InvoiceUrl";
		private static final String Card = "Card";
		private static final String CanCancel = "CanCancel";
		private static final String CanReturn = "CanReturn";
		private static final String CanCancelPartial = "CanCancelPartial";
		private static final String CanReturnPartial = "CanReturnPartial";
		private static final String AcquirerApprovalCode = "AcquirerApprovalCode";
		private static final String ScheduleStepID = "ScheduleStepID";
		private static final String TerminalName = "TerminalName";
		private static final String CardholderName = "CardholderName";
		private static final String InputType = "InputType";
		private static final String DisplayMode = "DisplayMode";
		private static final String Substate = "Substate";
		private static final String Line1 = "Line1";
		private static final String Line2 = "Line2";
	}

	/**
	 * Transaction display mode.
	 */
	public enum DisplayMode {
		DECLINED(0),
		SUCCESS(1),
		REVERSE(2),
		REVERSED(3),
		NONFINANCIAL(100);
		
		/**
		 * Holds the numeric code, but fromInt maps codes through its own switch rather than this
		 * field. A new constant therefore needs a matching case there as well.
		 */
		private int value;
		
		private DisplayMode(int value) {
			this.value = value;
		}
		
		/**
		 * Unlisted codes, for example 4, return null; getDisplayMode passes that null on to its
		 * callers.
		 */
		public static DisplayMode fromInt(int value) {
			DisplayMode displayMode = null;
			switch (value) {
			case 0:
				displayMode = DECLINED;
				break;
			case 1:
				displayMode = SUCCESS;
				break;
			case 2:
				displayMode = REVERSE;
				break;
			case 3:
				displayMode = REVERSED;
				break;
			case 100:
				displayMode = NONFINANCIAL;
				break;
			default:
				break;
			}
			return displayMode;
		}
	}

	/**
	 * Numeric codes matched against the InputType key by getInputType through getValue.
	 */
	public enum InputType {
		SWIPE(2), CHIP(3), NFC(4), PREPAID(8), CASH(10);

		private int value;

		private InputType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Transaction format.
	 */
	public static class Format extends AbstractEntity {
		private static final long serialVersionUID = -1158004869414945735L;
		/**
		 * Exponent returned by getCurrencyE when CurrencyE is absent or JSON null.
		 */
		private static final int DEF_CURRENCY_E = 2;

		/**
		 * Private, so instances come only from TransactionItem.getFormat.
		 */
		private Format(JSONObject json) {
			super(json);
		}

		/**
		 * @return currency sign
		 */
		public String getCurrencySign() {
			String currencySign = "";
			try {
				currencySign = getJSON().has(Consts.CurrencySign) && !getJSON().isNull(Consts.CurrencySign) ? getJSON()
						.getString(Consts.CurrencySign) : "";
			} catch (Exception e) {
			}
			return currencySign;
		}

		/**
		 * @return safe currency sign
		 */
		public String getCurrencySignSafe() {
			String currencySignSafe = "";
			try {
				currencySignSafe = getJSON().has(Consts.CurrencySignSafe)
						&& !getJSON().isNull(Consts.CurrencySignSafe) ? getJSON().getString(Consts.CurrencySignSafe)
						: "";
			} catch (Exception e) {
			}
			return currencySignSafe;
		}

		/**
		 * @return amount format (amount with number format applied)
		 */
		public String getAmountFormat() {
			String amountFormat = "";
			try {
				amountFormat = getJSON().has(Consts.AmountFormat) && !getJSON().isNull(Consts.AmountFormat) ? getJSON()
						.getString(Consts.AmountFormat) : "";
			} catch (Exception e) {
			}
			return amountFormat;
		}

		/**
		 * @return amount format without currency sign (amount with number
		 *         format applied)
		 */
		public String getAmountFormatWithoutCurrency() {
			String amountFormatWithoutCurrency = "";
			try {
				amountFormatWithoutCurrency = getJSON().has(Consts.AmountFormatWithoutCurrency)
						&& !getJSON().isNull(Consts.AmountFormatWithoutCurrency) ? getJSON().getString(
						Consts.AmountFormatWithoutCurrency) : "";
			} catch (Exception e) {
			}
			return amountFormatWithoutCurrency;
		}

		/**
		 * @return currency exponent (degree of 10)
		 */
		public int getCurrencyE() {
			// The default is kept unless the key holds a number. For example, a missing CurrencyE
			// returns 2, and CurrencyE 0 returns 0.
			int currencyE = DEF_CURRENCY_E;
			try {
				if (getJSON().has(Consts.CurrencyE) && !getJSON().isNull(Consts.CurrencyE)) {
					currencyE = getJSON().getInt(Consts.CurrencyE);
				}
			} catch (Exception e) {
			}
			return currencyE;
		}

		private static class Consts {
			private static final String CurrencySign = "CurrencySign";
			private static final String CurrencySignSafe = "CurrencySignSafe";
			private static final String AmountFormat = "AmountFormat";
			private static final String AmountFormatWithoutCurrency = "AmountFormatWithoutCurrency";
			private static final String CurrencyE = "CurrencyE";
		}
	}

	/**
	 * Transaction card.
	 */
	public static class Card extends AbstractEntity {
		private static final long serialVersionUID = 1347967215200249160L;

		/**
		 * Public, unlike Format, so a Card can be built from any JSONObject; getCard uses it with
		 * the Card sub-object.
		 */
		public Card(JSONObject json) {
			super(json);
		}

		/**
		 * @return issuer identification number
		 */
		public String getIin() {
			String iin = "";
			try {
				iin = getJSON().has(Consts.IIN) && !getJSON().isNull(Consts.IIN) ? getJSON().getString(Consts.IIN) : "";
			} catch (Exception e) {
			}
			return iin;
		}

		/**
		 * @return bank identification number
		 */
		public String getBin() {
			String bin = "";
			try {
				bin = getJSON().has(Consts.BIN) && !getJSON().isNull(Consts.BIN) ? getJSON().getString(Consts.BIN) : "";
			} catch (Exception e) {
			}
			return bin;
		}

		/**
		 * @return expiration date
		 */
		public String getExp() {
			String exp = "";
			try {
				exp = getJSON().has(Consts.EXP) && !getJSON().isNull(Consts.EXP) ? getJSON().getString(Consts.EXP) : "";
			} catch (Exception e) {
			}
			return exp;
		}

		/**
		 * @return masked PAN
		 */
		public String getPanMasked() {
			String panMasked = "";
			try {
				panMasked = getJSON().has(Consts.PANMasked) && !getJSON().isNull(Consts.PANMasked) ? getJSON()
						.getString(Consts.PANMasked) : "";
			} catch (Exception e) {
			}
			return panMasked;
		}

		/**
		 * @return panEnding
		 */
		public String getPanEnding() {
			String panEnding = "";
			try {
				panEnding = getJSON().has(Consts.PANEnding) && !getJSON().isNull(Consts.PANEnding) ? getJSON()
						.getString(Consts.PANEnding) : "";
			} catch (Exception e) {
			}
			return panEnding;
		}

		private static class Consts {
			private static final String IIN = "IIN";
			/**
			 * getBin reads the JSON key "BINID", not "BIN".
			 */
			private static final String BIN = "BINID";
			private static final String EXP = "EXP";
			private static final String PANMasked = "PANMasked";
			private static final String PANEnding = "PANEnding";
		}
	}

}
