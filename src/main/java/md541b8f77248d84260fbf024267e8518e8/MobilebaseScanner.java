/*
 * Acts as the Java peer of a managed scanner type built on the BarcodeScanner base. It has no
 * native callbacks of its own. Its nested receiver and service-connection peers take a
 * MobilebaseScanner in their constructors, which ties each of them to one scanner instance.
 */
package md541b8f77248d84260fbf024267e8518e8;

public class MobilebaseScanner
	extends md5f07492390af18bbca7508328769b234f.BarcodeScanner
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// Registration only links this Java class to its managed type, because the method list is
		// empty.
		mono.android.Runtime.register ("Cleverence.Warehouse.Compact.MobilebaseDS9.MobilebaseScanner, Cleverence.Compact.Core.MobilebaseDS9", MobilebaseScanner.class, __md_methods);
	}


	public MobilebaseScanner ()
	{
		super ();
		if (getClass () == MobilebaseScanner.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.MobilebaseDS9.MobilebaseScanner, Cleverence.Compact.Core.MobilebaseDS9", "", this, new java.lang.Object[] {  });
	}


	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Objects added here stay strongly held until monodroidClearReferences is called.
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
