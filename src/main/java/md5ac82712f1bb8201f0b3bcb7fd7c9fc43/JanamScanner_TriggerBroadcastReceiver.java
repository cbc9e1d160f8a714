/*
 * A receiver for trigger broadcasts whose onReceive does nothing in Java and forwards each Intent
 * to a native handler registered with the Mono runtime when the class loads. The constructors
 * activate the managed peer, either bare or bound to the given JanamScanner, and refList keeps
 * runtime-supplied objects reachable until they are cleared.
 */
package md5ac82712f1bb8201f0b3bcb7fd7c9fc43;

public class JanamScanner_TriggerBroadcastReceiver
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
		mono.android.Runtime.register ("Cleverence.Warehouse.Compact.PiTECH.JanamScanner+TriggerBroadcastReceiver, Cleverence.Compact.Core.PiTECH", JanamScanner_TriggerBroadcastReceiver.class, __md_methods);
	}

	public JanamScanner_TriggerBroadcastReceiver ()
	{
		super ();
		if (getClass () == JanamScanner_TriggerBroadcastReceiver.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.PiTECH.JanamScanner+TriggerBroadcastReceiver, Cleverence.Compact.Core.PiTECH", "", this, new java.lang.Object[] {  });
	}

	public JanamScanner_TriggerBroadcastReceiver (md5ac82712f1bb8201f0b3bcb7fd7c9fc43.JanamScanner scanner)
	{
		super ();
		// The argument type string must match a managed constructor signature for the scanner to
		// be passed through to the peer.
		if (getClass () == JanamScanner_TriggerBroadcastReceiver.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.PiTECH.JanamScanner+TriggerBroadcastReceiver, Cleverence.Compact.Core.PiTECH", "Cleverence.Warehouse.Compact.PiTECH.JanamScanner, Cleverence.Compact.Core.PiTECH", this, new java.lang.Object[] { scanner });
	}


	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		// The context and intent are forwarded as received, and any result or failure comes from
		// the managed handler.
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
