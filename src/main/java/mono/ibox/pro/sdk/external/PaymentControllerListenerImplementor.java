/*
 * A Java peer that forwards every iBox payment listener callback to a native method backed by a
 * Mono-managed type. Each public method calls its private native twin with the same arguments, and
 * for the boolean and int callbacks it returns the native result unchanged to the SDK. The static
 * block registers the method table when the class loads; the constructor then activates the
 * managed object. refList holds objects the managed side wants kept alive until
 * monodroidClearReferences runs.
 */
package mono.ibox.pro.sdk.external;

public class PaymentControllerListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		ibox.pro.sdk.external.PaymentControllerListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// One entry per callback: native name, JVM signature, handler getter and invoker type;
		// entries end with a newline, and the empty string closes the list.
		__md_methods = 
			"n_onBatteryState:(D)V:GetOnBatteryState_DHandler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onCancellationTimeout:()Z:GetOnCancellationTimeoutHandler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onConfirmSchedule:(Ljava/util/List;D)Z:GetOnConfirmSchedule_Ljava_util_List_DHandler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onError:(Libox/pro/sdk/external/PaymentController$PaymentError;Ljava/lang/String;)V:GetOnError_Libox_pro_sdk_external_PaymentController_PaymentError_Ljava_lang_String_Handler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onFinished:(Libox/pro/sdk/external/PaymentResultContext;)V:GetOnFinished_Libox_pro_sdk_external_PaymentResultContext_Handler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onPinEntered:()V:GetOnPinEnteredHandler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onPinRequest:()V:GetOnPinRequestHandler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onReaderEvent:(Libox/pro/sdk/external/PaymentController$ReaderEvent;)V:GetOnReaderEvent_Libox_pro_sdk_external_PaymentController_ReaderEvent_Handler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onScheduleCreationFailed:(Libox/pro/sdk/external/PaymentController$PaymentError;Ljava/lang/String;)Z:GetOnScheduleCreationFailed_Libox_pro_sdk_external_PaymentController_PaymentError_Ljava_lang_String_Handler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onSelectApplication:(Ljava/util/List;)I:GetOnSelectApplication_Ljava_util_List_Handler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onTransactionStarted:(Ljava/lang/String;)V:GetOnTransactionStarted_Ljava_lang_String_Handler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"";
		// Registration happens once per class load, before any instance can call a native method.
		mono.android.Runtime.register ("Ibox.Pro.Sdk.External.IPaymentControllerListenerImplementor, iBoxProBindingLib", PaymentControllerListenerImplementor.class, __md_methods);
	}
	public PaymentControllerListenerImplementor ()
	{
		super ();
		// The check skips activation for subclasses, so only a direct instance gets a managed peer
		// from this constructor.
		if (getClass () == PaymentControllerListenerImplementor.class)
			mono.android.TypeManager.Activate ("Ibox.Pro.Sdk.External.IPaymentControllerListenerImplementor, iBoxProBindingLib", "", this, new java.lang.Object[] {  });
	}

	public void onBatteryState (double level)
	{
		// The level is passed as the double the SDK supplies, with no scaling or clamping.
		n_onBatteryState (level);
	}

	private native void n_onBatteryState (double level);


	public boolean onCancellationTimeout ()
	{
		// The SDK gets the managed side's boolean answer directly.
		return n_onCancellationTimeout ();
	}

	private native boolean n_onCancellationTimeout ();


	public boolean onConfirmSchedule (java.util.List schedule, double amount)
	{
		// Both the schedule list and the amount go across unchanged; the returned boolean is the
		// managed side's decision.
		return n_onConfirmSchedule (schedule, amount);
	}

	private native boolean n_onConfirmSchedule (java.util.List schedule, double amount);


	public void onError (ibox.pro.sdk.external.PaymentController.PaymentError error, java.lang.String message)
	{
		// Error and message are forwarded as is, including a null message.
		n_onError (error, message);
	}

	private native void n_onError (ibox.pro.sdk.external.PaymentController.PaymentError error, java.lang.String message);


	public void onFinished (ibox.pro.sdk.external.PaymentResultContext context)
	{
		n_onFinished (context);
	}

	private native void n_onFinished (ibox.pro.sdk.external.PaymentResultContext context);


	public void onPinEntered ()
	{
		n_onPinEntered ();
	}

	private native void n_onPinEntered ();


	public void onPinRequest ()
	{
		n_onPinRequest ();
	}

	private native void n_onPinRequest ();


	public void onReaderEvent (ibox.pro.sdk.external.PaymentController.ReaderEvent event)
	{
		n_onReaderEvent (event);
	}

	private native void n_onReaderEvent (ibox.pro.sdk.external.PaymentController.ReaderEvent event);


	public boolean onScheduleCreationFailed (ibox.pro.sdk.external.PaymentController.PaymentError error, java.lang.String message)
	{
		// The boolean from the managed side is returned to the SDK without change.
		return n_onScheduleCreationFailed (error, message);
	}

	private native boolean n_onScheduleCreationFailed (ibox.pro.sdk.external.PaymentController.PaymentError error, java.lang.String message);


	/**
	 * The index into applications is chosen on the native side. No range check is made here.
	 */
	public int onSelectApplication (java.util.List applications)
	{
		return n_onSelectApplication (applications);
	}

	private native int n_onSelectApplication (java.util.List applications);


	public void onTransactionStarted (java.lang.String transactionId)
	{
		// The transaction id passes through untouched; nothing is stored on the Java side.
		n_onTransactionStarted (transactionId);
	}

	private native void n_onTransactionStarted (java.lang.String transactionId);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Created lazily, so an instance that never gets a reference holds no list.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing keeps the list object for later adds; with no list yet, nothing happens.
		if (refList != null)
			refList.clear ();
	}
}
