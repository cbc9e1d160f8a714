/*
 * Android Binder whose transactions and asBinder call are both answered by managed code.
 * onTransact passes each incoming code, request parcel, reply parcel and flags to a native method
 * and returns its result, so reading the request and writing the reply happen on the managed side.
 * The class is abstract and is registered with the Mono runtime in its static block. refList keeps
 * references handed over by managed code.
 */
package md515863fafd36768761da5c519116531e3;

public abstract class IBarcodeInterfaceStub
	extends android.os.Binder
	implements
		mono.android.IGCUserPeer,
		android.os.IInterface
{
/** @hide */
	public static final String __md_methods;
	static {
		// Unlike the asBinder line, the onTransact line ends at the handler getter and names no
		// invoker type.
		__md_methods = 
			"n_onTransact:(ILandroid/os/Parcel;Landroid/os/Parcel;I)Z:GetOnTransact_ILandroid_os_Parcel_Landroid_os_Parcel_IHandler\n" +
			"n_asBinder:()Landroid/os/IBinder;:GetAsBinderHandler:Android.OS.IInterfaceInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		mono.android.Runtime.register ("App.Dsic.Barcodetray.IBarcodeInterfaceStub, Cleverence.Compact.Core.MobilebaseDS9", IBarcodeInterfaceStub.class, __md_methods);
	}


	public IBarcodeInterfaceStub ()
	{
		super ();
		if (getClass () == IBarcodeInterfaceStub.class) {
			mono.android.TypeManager.Activate ("App.Dsic.Barcodetray.IBarcodeInterfaceStub, Cleverence.Compact.Core.MobilebaseDS9", "", this, new java.lang.Object[] {  });
		}
	}


	@Override
	public boolean onTransact (int code, android.os.Parcel data, android.os.Parcel reply, int flags)
	{
		// The result is returned as is, and Binder's own onTransact is not called here.
		return n_onTransact (code, data, reply, flags);
	}

	private native boolean n_onTransact (int code, android.os.Parcel data, android.os.Parcel reply, int flags);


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
