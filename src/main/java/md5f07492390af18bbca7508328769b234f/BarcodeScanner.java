package md5f07492390af18bbca7508328769b234f;

/**
 * Base of the device scanner wrappers. Its managed type overrides nothing in Java, so the method
 * table is empty; each subclass activates its own managed peer.
 */
public class BarcodeScanner
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Cleverence.Warehouse.Compact.BarcodeScanner, Cleverence.Compact.Core", BarcodeScanner.class, __md_methods);
	}


	public BarcodeScanner ()
	{
		super ();
		if (getClass () == BarcodeScanner.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.BarcodeScanner, Cleverence.Compact.Core", "", this, new java.lang.Object[] {  });
	}

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
