// Stand-in for the Mono runtime's Java API (the Mono runtime is the host and is not rebuilt):
// Activate records each request to create the managed peer of a Java object so that it can be read back.
package mono.android;

import java.util.ArrayList;
import java.util.List;

public final class TypeManager {
	/** One activation: the managed type, its constructor's parameter types, the Java peer and the arguments. */
	public static final class Activation {
		public final String managedType;
		public final String constructorSignature;
		public final java.lang.Object peer;
		public final java.lang.Object[] arguments;

		Activation (String managedType, String constructorSignature, java.lang.Object peer, java.lang.Object[] arguments)
		{
			this.managedType = managedType;
			this.constructorSignature = constructorSignature;
			this.peer = peer;
			this.arguments = arguments;
		}
	}

	private static final List<Activation> activations = new ArrayList<> ();

	private TypeManager ()
	{
	}

	public static void Activate (String managedType, String constructorSignature, java.lang.Object peer, java.lang.Object[] arguments)
	{
		synchronized (activations) {
			activations.add (new Activation (managedType, constructorSignature, peer, arguments.clone ()));
		}
	}

	/** The activations of the given peer, in the order they happened. */
	public static List<Activation> getActivations (java.lang.Object peer)
	{
		List<Activation> result = new ArrayList<> ();
		synchronized (activations) {
			for (Activation activation : activations)
				if (activation.peer == peer)
					result.add (activation);
		}
		return result;
	}
}
