/*
 * Acts as the Java peer of a managed scanner type that extends the BarcodeScanner base. It
 * declares no callbacks of its own, so its only links to managed code are the registration in the
 * static block and the activation in the constructor.
 */
package md54311a34d05f06a145436de9f7b7f33d5;

public class ZebraMC36Scanner
	extends md5f07492390af18bbca7508328769b234f.BarcodeScanner
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// The empty method string means that no Java method is routed to native code by this
		// class.
		mono.android.Runtime.register ("Cleverence.Warehouse.Compact.ZebraMC36.ZebraMC36Scanner, Cleverence.Compact.Core.Zebra.MC36", ZebraMC36Scanner.class, __md_methods);
	}


	public ZebraMC36Scanner ()
	{
		super ();
		// Only an instance of exactly this class activates. Subclasses activate their own managed
		// types instead.
		if (getClass () == ZebraMC36Scanner.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.ZebraMC36.ZebraMC36Scanner, Cleverence.Compact.Core.Zebra.MC36", "", this, new java.lang.Object[] {  });
	}


	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is built lazily and keeps each added object alive until it is cleared.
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
