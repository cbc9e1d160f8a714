/*
 * Implements Android's ServiceConnection as a Java peer of a connection type nested in the managed
 * scanner. Android calls onServiceConnected with the service's binder after a bind succeeds, and
 * onServiceDisconnected when the connection is lost. Both calls are forwarded unchanged to native
 * handlers registered in the static block. The one-argument constructor ties the connection to a
 * scanner, so its managed counterpart knows which scanner owns the binding.
 */
package md541b8f77248d84260fbf024267e8518e8;

public class MobilebaseScanner_ServiceConnection
	implements
		mono.android.IGCUserPeer,
		android.content.ServiceConnection
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry also names the managed invoker type for the ServiceConnection interface.
		// These methods come from an interface, not a base class, so that invoker must be named.
		__md_methods = 
			"n_onServiceConnected:(Landroid/content/ComponentName;Landroid/os/IBinder;)V:GetOnServiceConnected_Landroid_content_ComponentName_Landroid_os_IBinder_Handler:Android.Content.IServiceConnectionInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"n_onServiceDisconnected:(Landroid/content/ComponentName;)V:GetOnServiceDisconnected_Landroid_content_ComponentName_Handler:Android.Content.IServiceConnectionInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		mono.android.Runtime.register ("Cleverence.Warehouse.Compact.MobilebaseDS9.MobilebaseScanner+ServiceConnection, Cleverence.Compact.Core.MobilebaseDS9", MobilebaseScanner_ServiceConnection.class, __md_methods);
	}


	public MobilebaseScanner_ServiceConnection ()
	{
		// The class extends no other type, so this calls Object's constructor.
		super ();
		if (getClass () == MobilebaseScanner_ServiceConnection.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.MobilebaseDS9.MobilebaseScanner+ServiceConnection, Cleverence.Compact.Core.MobilebaseDS9", "", this, new java.lang.Object[] {  });
	}


	public MobilebaseScanner_ServiceConnection (md541b8f77248d84260fbf024267e8518e8.MobilebaseScanner scanner)
	{
		super ();
		// The scanner is the only activation argument. Its managed type is named in the signature
		// string so that the matching managed constructor is selected.
		if (getClass () == MobilebaseScanner_ServiceConnection.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.MobilebaseDS9.MobilebaseScanner+ServiceConnection, Cleverence.Compact.Core.MobilebaseDS9", "Cleverence.Warehouse.Compact.MobilebaseDS9.MobilebaseScanner, Cleverence.Compact.Core.MobilebaseDS9", this, new java.lang.Object[] { scanner });
	}


	@Override
	public void onServiceConnected (android.content.ComponentName name, android.os.IBinder binder)
	{
		// The binder is passed to native code as is. Any conversion to a service interface is left
		// to the managed side.
		n_onServiceConnected (name, binder);
	}

	private native void n_onServiceConnected (android.content.ComponentName name, android.os.IBinder binder);


	@Override
	public void onServiceDisconnected (android.content.ComponentName name)
	{
		// Only the component name goes to the managed handler; no binder is supplied at this
		// point.
		n_onServiceDisconnected (name);
	}

	private native void n_onServiceDisconnected (android.content.ComponentName name);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Added objects stay reachable from Java until monodroidClearReferences is called.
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
