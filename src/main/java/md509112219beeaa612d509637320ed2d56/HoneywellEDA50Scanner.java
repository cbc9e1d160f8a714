/*
 * Connects Honeywell AIDC callbacks to managed code. The static block registers the class and its
 * native methods with the Mono runtime, and the constructor binds each new instance to its managed
 * peer. Each listener method (manager created, barcode read, read failure, trigger change) passes
 * its argument unchanged to a native method that managed code handles. Because the class
 * initializer runs before the first constructor, registration is complete before any native method
 * can be called. refList keeps objects handed over by managed code reachable from Java until they
 * are cleared.
 */
package md509112219beeaa612d509637320ed2d56;

public class HoneywellEDA50Scanner
	extends md5f07492390af18bbca7508328769b234f.BarcodeScanner
	implements
		mono.android.IGCUserPeer,
		com.honeywell.aidc.AidcManager.CreatedCallback,
		com.honeywell.aidc.BarcodeReader.BarcodeListener,
		java.util.EventListener,
		com.honeywell.aidc.BarcodeReader.TriggerListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each line describes one native method below: Java name, JNI signature, managed handler
		// getter, and invoker type with its assembly. For example,
		// (Lcom/honeywell/aidc/AidcManager;)V means n_onCreated takes one AidcManager and returns
		// nothing.
		__md_methods = 
			"n_onCreated:(Lcom/honeywell/aidc/AidcManager;)V:GetOnCreated_Lcom_honeywell_aidc_AidcManager_Handler:Com.Honeywell.Aidc.AidcManager/ICreatedCallbackInvoker, Cleverence.Compact.Core.Honeywell.EDA50Bindings\n" +
			"n_onBarcodeEvent:(Lcom/honeywell/aidc/BarcodeReadEvent;)V:GetOnBarcodeEvent_Lcom_honeywell_aidc_BarcodeReadEvent_Handler:Com.Honeywell.Aidc.BarcodeReader/IBarcodeListenerInvoker, Cleverence.Compact.Core.Honeywell.EDA50Bindings\n" +
			"n_onFailureEvent:(Lcom/honeywell/aidc/BarcodeFailureEvent;)V:GetOnFailureEvent_Lcom_honeywell_aidc_BarcodeFailureEvent_Handler:Com.Honeywell.Aidc.BarcodeReader/IBarcodeListenerInvoker, Cleverence.Compact.Core.Honeywell.EDA50Bindings\n" +
			"n_onTriggerEvent:(Lcom/honeywell/aidc/TriggerStateChangeEvent;)V:GetOnTriggerEvent_Lcom_honeywell_aidc_TriggerStateChangeEvent_Handler:Com.Honeywell.Aidc.BarcodeReader/ITriggerListenerInvoker, Cleverence.Compact.Core.Honeywell.EDA50Bindings\n" +
			"";
		mono.android.Runtime.register ("Cleverence.Warehouse.Compact.Honeywell.HoneywellEDA50Scanner, Cleverence.Compact.Core.Honeywell", HoneywellEDA50Scanner.class, __md_methods);
	}


	public HoneywellEDA50Scanner ()
	{
		super ();
		// The exact-class check skips activation while a subclass is being built, so this
		// constructor activates only plain instances of this class.
		if (getClass () == HoneywellEDA50Scanner.class) {
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.Honeywell.HoneywellEDA50Scanner, Cleverence.Compact.Core.Honeywell", "", this, new java.lang.Object[] {  });
		}
	}


	@Override
	public void onCreated (com.honeywell.aidc.AidcManager manager)
	{
		n_onCreated (manager);
	}

	private native void n_onCreated (com.honeywell.aidc.AidcManager manager);


	@Override
	public void onBarcodeEvent (com.honeywell.aidc.BarcodeReadEvent event)
	{
		n_onBarcodeEvent (event);
	}

	private native void n_onBarcodeEvent (com.honeywell.aidc.BarcodeReadEvent event);


	@Override
	public void onFailureEvent (com.honeywell.aidc.BarcodeFailureEvent event)
	{
		n_onFailureEvent (event);
	}

	private native void n_onFailureEvent (com.honeywell.aidc.BarcodeFailureEvent event);


	@Override
	public void onTriggerEvent (com.honeywell.aidc.TriggerStateChangeEvent event)
	{
		n_onTriggerEvent (event);
	}

	private native void n_onTriggerEvent (com.honeywell.aidc.TriggerStateChangeEvent event);

	/**
	 * Created lazily on the first added reference, so it stays null if managed code never adds
	 * one.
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
		// Clearing empties the list but keeps it for reuse; if no list exists yet, there is
		// nothing to drop.
		if (refList != null)
			refList.clear ();
	}
}
