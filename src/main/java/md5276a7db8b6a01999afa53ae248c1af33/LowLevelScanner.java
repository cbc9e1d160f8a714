/*
 * Acts as the Java side of a managed broadcast receiver. The static block registers the native
 * onReceive binding with the Mono runtime, the constructor creates the managed counterpart, and
 * every broadcast goes straight to native code. Objects given to monodroidAddReference stay in
 * refList, so they remain reachable from Java until monodroidClearReferences empties the list.
 */
package md5276a7db8b6a01999afa53ae248c1af33;

public class LowLevelScanner
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each line holds the Java method name, the JNI signature and the managed handler getter,
		// separated by colons. The lines must match the native methods declared below.
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("Cleverence.Warehouse.Compact.Alps.LowLevelScanner, Cleverence.Compact.Core.Alps", LowLevelScanner.class, __md_methods);
	}


	public LowLevelScanner ()
	{
		super ();
		// Only an instance of exactly this class activates here. A Java subclass skips this step
		// so that it can activate its own managed type.
		if (getClass () == LowLevelScanner.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.Alps.LowLevelScanner, Cleverence.Compact.Core.Alps", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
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
