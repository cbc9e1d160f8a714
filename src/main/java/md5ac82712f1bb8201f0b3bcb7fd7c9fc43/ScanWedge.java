/*
 * Binds a JavaClassWrapper subclass to its managed peer, registering it with the Mono runtime on
 * load with no native methods. Its constructors activate the peer, optionally passing along a
 * wrapped object.
 */
package md5ac82712f1bb8201f0b3bcb7fd7c9fc43;

public class ScanWedge
	extends md5ac82712f1bb8201f0b3bcb7fd7c9fc43.JavaClassWrapper
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Cleverence.Warehouse.Compact.PiTECH.ScanWedge, Cleverence.Compact.Core.PiTECH", ScanWedge.class, __md_methods);
	}

	public ScanWedge ()
	{
		super ();
		if (getClass () == ScanWedge.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.PiTECH.ScanWedge, Cleverence.Compact.Core.PiTECH", "", this, new java.lang.Object[] {  });
	}

	public ScanWedge (java.lang.Object obj)
	{
		super ();
		// The wrapped object goes to the peer's constructor that takes a Java object.
		if (getClass () == ScanWedge.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.PiTECH.ScanWedge, Cleverence.Compact.Core.PiTECH", "Java.Lang.Object, Mono.Android", this, new java.lang.Object[] { obj });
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
