/*
 * Checks both Java wrappers of PaymentControllerListener. When its class loads, each must register
 * with mono.android.Runtime under its managed type name, listing one native method per listener
 * method with a matching JNI signature. Constructing a wrapper must record exactly one activation
 * through TypeManager, with no constructor arguments. Anonymous subclasses must record no
 * activation.
 */
package ibox.pro.sdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import md509f6dececdf394f05d82bda1526ffd0a.IBoxPinpad_PaymentControllerListener;
import mono.android.Runtime;
import mono.android.TypeManager;
import mono.ibox.pro.sdk.external.PaymentControllerListenerImplementor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Mono runtime hosts the two payment-listener wrappers: it loads each class and creates its peers. */
@RunWith(RobolectricTestRunner.class)
public class PaymentListenerWrappersTest {
    /**
     * Builds the JNI type descriptor for a Java type. Arrays prefix '[' to their element's
     * descriptor, and the four primitives the listener's methods use map to single letters. Any
     * class becomes L, its slash-separated name and ';', so java.util.List gives Ljava/util/List;.
     */
    private static String descriptor(Class<?> type) {
        if (type.isArray())
            return "[" + descriptor(type.getComponentType());
        if (type == void.class) return "V";
        if (type == boolean.class) return "Z";
        if (type == int.class) return "I";
        if (type == double.class) return "D";
        return "L" + type.getName().replace('.', '/') + ";";
    }

    private static void assertRegisteredAndActivated(Object peer, String managedType) throws Exception {
        // Looked up by managed type name; the registration must exist and point at the peer's own
        // class.
        Runtime.Registration registration = Runtime.getRegistration(managedType);
        assertNotNull(registration);
        assertSame(peer.getClass(), registration.type);
        // One registered method per public method of PaymentControllerListener, so a listener
        // method missing from the wrapper's table fails here.
        assertEquals(PaymentControllerListener.class.getMethods().length, registration.methods.size());
        // every entry names a native method of the wrapper with the JNI signature it declares
        for (String entry : registration.methods) {
            // Each entry is split at colons: the method name first, then its JNI signature.
            String[] parts = entry.split(":");
            Method found = null;
            // Matches by name only; if two declared methods shared a name, the last one returned
            // would be checked.
            for (Method m : peer.getClass().getDeclaredMethods())
                if (m.getName().equals(parts[0]))
                    found = m;
            assertNotNull(entry, found);
            assertTrue(entry, Modifier.isNative(found.getModifiers()));
            StringBuilder signature = new StringBuilder("(");
            for (Class<?> p : found.getParameterTypes())
                signature.append(descriptor(p));
            assertEquals(entry, signature.append(')').append(descriptor(found.getReturnType())).toString(), parts[1]);
        }

        // Constructing the peer must have recorded one activation with the managed type, an empty
        // constructor signature and no arguments.
        List<TypeManager.Activation> activations = TypeManager.getActivations(peer);
        assertEquals(1, activations.size());
        assertEquals(managedType, activations.get(0).managedType);
        assertEquals("", activations.get(0).constructorSignature);
        assertEquals(0, activations.get(0).arguments.length);
    }

    @Test
    public void loadingRegistersTheWrapperAndCreatingOneActivatesItsPeer() throws Exception {
        assertRegisteredAndActivated(new PaymentControllerListenerImplementor(),
                "Ibox.Pro.Sdk.External.IPaymentControllerListenerImplementor, iBoxProBindingLib");
        assertRegisteredAndActivated(new IBoxPinpad_PaymentControllerListener(),
                "Cleverence.Warehouse.Compact.Pinpad.IBoxPinpad+PaymentControllerListener, Cleverence.Compact.Core");

        // a managed subclass's peer activates its own type, not the wrapper's
        assertTrue(TypeManager.getActivations(new PaymentControllerListenerImplementor() { }).isEmpty());
        assertTrue(TypeManager.getActivations(new IBoxPinpad_PaymentControllerListener() { }).isEmpty());
    }
}
