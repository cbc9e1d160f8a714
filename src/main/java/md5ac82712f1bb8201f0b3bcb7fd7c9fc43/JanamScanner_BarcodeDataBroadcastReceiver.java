/*
 * A broadcast receiver that hands each delivered Intent to managed code through the native
 * n_onReceive. The class registers that method with the Mono runtime when it loads. Construction
 * activates the managed peer, optionally bound to a JanamScanner passed in, and the refList
 * methods hold or drop objects the runtime needs kept alive.
 */
package md5ac82712f1bb8201f0b3bcb7fd7c9fc43;

public class JanamScanner_BarcodeDataBroadcastReceiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("Cleverence.Warehouse.Compact.PiTECH.JanamScanner+BarcodeDataBroadcastReceiver, Cleverence.Compact.Core.PiTECH", JanamScanner_BarcodeDataBroadcastReceiver.class, __md_methods);
	}

	public JanamScanner_BarcodeDataBroadcastReceiver ()
	{
		super ();
		// The check keeps a subclass from activating this managed type on top of its own.
		if (getClass () == JanamScanner_BarcodeDataBroadcastReceiver.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.PiTECH.JanamScanner+BarcodeDataBroadcastReceiver, Cleverence.Compact.Core.PiTECH", "", this, new java.lang.Object[] {  });
	}

	public JanamScanner_BarcodeDataBroadcastReceiver (md5ac82712f1bb8201f0b3bcb7fd7c9fc43.JanamScanner scanner)
	{
		super ();
		// The second string names the managed type of the argument, so the peer is built through
		// its matching one-argument constructor and receives this scanner.
		if (getClass () == JanamScanner_BarcodeDataBroadcastReceiver.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.PiTECH.JanamScanner+BarcodeDataBroadcastReceiver, Cleverence.Compact.Core.PiTECH", "Cleverence.Warehouse.Compact.PiTECH.JanamScanner, Cleverence.Compact.Core.PiTECH", this, new java.lang.Object[] { scanner });
	}


	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		// No work happens in Java; the context and intent go straight to the native side.
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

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
		if (refList != null)
			refList.clear ();
	}
}
