/*
 * Ties a scanner subclass to its managed peer. Class loading registers it with the Mono runtime
 * with no native methods of its own, and the no-argument constructor activates the peer.
 */
package md5ac82712f1bb8201f0b3bcb7fd7c9fc43;

public class JanamScanner
	extends md5f07492390af18bbca7508328769b234f.BarcodeScanner
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Cleverence.Warehouse.Compact.PiTECH.JanamScanner, Cleverence.Compact.Core.PiTECH", JanamScanner.class, __md_methods);
	}

	public JanamScanner ()
	{
		super ();
		// Subclasses skip this and activate their own managed type instead.
		if (getClass () == JanamScanner.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.PiTECH.JanamScanner, Cleverence.Compact.Core.PiTECH", "", this, new java.lang.Object[] {  });
	}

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
