/*
 * Exercises how a host app configures the PaymentController singleton: credentials, single-step
 * EMV, each reader type and Bluetooth device lookup. It also saves the set-up to a Bundle and
 * restores it. Each test attaches a listener that only records reader events. dispatched() runs
 * the main looper before reading them, since the callbacks are posted there. Saved state is
 * inspected through the controller's own Bundle keys, and StandInReader tells which reader object
 * is current and whether it is connected.
 */
package ibox.pro.sdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import ibox.pro.sdk.external.PaymentController.ReaderEvent;
import ibox.pro.sdk.external.PaymentController.ReaderType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.ibox.hardware.reader.StandInReader;
import ru.ibox.hardware.reader.bbpos.WisePad2PlusReaderHandler;

/**
 * A host app's set-up of the payment controller and its saved state, on the main thread as an
 * activity does it; the listener's callbacks arrive once the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentControllerSetUpTest {
    /**
     * A Bluetooth-style address, used as the reader address in every set-up and as the paired
     * device's address.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * The Robolectric application serves as the context for reader set-up and Bluetooth lookup.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the listener and drained by dispatched().
     */
    private final List<ReaderEvent> events = new ArrayList<>();

    /**
     * getInstance returns the shared controller, so each test replaces the listener with one that
     * feeds this test's events list. The other callbacks do nothing and return false or 0.
     */
    private PaymentController controller() {
        PaymentController controller = PaymentController.getInstance();
        controller.setPaymentControllerListener(new PaymentControllerListener() {
            public void onBatteryState(double batteryLevel) { }
            public int onSelectApplication(List<String> applications) { return 0; }
            public void onTransactionStarted(String transactionID) { }
            public void onPinRequest() { }
            public void onPinEntered() { }
            public boolean onCancellationTimeout() { return false; }
            public void onFinished(PaymentResultContext result) { }
            public void onError(PaymentController.PaymentError error, String reason) { }
            public boolean onScheduleCreationFailed(PaymentController.PaymentError error, String reason) { return false; }
            public boolean onConfirmSchedule(List<Map.Entry<Date, Double>> schedule, double totalAmount) { return false; }
            public void onReaderEvent(ReaderEvent readerEvent) { events.add(readerEvent); }
        });
        return controller;
    }

    private List<ReaderEvent> dispatched() {
        // Runs the posted listener callbacks first; without idling, the list would miss them.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns a copy and clears the list, so each call sees only the events since the previous
        // one.
        List<ReaderEvent> result = new ArrayList<>(events);
        events.clear();
        return result;
    }

    /**
     * Reads the address that onSaveInstanceState writes under the controller's address key; an
     * empty string means no address was kept.
     */
    private static String savedAddress(PaymentController controller) {
        Bundle state = new Bundle();
        controller.onSaveInstanceState(state);
        return state.getString("ibox.pro.sdk.external.PaymentController.address");
    }

    @Test
    public void hostAppSetsUpAndConnectsEachReaderType() {
        PaymentController controller = controller();
        controller.setCredentials("merchant@example.com", "secret");
        controller.setSingleStepEMV(true);
        assertTrue(controller.isSingleStepEMV());

        // Each reader type in turn is set up and enabled. Each time, the last three events must be
        // CONNECTED, START_INIT and INIT_SUCCESSFULLY, in that order.
        for (ReaderType type : ReaderType.values()) {
            // The reader that was current before this set-up, kept to check that it is stopped if
            // a new reader replaces it.
            StandInReader previous = StandInReader.current();
            controller.setReaderType(context, type, ADDRESS);
            controller.enable();
            assertEquals(type, controller.getReaderType());
            assertTrue(controller.isConnected());
            List<ReaderEvent> seen = dispatched();
            // Only the tail is compared, since a replaced reader's DISCONNECTED can come first.
            assertEquals(Arrays.asList(ReaderEvent.CONNECTED, ReaderEvent.START_INIT, ReaderEvent.INIT_SUCCESSFULLY),
                    seen.subList(seen.size() - 3, seen.size()));
            // the reader set before is stopped when another takes its place
            if (previous != null && previous != StandInReader.current()) {
                assertFalse(previous.isConnected());
                assertEquals(ReaderEvent.DISCONNECTED, seen.get(0));
            }
        }

        // disable pauses the reader but keeps it connected; enable then resumes it without reconnecting
        controller.disable();
        assertTrue(controller.isConnected());
        controller.enable();
        // After resuming, the only events are START_INIT and INIT_SUCCESSFULLY, with no CONNECTED.
        assertEquals(Arrays.asList(ReaderEvent.START_INIT, ReaderEvent.INIT_SUCCESSFULLY), dispatched());

        // Grants BLUETOOTH_CONNECT, which reading bonded devices requires on recent Android
        // levels.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice paired = adapter.getRemoteDevice(ADDRESS);
        // The shadow adapter reports the one bonded device, which getBluetoothDevices must return
        // as a one-element list.
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        assertEquals(Collections.singletonList(paired), controller.getBluetoothDevices(context));
    }

    @Test
    public void usbModeAddressIsKeptOnlyForReadersWithUsb() {
        PaymentController controller = controller();
        // USB_MODE_KEY passed as the address selects USB mode; for P16 it is kept as the saved
        // address.
        controller.setReaderType(context, ReaderType.P16, PaymentController.USB_MODE_KEY);
        assertEquals(PaymentController.USB_MODE_KEY, savedAddress(controller));
        controller.setReaderType(context, ReaderType.P15, PaymentController.USB_MODE_KEY);
        // For P15 the USB key is dropped and an empty address is saved, while an ordinary
        // Bluetooth address is kept.
        assertEquals("", savedAddress(controller));
        controller.setReaderType(context, ReaderType.P15, ADDRESS);
        assertEquals(ADDRESS, savedAddress(controller));
    }

    @Test
    public void onCreateWithTheSavedStateBringsBackReaderModeAndCredentials() {
        PaymentController controller = controller();
        // an instance separator with no instance name after it leaves the login
        controller.setCredentials("merchant@example.com:", "secret");
        controller.setReaderType(context, ReaderType.P16R, ADDRESS);
        controller.setSingleStepEMV(true);
        Bundle saved = new Bundle();
        // A snapshot of the whole set-up, taken before every part of it is changed below.
        controller.onSaveInstanceState(saved);

        controller.setCredentials("other@example.com", "other");
        controller.setReaderType(context, ReaderType.P15, "AA:BB:CC:DD:EE:FF");
        controller.setSingleStepEMV(false);
        // Restoring from the saved Bundle must undo all three changes.
        controller.onCreate(context, saved);

        assertEquals(ReaderType.P16R, controller.getReaderType());
        assertTrue(controller.isSingleStepEMV());
        // Saving again must give the same keys and values as the first snapshot, so the restore
        // covers everything the controller saves.
        Bundle again = new Bundle();
        controller.onSaveInstanceState(again);
        assertEquals(saved.keySet(), again.keySet());
        for (String key : saved.keySet())
            assertEquals(key, saved.get(key), again.get(key));
        // The saved email is the login without its trailing colon.
        assertEquals("merchant@example.com", again.getString("ibox.pro.sdk.external.PaymentController.email"));

        // Enabling after the restore builds the reader for P16R, a WisePad2PlusReaderHandler, and
        // connects it.
        controller.enable();
        assertTrue(StandInReader.current() instanceof WisePad2PlusReaderHandler);
        assertTrue(controller.isConnected());

        // a first start, without saved state, leaves the set-up as it is
        controller.onCreate(context, null);
        assertEquals(ReaderType.P16R, controller.getReaderType());
        assertTrue(controller.isSingleStepEMV());
    }
}
