/*
 * A Java peer for a Mono-managed type that hands Zebra RFID read and status callbacks to native
 * methods. The static block registers the native method table with the runtime when the class
 * loads, the constructor activates the managed counterpart, and refList keeps objects reachable
 * for the managed side until cleared.
 */
package mono.com.zebra.rfid.api3;

public class RfidEventsListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.zebra.rfid.api3.RfidEventsListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each line pairs a native method and its JVM signature with the managed handler and
		// assembly that serve it.
		__md_methods = 
			"n_eventReadNotify:(Lcom/zebra/rfid/api3/RfidReadEvents;)V:GetEventReadNotify_Lcom_zebra_rfid_api3_RfidReadEvents_Handler:Com.Zebra.Rfid.Api3.IRfidEventsListenerInvoker, RFD2000BindingLib\n" +
			"n_eventStatusNotify:(Lcom/zebra/rfid/api3/RfidStatusEvents;)V:GetEventStatusNotify_Lcom_zebra_rfid_api3_RfidStatusEvents_Handler:Com.Zebra.Rfid.Api3.IRfidEventsListenerInvoker, RFD2000BindingLib\n" +
			"";
		mono.android.Runtime.register ("Com.Zebra.Rfid.Api3.IRfidEventsListenerImplementor, RFD2000BindingLib", RfidEventsListenerImplementor.class, __md_methods);
	}
	public RfidEventsListenerImplementor ()
	{
		super ();
		// Only an exact instance activates here; a subclass's constructor is left to handle its
		// own activation.
		if (getClass () == RfidEventsListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Zebra.Rfid.Api3.IRfidEventsListenerImplementor, RFD2000BindingLib", "", this, new java.lang.Object[] {  });
	}
	public void eventReadNotify (com.zebra.rfid.api3.RfidReadEvents events)
	{
		n_eventReadNotify (events);
	}
	private native void n_eventReadNotify (com.zebra.rfid.api3.RfidReadEvents events);
	public void eventStatusNotify (com.zebra.rfid.api3.RfidStatusEvents events)
	{
		n_eventStatusNotify (events);
	}
	private native void n_eventStatusNotify (com.zebra.rfid.api3.RfidStatusEvents events);
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is made on the first add, so clearing before any add does nothing.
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
