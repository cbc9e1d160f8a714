// Stand-in for the Mono runtime's Java API (the Mono runtime is the host and is not rebuilt):
// register records each managed type with its Java class and method table so that it can be read back.
package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Runtime {
	/** One registered managed type: its Java class and its method table, one n_name:signature:handler[:invoker] entry each. */
	public static final class Registration {
		public final String managedType;
		public final Class<?> type;
		public final List<String> methods;

		Registration (String managedType, Class<?> type, List<String> methods)
		{
			this.managedType = managedType;
			this.type = type;
			this.methods = methods;
		}
	}

	private static final Map<String, Registration> registrations = new ConcurrentHashMap<> ();

	private Runtime ()
	{
	}

	public static void register (String managedType, Class<?> type, String methods)
	{
		List<String> table = new ArrayList<> ();
		for (String entry : methods.split ("\n"))
			if (!entry.isEmpty ())
				table.add (entry);
		registrations.put (managedType, new Registration (managedType, type, Collections.unmodifiableList (table)));
	}

	/** The registration of a managed type, or null when no class has registered it. */
	public static Registration getRegistration (String managedType)
	{
		return registrations.get (managedType);
	}
}
