package ibox.pro.sdk.external;

/**
 * Thrown when a payment or a reversal cannot start: one is already in progress, or the input is
 * invalid.
 */
public class PaymentException extends Exception {

	private static final long serialVersionUID = -5466915230183271493L;

	public PaymentException(String message) {
		super(message);
	}
}
