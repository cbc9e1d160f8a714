/*
 * Binds another JavaClassWrapper subclass to its managed peer. The class registers with the Mono
 * runtime when it loads, with no native methods, and either constructor activates the peer, the
 * second one handing the wrapped object to it.
 */
package md5ac82712f1bb8201f0b3bcb7fd7c9fc43;

public class SerialPort
	extends md5ac82712f1bb8201f0b3bcb7fd7c9fc43.JavaClassWrapper
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Cleverence.Warehouse.Compact.PiTECH.SerialPort, Cleverence.Compact.Core.PiTECH", SerialPort.class, __md_methods);
	}

	public SerialPort ()
	{
		super ();
		if (getClass () == SerialPort.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.PiTECH.SerialPort, Cleverence.Compact.Core.PiTECH", "", this, new java.lang.Object[] {  });
	}

	public SerialPort (java.lang.Object obj)
	{
		super ();
		if (getClass () == SerialPort.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.PiTECH.SerialPort, Cleverence.Compact.Core.PiTECH", "Java.Lang.Object, Mono.Android", this, new java.lang.Object[] { obj });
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
		// Clearing drops the held objects but keeps the empty list for later additions; when no
		// list exists yet, there is nothing to release.
		if (refList != null)
			refList.clear ();
	}
}
