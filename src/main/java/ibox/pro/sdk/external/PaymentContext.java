package ibox.pro.sdk.external;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Represents input data for PaymentController operations.
 */
public class PaymentContext implements Serializable {

	/**
	 * Changing this breaks deserialization of instances serialized with the current value.
	 */
	private static final long serialVersionUID = 332304831714079392L;

	private double amount;


    private PaymentController.Currency currency;

    private String description;

    private String transactionID;

    private byte[] image;

    private boolean cash;

	private boolean nfc = false;

    private String paymentProductCode;
    /**
     * The maps and the image array are stored and returned by reference; no copy is made, so later
     * changes by the caller are visible here.
     */
    private HashMap <String, byte []> paymentProductImageData;
    private HashMap <String, String> paymentProductTextData;

    public PaymentContext() {
    }

    /**
     * Resets values to default.
     */
    public void reset() {
        amount = 0;
        currency = null;
        description = null;
        transactionID = null;
        image = null;
        cash = false;
	    // Clearing currency means later amounts are stored untrimmed until a currency is set
	    // again.
	    nfc = false;

        paymentProductCode = null;
        paymentProductTextData = null;
        paymentProductImageData = null;
    }

    /**
     * Truncates toward zero to currency.getE() decimal places. If getE() returns 2, 10.999 becomes
     * 10.99 and -1.239 becomes -1.23. BigDecimal.valueOf goes through the double's decimal string,
     * so 0.1 stays 0.1.
     */
    private void trimAmountToCurrencyE() {
        if (currency != null)
            amount = BigDecimal.valueOf(amount).setScale(currency.getE(), BigDecimal.ROUND_DOWN).doubleValue();
    }

    /**
     * Sets amount of money for operation.
     * @param amount The amount of money for operation.
     */
    public void setAmount(double amount) {
        // Order of setters does not matter: an amount set before the currency is trimmed when
        // setCurrency is called.
        this.amount = amount;
        if (currency != null)
            trimAmountToCurrencyE();
    }

    /**
     * Gets the amount of money for operation.
     * @return The amount of money for operation.
     */
    public double getAmount() {
        return amount;
    }

    /**
     * Sets operation's description.
     * @param description The operation description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets operation's description.
     * @return The operation description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets merchant's transaction ID.
     * @param transactionID Merchant's transaction ID.
     */
    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    /**
     * Gets merchant's transaction ID.
     * @return Merchant's transaction ID.
     */
    public String getTransactionID() {
        return transactionID;
    }

    /**
     * Sets image data.
     * @param image Image data.
     */
    public void setImage(byte[] image) {
        this.image = image;
    }

    /**
     * Gets image data.
     * @return Image data.
     */
    public byte[] getImage() {
        return image;
    }

    public void setPaymentProductCode(String code)
    {
        paymentProductCode = code;
    }

    public String getPaymentProductCode()
    {
        return paymentProductCode;
    }

    public void setPaymentProductImageData(HashMap <String, byte []> images)
    {
        paymentProductImageData = images;
    }

    public HashMap <String, byte []> getPaymentProductImageData()
    {
        return paymentProductImageData;
    }

    public void setPaymentProductTextData(HashMap <String, String> data)
    {
        paymentProductTextData = data;
    }

    public HashMap <String, String> getPaymentProductTextData()
    {
        return paymentProductTextData;
    }

    /**
     * Gets the currency of the amount.
     * @return The currency of the amount.
     * @see PaymentController.Currency
     */
    public PaymentController.Currency getCurrency() { return currency; }

    /**
     * Sets the currency of the amount.
     * @param currency The currency of the amount.
     * @see PaymentController.Currency
     */
    public void setCurrency(PaymentController.Currency currency) {
        this.currency = currency;
        // Trims the already stored amount to the new currency's precision. Digits dropped here are
        // not restored if the currency is later changed or cleared.
        if (currency != null)
            trimAmountToCurrencyE();
    }

    /**
     * Gets the amount of money payment type (card or cash).
     * @return true if the amount of money paid cash.
     */
    public boolean isCash() {
        return cash;
    }

    /**
     * Sets the amount of money payment type (card or cash).
     * @param cash True if the amount of money paid cash.
     */
    public void setCash(boolean cash) {
        this.cash = cash;
    }

	public void setNFC(boolean value) {
		nfc = value;
	}

	public boolean getNFC() {
		return nfc;
	}
}
