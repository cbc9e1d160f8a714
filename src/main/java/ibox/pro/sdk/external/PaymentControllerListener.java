package ibox.pro.sdk.external;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Set of callback functions that PaymentController will dispatch when the relevant events will occur.
 */
public interface PaymentControllerListener {

    /**
     * Called when battery's charge is changed
     * @param batteryLevel The battery charge level.
     */
    void onBatteryState(double batteryLevel);

    /**
     * Called when it's time to select an application on EMV-chip card
     * @param applications The list of applications (strings) which are supported both by merchant and by card.
     * @return The index of chosen application by merchant.
     */
    int onSelectApplication(List<String> applications);

    /**
     * Called when transaction has started.
     * @param transactionID Transaction's unique identifier
     */
    void onTransactionStarted(String transactionID);

    /**
     * Called when payment requires a PIN code.
     */
    void onPinRequest();

    /**
     * Called when PIN code was entered.
     */
    void onPinEntered();

    /**
     * At this point operation cannot be cancelled.
     * @return Return "true" to cancel current payment session, return "false" to ignore.
     */
    boolean onCancellationTimeout();

    /**
     * Called when payment is finished successfully.
     * @param result An object which holds the results of payment operation.
     * @see PaymentResultContext
     */
    void onFinished(PaymentResultContext result);

	/**
	 * Called when payment finished with some error
	 * @param error Payment error code
     * @param reason Description of reason
	 */
	void onError(PaymentController.PaymentError error, String reason);

    /**
     * Called when schedule creation failed.
     * @param error Schedule creation error code
     * @param reason Description of reason
     */
    boolean onScheduleCreationFailed(PaymentController.PaymentError error, String reason);

    /**
     * This method will be invoked when schedule's parameters are set.
     * @param schedule The list of payment dates
     * @param totalAmount The amount of money to pay
     * @return Return "true" to continue with schedule creation, return "false" to cancel operation.
     */
    boolean onConfirmSchedule(java.util.List<java.util.Map.Entry<java.util.Date, Double>> schedule, double totalAmount);

    /**
     * This method will be invoked when Reader device's state will be changed.
     * @param readerEvent The Reader device's state.
     * @see PaymentController.ReaderEvent
     */
    void onReaderEvent(PaymentController.ReaderEvent readerEvent);

}
