/*
 * Acts as the Java peer of a receiver type nested inside the managed scanner; the '+' in the
 * registered name marks the nesting. It has two constructors: one with no arguments, and one that
 * passes a MobilebaseScanner to the managed constructor so that broadcasts reach that scanner.
 * Each onReceive call is handed unchanged to the native handler registered in the static block.
 */
package md541b8f77248d84260fbf024267e8518e8;

public class MobilebaseScanner_MobilebaseBroadcastReceiver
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
		mono.android.Runtime.register ("Cleverence.Warehouse.Compact.MobilebaseDS9.MobilebaseScanner+MobilebaseBroadcastReceiver, Cleverence.Compact.Core.MobilebaseDS9", MobilebaseScanner_MobilebaseBroadcastReceiver.class, __md_methods);
	}


	public MobilebaseScanner_MobilebaseBroadcastReceiver ()
	{
		super ();
		// With no arguments, the signature string is empty and the argument array has no elements.
		if (getClass () == MobilebaseScanner_MobilebaseBroadcastReceiver.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.MobilebaseDS9.MobilebaseScanner+MobilebaseBroadcastReceiver, Cleverence.Compact.Core.MobilebaseDS9", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Use this constructor when the receiver must report to a specific scanner.
	 */
	public MobilebaseScanner_MobilebaseBroadcastReceiver (md541b8f77248d84260fbf024267e8518e8.MobilebaseScanner scanner)
	{
		super ();
		// The third argument names the managed parameter type, here the scanner. It must match the
		// single element of the array, so the right managed constructor is chosen.
		if (getClass () == MobilebaseScanner_MobilebaseBroadcastReceiver.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.MobilebaseDS9.MobilebaseScanner+MobilebaseBroadcastReceiver, Cleverence.Compact.Core.MobilebaseDS9", "Cleverence.Warehouse.Compact.MobilebaseDS9.MobilebaseScanner, Cleverence.Compact.Core.MobilebaseDS9", this, new java.lang.Object[] { scanner });
	}


	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		// Android invokes this for each matching broadcast. All handling happens on the managed
		// side.
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first use and never shrinks except through
		// monodroidClearReferences.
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
