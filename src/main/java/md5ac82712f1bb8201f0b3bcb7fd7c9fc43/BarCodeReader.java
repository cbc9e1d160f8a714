/*
 * Acts as a reflection InvocationHandler that passes every call to a native method served by a
 * managed peer type. Loading the class registers it and its n_invoke entry with the Mono runtime.
 * Each constructor then activates the peer, and the refList pair lets the runtime hold and release
 * objects this instance must keep reachable.
 */
package md5ac82712f1bb8201f0b3bcb7fd7c9fc43;

public class BarCodeReader
	extends md5ac82712f1bb8201f0b3bcb7fd7c9fc43.JavaClassWrapper
	implements
		mono.android.IGCUserPeer,
		java.lang.reflect.InvocationHandler
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry ends with a newline and gives the Java name and signature of a native method,
		// followed by the managed handler that serves it.
		__md_methods = 
			"n_invoke:(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;:GetInvoke_Ljava_lang_Object_Ljava_lang_reflect_Method_arrayLjava_lang_Object_Handler:Java.Lang.Reflect.IInvocationHandlerInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		mono.android.Runtime.register ("Cleverence.Warehouse.Compact.PiTECH.BarCodeReader, Cleverence.Compact.Core.PiTECH", BarCodeReader.class, __md_methods);
	}

	public BarCodeReader ()
	{
		super ();
		// This runs only when this exact class is being built, so a subclass's own constructor
		// activates its own managed type instead.
		if (getClass () == BarCodeReader.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.PiTECH.BarCodeReader, Cleverence.Compact.Core.PiTECH", "", this, new java.lang.Object[] {  });
	}

	public BarCodeReader (java.lang.Object obj)
	{
		super ();
		if (getClass () == BarCodeReader.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.PiTECH.BarCodeReader, Cleverence.Compact.Core.PiTECH", "Java.Lang.Object, Mono.Android", this, new java.lang.Object[] { obj });
	}



	@Override
	public java.lang.Object invoke (java.lang.Object proxy, java.lang.reflect.Method method, java.lang.Object[] args)
	{
		// The proxy, method and arguments pass through unchanged, so a Proxy built on this handler
		// returns whatever the managed side returns.
		return n_invoke (proxy, method, args);
	}

	private native java.lang.Object n_invoke (java.lang.Object proxy, java.lang.reflect.Method method, java.lang.Object[] args);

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
