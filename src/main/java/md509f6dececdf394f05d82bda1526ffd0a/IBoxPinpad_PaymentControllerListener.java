/*
 * Implements the iBox SDK payment controller listener by passing every callback straight to a
 * native method whose managed handler is registered in the static block. The void callbacks
 * (battery level, errors, PIN request and entry, reader events, transaction start, completion)
 * only pass their arguments on. The boolean and int callbacks return the managed handler's answer
 * to the SDK unchanged, so decisions such as confirming a schedule or choosing an application are
 * made on the managed side. refList keeps objects handed over by managed code reachable from Java
 * until they are cleared.
 */
package md509f6dececdf394f05d82bda1526ffd0a;

public class IBoxPinpad_PaymentControllerListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		ibox.pro.sdk.external.PaymentControllerListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// One line per native method below: name, JNI signature, handler getter, then invoker type
		// and assembly. For example, (D)V for onBatteryState means one double argument and no
		// result, while ()Z for onCancellationTimeout means no arguments and a boolean result.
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
		// Runs once, when the class is initialised, and ties this Java class to the managed nested
		// listener type named in the string.
		mono.android.Runtime.register ("Cleverence.Warehouse.Compact.Pinpad.IBoxPinpad+PaymentControllerListener, Cleverence.Compact.Core", IBoxPinpad_PaymentControllerListener.class, __md_methods);
	}


	public IBoxPinpad_PaymentControllerListener ()
	{
		super ();
		// Activation is skipped for subclasses, so only exact instances of this class are bound to
		// a managed peer here.
		if (getClass () == IBoxPinpad_PaymentControllerListener.class) {
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.Pinpad.IBoxPinpad+PaymentControllerListener, Cleverence.Compact.Core", "", this, new java.lang.Object[] {  });
		}
	}


	@Override
	public void onBatteryState (double level)
	{
		n_onBatteryState (level);
	}

	private native void n_onBatteryState (double level);


	@Override
	public boolean onCancellationTimeout ()
	{
		// The boolean comes from the managed handler and goes back to the SDK unchanged.
		return n_onCancellationTimeout ();
	}

	private native boolean n_onCancellationTimeout ();


	@Override
	public boolean onConfirmSchedule (java.util.List schedule, double amount)
	{
		// The schedule list and amount are passed on as received, and the returned boolean is the
		// managed handler's decision.
		return n_onConfirmSchedule (schedule, amount);
	}

	private native boolean n_onConfirmSchedule (java.util.List schedule, double amount);


	@Override
	public void onError (ibox.pro.sdk.external.PaymentController.PaymentError error, java.lang.String message)
	{
		n_onError (error, message);
	}

	private native void n_onError (ibox.pro.sdk.external.PaymentController.PaymentError error, java.lang.String message);


	@Override
	public void onFinished (ibox.pro.sdk.external.PaymentResultContext context)
	{
		n_onFinished (context);
	}

	private native void n_onFinished (ibox.pro.sdk.external.PaymentResultContext context);


	@Override
	public void onPinEntered ()
	{
		n_onPinEntered ();
	}

	private native void n_onPinEntered ();


	@Override
	public void onPinRequest ()
	{
		n_onPinRequest ();
	}

	private native void n_onPinRequest ();


	@Override
	public void onReaderEvent (ibox.pro.sdk.external.PaymentController.ReaderEvent event)
	{
		n_onReaderEvent (event);
	}

	private native void n_onReaderEvent (ibox.pro.sdk.external.PaymentController.ReaderEvent event);


	@Override
	public boolean onScheduleCreationFailed (ibox.pro.sdk.external.PaymentController.PaymentError error, java.lang.String message)
	{
		// Returns the managed handler's boolean for the SDK to act on, with the same error and
		// message arguments that onError receives.
		return n_onScheduleCreationFailed (error, message);
	}

	private native boolean n_onScheduleCreationFailed (ibox.pro.sdk.external.PaymentController.PaymentError error, java.lang.String message);


	@Override
	public int onSelectApplication (java.util.List applications)
	{
		// The returned int is whatever index or value the managed handler produces for the given
		// list, and it is passed back as is.
		return n_onSelectApplication (applications);
	}

	private native int n_onSelectApplication (java.util.List applications);


	@Override
	public void onTransactionStarted (java.lang.String transactionId)
	{
		n_onTransactionStarted (transactionId);
	}

	private native void n_onTransactionStarted (java.lang.String transactionId);

	/**
	 * Holder of references added by managed code; it stays null until the first add.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Empties the list but keeps it; does nothing if no reference was ever added.
		if (refList != null)
			refList.clear ();
	}
}
