/*
 * Java-side peer for a managed scanner type that adds no callbacks of its own. Registration passes
 * an empty method list, the constructor activates the managed peer for plain instances only, and
 * refList holds references handed over by managed code until they are cleared.
 */
package md509112219beeaa612d509637320ed2d56;

public class HoneywellScanner
	extends md5f07492390af18bbca7508328769b234f.BarcodeScanner
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Empty because no method in this class calls into managed code.
		__md_methods = 
			"";
		mono.android.Runtime.register ("Cleverence.Warehouse.Compact.Honeywell.HoneywellScanner, Cleverence.Compact.Core.Honeywell", HoneywellScanner.class, __md_methods);
	}


	public HoneywellScanner ()
	{
		super ();
		if (getClass () == HoneywellScanner.class) {
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.Honeywell.HoneywellScanner, Cleverence.Compact.Core.Honeywell", "", this, new java.lang.Object[] {  });
		}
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
