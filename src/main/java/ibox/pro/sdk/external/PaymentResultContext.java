package ibox.pro.sdk.external;

import ibox.pro.sdk.external.entities.ScheduleItem;
import ibox.pro.sdk.external.entities.TransactionItem;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Represents output data of payment operation.
 */
public final class PaymentResultContext implements Serializable {

	/**
	 * Changing this breaks deserialization of instances serialized with the current value.
	 */
	private static final long serialVersionUID = 8582789729600709116L;

	/**
	 * Any field that was never set stays null, or false for requiresSignature; callers should
	 * check before use.
	 */
	private TransactionItem transactionItem;

    private ScheduleItem scheduleItem;

    private boolean requiresSignature;

    private String terminalName;
    
    private HashMap<String, String> emvData;

    /**
     * Gets the TransactionItem that holds information about payment.
     * @return The TransactionItem that holds information about payment.
     * @see TransactionItem
     */
    public TransactionItem getTransactionItem() {
        return transactionItem;
    }

    /**
     * Setters are package-private, so only classes in ibox.pro.sdk.external can fill this object.
     * Code outside the package can only read it.
     */
    void setTransactionItem(TransactionItem transactionItem) {
        this.transactionItem = transactionItem;
    }

    /**
     * Gets the ScheduleItem that holds information about regular payment.
     * @return The ScheduleItem that holds information about regular payment.
     * @see ScheduleItem
     */
    public ScheduleItem getScheduleItem()
    {
        return scheduleItem;
    }

    void setScheduleItem(ScheduleItem scheduleItem)
    {
        this.scheduleItem = scheduleItem;
    }

    public boolean isRequiresSignature() {
        return requiresSignature;
    }

    void setRequiresSignature(boolean requiresSignature) {
        this.requiresSignature = requiresSignature;
    }

    public String getTerminalName() {
        return terminalName;
    }

    void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }

    public HashMap<String, String> getEmvData() {
        return emvData;
    }

    void setEmvData(HashMap<String, String> emvData) {
        this.emvData = emvData;
    }
}
