/*
 * Acts as the Java peer of a managed broadcast receiver. Android delivers each broadcast to
 * onReceive, which forwards the context and intent unchanged to the native managed handler
 * registered in the static block. refList keeps added objects reachable until it is cleared.
 */
package md5276a7db8b6a01999afa53ae248c1af33;

public class RemoteControlReceiver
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
		// This runs once, when the class is initialized. That is before any instance exists, so
		// the native onReceive is already bound when the first broadcast arrives.
		mono.android.Runtime.register ("Cleverence.Warehouse.Compact.Alps.RemoteControlReceiver, Cleverence.Compact.Core.Alps", RemoteControlReceiver.class, __md_methods);
	}


	public RemoteControlReceiver ()
	{
		super ();
		if (getClass () == RemoteControlReceiver.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.Alps.RemoteControlReceiver, Cleverence.Compact.Core.Alps", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		// No work happens in Java. Any filtering of the intent is left to the managed handler.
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
		// The null check is needed because the list is only created when the first reference is
		// added.
		if (refList != null)
			refList.clear ();
	}
}
