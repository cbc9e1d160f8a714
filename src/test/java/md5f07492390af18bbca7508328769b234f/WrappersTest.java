package md5f07492390af18bbca7508328769b234f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import mono.android.IGCUserPeer;
import mono.android.Runtime;
import mono.android.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every callable wrapper in the build: its registration, its activations and its held references. */
@RunWith(RobolectricTestRunner.class)
public class WrappersTest {
    /**
     * W and C wrap a type name into a managed name of the form "Namespace.Type, Assembly". C
     * starts with the comma and space that the method-table check also expects inside an invoker
     * field.
     */
    private static final String W = "Cleverence.Warehouse.Compact.", C = ", Cleverence.Compact.Core";
    /**
     * The nested-type rows derive their names from MB and JS with replace("Scanner,",
     * "Scanner+Nested,"). That puts a '+'-joined nested name just before the assembly comma, so
     * "…MobilebaseScanner, …" becomes "…MobilebaseScanner+ServiceConnection, …". JO is the
     * signature expected for wrappers whose extra constructor takes a java.lang.Object.
     */
    private static final String MB = W + "MobilebaseDS9.MobilebaseScanner" + C + ".MobilebaseDS9";
    private static final String JS = W + "PiTECH.JanamScanner" + C + ".PiTECH", JO = "Java.Lang.Object, Mono.Android";

    /** Java class, managed type, then for a wrapper with an argument constructor: its parameter class and managed signature. */
    private static final Object[][] WRAPPERS = {
        {"md5f07492390af18bbca7508328769b234f.BarcodeScanner", W + "BarcodeScanner" + C},
        {"md509112219beeaa612d509637320ed2d56.HoneywellScanner", W + "Honeywell.HoneywellScanner" + C + ".Honeywell"},
        {"md509112219beeaa612d509637320ed2d56.HoneywellEDA50Scanner", W + "Honeywell.HoneywellEDA50Scanner" + C + ".Honeywell"},
        {"md515863fafd36768761da5c519116531e3.IBarcodeInterfaceStub", "App.Dsic.Barcodetray.IBarcodeInterfaceStub" + C + ".MobilebaseDS9"},
        {"md515863fafd36768761da5c519116531e3.IBarcodeInterfaceStub_Proxy", "App.Dsic.Barcodetray.IBarcodeInterfaceStub+Proxy" + C + ".MobilebaseDS9",
            android.os.IBinder.class, "Android.OS.IBinder, Mono.Android"},
        {"md5276a7db8b6a01999afa53ae248c1af33.LowLevelScanner", W + "Alps.LowLevelScanner" + C + ".Alps"},
        {"md5276a7db8b6a01999afa53ae248c1af33.RemoteControlReceiver", W + "Alps.RemoteControlReceiver" + C + ".Alps"},
        {"md5276a7db8b6a01999afa53ae248c1af33.ZkcScanner", W + "Alps.ZkcScanner" + C + ".Alps"},
        {"md541b8f77248d84260fbf024267e8518e8.MobilebaseScanner", MB},
        {"md541b8f77248d84260fbf024267e8518e8.MobilebaseScanner_MobilebaseBroadcastReceiver",
            MB.replace("Scanner,", "Scanner+MobilebaseBroadcastReceiver,"), md541b8f77248d84260fbf024267e8518e8.MobilebaseScanner.class, MB},
        {"md541b8f77248d84260fbf024267e8518e8.MobilebaseScanner_ServiceConnection",
            MB.replace("Scanner,", "Scanner+ServiceConnection,"), md541b8f77248d84260fbf024267e8518e8.MobilebaseScanner.class, MB},
        {"md54311a34d05f06a145436de9f7b7f33d5.ZebraMC36Scanner", W + "ZebraMC36.ZebraMC36Scanner" + C + ".Zebra.MC36"},
        {"md5ac82712f1bb8201f0b3bcb7fd7c9fc43.JavaClassWrapper", W + "PiTECH.JavaClassWrapper" + C + ".PiTECH", Object.class, JO},
        {"md5ac82712f1bb8201f0b3bcb7fd7c9fc43.BarCodeReader", W + "PiTECH.BarCodeReader" + C + ".PiTECH", Object.class, JO},
        {"md5ac82712f1bb8201f0b3bcb7fd7c9fc43.ScanWedge", W + "PiTECH.ScanWedge" + C + ".PiTECH", Object.class, JO},
        {"md5ac82712f1bb8201f0b3bcb7fd7c9fc43.SerialPort", W + "PiTECH.SerialPort" + C + ".PiTECH", Object.class, JO},
        {"md5ac82712f1bb8201f0b3bcb7fd7c9fc43.JanamScanner", JS},
        {"md5ac82712f1bb8201f0b3bcb7fd7c9fc43.JanamScanner_BarcodeDataBroadcastReceiver",
            JS.replace("Scanner,", "Scanner+BarcodeDataBroadcastReceiver,"), md5ac82712f1bb8201f0b3bcb7fd7c9fc43.JanamScanner.class, JS},
        {"md5ac82712f1bb8201f0b3bcb7fd7c9fc43.JanamScanner_TriggerBroadcastReceiver",
            JS.replace("Scanner,", "Scanner+TriggerBroadcastReceiver,"), md5ac82712f1bb8201f0b3bcb7fd7c9fc43.JanamScanner.class, JS},
        {"mono.com.zebra.rfid.api3.RfidEventsListenerImplementor", "Com.Zebra.Rfid.Api3.IRfidEventsListenerImplementor, RFD2000BindingLib"},
    };

    /**
     * Builds the JNI type descriptor that the method table holds. Arrays recurse with a '['
     * prefix. Reference types become 'L', the slash-separated name, then ';'. Primitives, void
     * included, take the letter at their position in the list. So int[][] gives "[[I" and String
     * gives "Ljava/lang/String;".
     */
    private static String jni(Class<?> t) {
        if (t.isArray()) return "[" + jni(t.getComponentType());
        if (!t.isPrimitive()) return "L" + t.getName().replace('.', '/') + ";";
        return String.valueOf("ZBCSIJFDV".charAt(Arrays.asList(boolean.class, byte.class, char.class, short.class,
            int.class, long.class, float.class, double.class, void.class).indexOf(t)));
    }

    /**
     * Checks each interface declared directly by c or by any of its superclasses. getMethods also
     * lists methods an interface inherits, so those count too. Only the name is compared, so a
     * same-named method with other parameters also gives true.
     */
    private static boolean fromInterface(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            for (Class<?> i : k.getInterfaces())
                for (Method m : i.getMethods())
                    if (m.getName().equals(name)) return true;
        return false;
    }

    @Test
    public void loadingEachWrapperRegistersItsTypeAndTheTableOfItsNativeMethods() throws Exception {
        for (Object[] w : WRAPPERS) {
            // Class.forName also initializes the class; the test expects the registration to exist
            // by the time it returns.
            Class<?> c = Class.forName((String) w[0]);
            Runtime.Registration r = Runtime.getRegistration((String) w[1]);
            assertNotNull(w[1].toString(), r);
            // assertSame proves the managed name was registered for this very Class object and not
            // for another wrapper.
            assertSame(c, r.type);
            TreeSet<String> expected = new TreeSet<>(), table = new TreeSet<>();
            for (Method m : c.getDeclaredMethods()) {
                if (!Modifier.isNative(m.getModifiers())) continue;
                StringBuilder params = new StringBuilder();
                for (Class<?> p : m.getParameterTypes()) params.append(jni(p));
                // Mangling turns '/' and ';' into '_' and '[' into "array". For example, the
                // parameters (Landroid/content/Context;Landroid/content/Intent;) become
                // "Landroid_content_Context_Landroid_content_Intent_".
                String name = m.getName().substring(2), mangled = params.toString().replace('/', '_').replace(';', '_').replace("[", "array");
                // With those parameters, n_onReceive gives
                // "GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler". A
                // method without parameters gets no underscore part, so n_onStop gives
                // "GetOnStopHandler".
                String handler = "Get" + Character.toUpperCase(name.charAt(0)) + name.substring(1) + (mangled.isEmpty() ? "" : "_" + mangled) + "Handler";
                // The expected entry is name:signature:handler:flag, where the flag says whether
                // the name comes from an interface.
                expected.add(m.getName() + ":(" + params + ")" + jni(m.getReturnType()) + ":" + handler + ":" + fromInterface(c, name));
            }
            for (String entry : r.methods) {
                String[] f = entry.split(":");
                // An entry has three fields, or four when the fourth names an invoker as "Type,
                // Assembly". JNI descriptors never contain ':', so the split count is exact.
                assertTrue(entry, f.length == 3 || f.length == 4 && f[3].contains(", "));
                // The invoker text is reduced to whether it is present. The comparison therefore
                // demands an invoker exactly for interface methods, without checking which invoker
                // it is.
                table.add(f[0] + ":" + f[1] + ":" + f[2] + ":" + (f.length == 4));
            }
            // TreeSets ignore order and duplicates, but any missing or extra entry makes the sets
            // differ.
            assertEquals(w[0].toString(), expected, table);
        }
    }

    /**
     * getConstructor finds only a public constructor whose parameter types match exactly. An
     * abstract wrapper cannot be instantiated, so it goes through an anonymous subclass instead.
     */
    private static Object create(Class<?> c, Class<?>[] params, Object[] args) throws Exception {
        if (!Modifier.isAbstract(c.getModifiers())) {
            Constructor<?> k = c.getConstructor(params);
            return k.newInstance(args);
        }
        // An abstract wrapper is created through a subclass that adds nothing of its own.
        if (c == md515863fafd36768761da5c519116531e3.IBarcodeInterfaceStub.class)
            return new md515863fafd36768761da5c519116531e3.IBarcodeInterfaceStub() {};
        // Every abstract wrapper other than IBarcodeInterfaceStub is built as a JavaClassWrapper
        // subclass. With an argument, its one-argument constructor receives args[0].
        return args.length == 0 ? new md5ac82712f1bb8201f0b3bcb7fd7c9fc43.JavaClassWrapper() {}
            : new md5ac82712f1bb8201f0b3bcb7fd7c9fc43.JavaClassWrapper(args[0]) {};
    }

    @Test
    public void creatingAWrapperActivatesOnlyItsOwnManagedPeerWithItsConstructorArguments() throws Exception {
        for (Object[] w : WRAPPERS) {
            Class<?> c = Class.forName((String) w[0]);
            List<Object[]> calls = new ArrayList<>();
            // Each wrapper is first created through its public no-argument constructor, whose
            // activation must carry an empty signature and no arguments.
            calls.add(new Object[] {new Class<?>[0], new Object[0], ""});
            if (w.length > 2) {
                Class<?> p = (Class<?>) w[2];
                // IBinder is an interface, so a Binder stands in for the argument; other parameter
                // classes are built with their own no-argument constructor. When that class is
                // itself a wrapper such as MobilebaseScanner, its own activation is recorded under
                // the argument object, which getActivations keeps apart by peer identity.
                Object arg = p == android.os.IBinder.class ? new android.os.Binder() : p.getConstructor().newInstance();
                calls.add(new Object[] {new Class<?>[] {p}, new Object[] {arg}, w[3]});
            }
            for (Object[] call : calls) {
                Object peer = create(c, (Class<?>[]) call[0], (Object[]) call[1]);
                List<TypeManager.Activation> a = TypeManager.getActivations(peer);
                // For an abstract wrapper the peer is an anonymous subclass, and the test expects
                // it to request no activation. Only an object whose runtime class is the wrapper
                // itself may activate.
                if (peer.getClass() != c) {
                    assertEquals(w[0] + " subclass", 0, a.size());
                    continue;
                }
                assertEquals(w[0] + " " + call[2], 1, a.size());
                assertEquals(w[1], a.get(0).managedType);
                assertEquals(call[2], a.get(0).constructorSignature);
                assertTrue(Arrays.equals((Object[]) call[1], a.get(0).arguments));
            }
        }
    }

    @Test
    public void referencesAddedToAWrapperAreHeldUntilCleared() throws Exception {
        for (Object[] w : WRAPPERS) {
            Class<?> c = Class.forName((String) w[0]);
            // The cast requires every listed wrapper to implement IGCUserPeer.
            IGCUserPeer peer = (IGCUserPeer) create(c, new Class<?>[0], new Object[0]);
            // refList is looked up on the wrapper class itself, which still reads the field of an
            // abstract wrapper's anonymous-subclass instance.
            Field refs = c.getDeclaredField("refList");
            refs.setAccessible(true);
            // Clearing first means the comparison below sees only the three adds, whatever
            // construction may have stored.
            peer.monodroidClearReferences();
            Object a = new Object(), b = "b";
            peer.monodroidAddReference(a);
            peer.monodroidAddReference(b);
            // Adding a a second time checks that duplicates are kept and that insertion order is
            // preserved.
            peer.monodroidAddReference(a);
            assertEquals(w[0].toString(), Arrays.asList(a, b, a), refs.get(peer));
            peer.monodroidClearReferences();
            // List.of() equals only a list, so clearing must leave an empty list rather than null.
            assertEquals(w[0].toString(), List.of(), refs.get(peer));
        }
    }
}
