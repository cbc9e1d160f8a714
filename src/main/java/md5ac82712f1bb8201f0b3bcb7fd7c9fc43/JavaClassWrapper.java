/*
 * An abstract base that gives each subclass a managed peer and a Java-side reference list for the
 * Mono runtime. Registration happens when the class loads, with no native methods. The
 * constructors activate the peer only for an exact instance of this class.
 */
package md5ac82712f1bb8201f0b3bcb7fd7c9fc43;

public abstract class JavaClassWrapper
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Cleverence.Warehouse.Compact.PiTECH.JavaClassWrapper, Cleverence.Compact.Core.PiTECH", JavaClassWrapper.class, __md_methods);
	}

	public JavaClassWrapper ()
	{
		super ();
		if (getClass () == JavaClassWrapper.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.PiTECH.JavaClassWrapper, Cleverence.Compact.Core.PiTECH", "", this, new java.lang.Object[] {  });
	}

	public JavaClassWrapper (java.lang.Object obj)
	{
		super ();
		if (getClass () == JavaClassWrapper.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.PiTECH.JavaClassWrapper, Cleverence.Compact.Core.PiTECH", "Java.Lang.Object, Mono.Android", this, new java.lang.Object[] { obj });
	}

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first use, so an instance that is never given a reference
		// allocates nothing; duplicates are kept.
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
