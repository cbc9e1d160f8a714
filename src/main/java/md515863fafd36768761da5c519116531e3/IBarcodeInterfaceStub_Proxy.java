/*
 * IInterface backed by managed code that serves as the proxy side of the barcode stub. It can be
 * built with or without an IBinder, and asBinder returns whatever binder the managed peer reports.
 * Registration and activation follow the same pattern as the stub, with refList holding references
 * handed over by managed code.
 */
package md515863fafd36768761da5c519116531e3;

public class IBarcodeInterfaceStub_Proxy
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		android.os.IInterface
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_asBinder:()Landroid/os/IBinder;:GetAsBinderHandler:Android.OS.IInterfaceInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		mono.android.Runtime.register ("App.Dsic.Barcodetray.IBarcodeInterfaceStub+Proxy, Cleverence.Compact.Core.MobilebaseDS9", IBarcodeInterfaceStub_Proxy.class, __md_methods);
	}


	public IBarcodeInterfaceStub_Proxy ()
	{
		super ();
		if (getClass () == IBarcodeInterfaceStub_Proxy.class) {
			mono.android.TypeManager.Activate ("App.Dsic.Barcodetray.IBarcodeInterfaceStub+Proxy, Cleverence.Compact.Core.MobilebaseDS9", "", this, new java.lang.Object[] {  });
		}
	}


	public IBarcodeInterfaceStub_Proxy (android.os.IBinder binder)
	{
		super ();
		if (getClass () == IBarcodeInterfaceStub_Proxy.class) {
			// Passing the managed parameter type together with the binder lets the runtime pick
			// the managed constructor that takes one IBinder; the no-argument constructor passes
			// an empty signature and no arguments.
			mono.android.TypeManager.Activate ("App.Dsic.Barcodetray.IBarcodeInterfaceStub+Proxy, Cleverence.Compact.Core.MobilebaseDS9", "Android.OS.IBinder, Mono.Android", this, new java.lang.Object[] { binder });
		}
	}


	@Override
	public android.os.IBinder asBinder ()
	{
		return n_asBinder ();
	}

	private native android.os.IBinder n_asBinder ();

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
