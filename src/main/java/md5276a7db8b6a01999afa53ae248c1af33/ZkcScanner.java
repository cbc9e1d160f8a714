/*
 * Acts as the Java peer of a managed scanner type built on the shared BarcodeScanner base. It
 * overrides no Java methods, so the only links to managed code are its registration and activation
 * in the constructor.
 */
package md5276a7db8b6a01999afa53ae248c1af33;

public class ZkcScanner
	extends md5f07492390af18bbca7508328769b234f.BarcodeScanner
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// The string is empty because this class declares no native callbacks.
		__md_methods = 
			"";
		mono.android.Runtime.register ("Cleverence.Warehouse.Compact.Alps.ZkcScanner, Cleverence.Compact.Core.Alps", ZkcScanner.class, __md_methods);
	}


	public ZkcScanner ()
	{
		super ();
		// The check keeps a subclass from activating this managed type in place of its own.
		if (getClass () == ZkcScanner.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.Alps.ZkcScanner, Cleverence.Compact.Core.Alps", "", this, new java.lang.Object[] {  });
	}


	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily, so a peer that never receives a reference allocates nothing.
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
