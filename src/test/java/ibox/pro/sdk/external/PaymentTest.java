/*
 * Runs whole payments through the controller held by a PaymentRun and checks what the listener was
 * told. Each test starts a payment, waits until the run reports that the reader wants a card, and
 * feeds it a swiped track, chip data or a tap; cash and schedule confirmation take other paths.
 * The helpers read the recorded calls in order: started(run) waits for onTransactionStarted and
 * yields the client ID, then finishedResult waits for onFinished and checks the result against
 * that ID. Every run is closed by try-with-resources, so no state carries between tests.
 */
package ibox.pro.sdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import ibox.pro.sdk.external.PaymentController.PaymentError;
import ibox.pro.sdk.external.PaymentController.ReaderEvent;
import ibox.pro.sdk.external.PaymentRun.Call;
import ibox.pro.sdk.external.entities.TransactionItem;
import ibox.pro.sdk.external.entities.TransactionItem.DisplayMode;
import ibox.pro.sdk.external.entities.TransactionItem.InputType;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.ibox.hardware.reader.ReaderListener.TransactionResult;

/**
 * Payments as a host app takes them: the controller with a reader stand-in and the processing
 * server stand-in; the listener's callbacks are read after the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Magnetic track 2 with an expiry field far enough ahead for the server to accept it; the
     * expired-card test swaps in an earlier one.
     */
    static final String TRACK2 = ";4111111111111111=35121010000012345678?";
    /** EMV data of a chip card: amount (9F02) and the track 2 equivalent (57). */
    static final String CHIP = "9F0206000000015075" + "5713" + "5536913712345678D35122011234567800000F";

    /** The finished payment's transaction: the one started, with the signature rule and terminal name as answered. */
    private static TransactionItem finished(PaymentRun run, String startedId) throws Exception {
        return finishedResult(run, startedId).getTransactionItem();
    }

    /**
     * Waits for the next onFinished and checks it against the started payment. The client
     * transaction ID must match, the terminal names must agree, a signature is required exactly
     * for non-cash input, and the controller must no longer report a payment in progress.
     */
    private static PaymentResultContext finishedResult(PaymentRun run, String startedId) throws Exception {
        // The first onFinished argument is cast to PaymentResultContext, so a call with another
        // argument type fails here with a ClassCastException.
        PaymentResultContext result = (PaymentResultContext) run.await("onFinished").arg(0);
        TransactionItem tx = result.getTransactionItem();
        assertEquals(startedId, tx.getJSON().getString("ClientTransactionID"));
        assertEquals(tx.getTerminalName(), result.getTerminalName());
        // Swipe, chip and NFC give true; only CASH gives false.
        assertEquals(tx.getInputType() != InputType.CASH, result.isRequiresSignature());
        // Checked only once onFinished has been received, so the controller must have left its
        // in-progress state by then.
        assertFalse(run.controller.isPaymentInProgress());
        return result;
    }

    /**
     * Returns the first argument of the next onTransactionStarted, the client transaction ID that
     * finishedResult compares against.
     */
    private static String started(PaymentRun run) {
        return (String) run.await("onTransactionStarted").arg(0);
    }

    @Test
    public void swipedCardIsPaid() throws Exception {
        try (PaymentRun run = new PaymentRun()) {
            // 150.759 is asked for and 150.75 is asserted below, so the amount is cut to two
            // decimals, not rounded, which would give 150.76.
            run.controller.startPayment(run.context, PaymentRun.payment(150.759, "Order 17"));
            // The assertion requires swipe to report true; awaitCardWanted blocks until the reader
            // is waiting for a card.
            assertTrue(run.awaitCardWanted().swipe(TRACK2));

            // started(run) is an argument, so it is evaluated first and onTransactionStarted is
            // awaited before onFinished.
            TransactionItem tx = finished(run, started(run));
            assertEquals(150.75, tx.getAmount(), 0);
            assertEquals("Order 17", tx.getDescription());
            assertEquals(InputType.SWIPE, tx.getInputType());
            // The mask keeps the PAN's first six and last four digits, 411111 and 1111, and hides
            // the six between.
            assertEquals("411111******1111", tx.getCard().getPanMasked());
            // containsAll checks only that both events occurred, not their order or any others.
            assertTrue(run.readerEvents().containsAll(Arrays.asList(ReaderEvent.WAITING_FOR_CARD, ReaderEvent.SWIPE_CARD)));
        }
    }

    @Test
    public void chipCardIsPaidOnlineThenConfirmedInTwoStepsOrInOne() throws Exception {
        try (PaymentRun run = new PaymentRun()) {
            run.controller.startPayment(run.context, PaymentRun.payment(150.75, "Chip"));
            assertTrue(run.awaitCardWanted().insertChip(CHIP));
            PaymentResultContext result = finishedResult(run, started(run));
            TransactionItem tx = result.getTransactionItem();
            // the online answer's tags went to the card, and its approval came back in the confirmation
            assertEquals("3030", result.getEmvData().get("8A"));
            assertEquals(DisplayMode.SUCCESS, tx.getDisplayMode());
            // In two-step mode the confirmation result is already on the transaction that
            // onFinished reports.
            assertEquals(0, tx.getJSON().getInt("EMVResultCode"));
            assertEquals(InputType.CHIP, tx.getInputType());
            assertEquals("553691******5678", tx.getCard().getPanMasked());
            assertTrue(run.readerEvents().contains(ReaderEvent.EMV_TRANSACTION_STARTED));

            // single step: the online answer completes the payment, the confirmation follows it
            run.controller.setSingleStepEMV(true);
            run.controller.startPayment(run.context, PaymentRun.payment(20, "Chip, one step"));
            assertTrue(run.awaitCardWanted().insertChip(CHIP));
            tx = finished(run, started(run));
            assertEquals(DisplayMode.SUCCESS, tx.getDisplayMode());
            // In single-step mode onFinished comes before the confirmation, so the reported
            // transaction has no EMVResultCode yet.
            assertFalse(tx.getJSON().has("EMVResultCode"));
            // Polls the transaction every 20 ms through getTransactionByID until the held copy
            // gains EMVResultCode, giving up after PaymentRun.TIMEOUT milliseconds.
            for (long end = System.currentTimeMillis() + PaymentRun.TIMEOUT; ; Thread.sleep(20)) {
                TransactionItem kept = run.controller.getTransactionByID(run.context, tx.getID()).getTransactions().get(0);
                if (kept.getJSON().has("EMVResultCode"))
                    break;
                // Fails with this message once the deadline passes without the confirmation.
                assertTrue("no EMV confirmation", System.currentTimeMillis() < end);
            }
        }
    }

    @Test
    public void declinedChipIsReportedAndTheCardAskedForAgain() throws Exception {
        try (PaymentRun run = new PaymentRun()) {
            run.controller.startPayment(run.context, PaymentRun.payment(150.75, "Declined"));
            // The reader reports a declined EMV result for this card instead of an approval.
            assertTrue(run.awaitCardWanted().insertChip(CHIP, TransactionResult.DECLINED));
            run.await("onError", PaymentError.EMV_DECLINED);
            // The card is ejected after the decline is reported; the controller then waits before
            // asking for it again.
            run.await("onReaderEvent", ReaderEvent.EJECT_CARD);
            // while the controller waits to ask for the card again the payment is in progress
            assertTrue(run.controller.isPaymentInProgress());
            // A second payment started during that wait must throw PaymentException; fail() runs
            // only if it does not.
            try {
                run.controller.startPayment(run.context, PaymentRun.payment(1, "Another"));
                fail();
            } catch (PaymentException expected) {
            }
            // the card asked for again is paid
            assertTrue(run.awaitCardWanted(PaymentRun.RETRY_TIMEOUT).insertChip(CHIP));
            // The amount is the first payment's 150.75, not the refused one's 1.
            assertEquals(150.75, finished(run, started(run)).getAmount(), 0);
        }
    }

    @Test
    public void contactlessCardIsPaid() throws Exception {
        try (PaymentRun run = new PaymentRun()) {
            PaymentContext tap = PaymentRun.payment(99.9, "Tap");
            // Marks the payment as contactless, so the reader is fed with tapNfc, not insertChip.
            tap.setNFC(true);
            run.controller.startPayment(run.context, tap);
            assertTrue(run.awaitCardWanted().tapNfc(CHIP));
            TransactionItem tx = finished(run, started(run));
            assertEquals(InputType.NFC, tx.getInputType());
            assertEquals(99.9, tx.getAmount(), 0);
            assertEquals(DisplayMode.SUCCESS, tx.getDisplayMode());

            // a tap that the reader cancels before reading the card is reported, not waited on
            run.controller.startPayment(run.context, tap);
            assertTrue(run.awaitCardWanted().tapNfc(CHIP, TransactionResult.CANCEL));
            run.await("onError", PaymentError.EMV_CANCEL);
        }
    }

    @Test
    public void cashIsPaidWithoutReaderAndCarriesTheLocation() throws Exception {
        try (PaymentRun run = new PaymentRun()) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(55.7558);
            fix.setLongitude(37.6173);
            fix.setAccuracy(1);
            fix.setTime(System.currentTimeMillis());
            // Robolectric's shadow of LocationManager delivers the fix to the app's location
            // service.
            shadowOf((LocationManager) run.context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            // Runs the pending main-looper work after the fix is simulated and before the payment
            // starts.
            PaymentRun.idle();
            PaymentContext cash = PaymentRun.payment(500, "Cash");
            cash.setCash(true);
            run.controller.startPayment(run.context, cash);

            TransactionItem tx = finished(run, started(run));
            assertEquals(InputType.CASH, tx.getInputType());
            assertEquals(500, tx.getAmount(), 0);
            // A cash payment never puts the reader into waiting for a card.
            assertFalse(run.reader().isWaitingForCard());
            // The tight delta requires the coordinates to arrive unchanged.
            assertEquals(55.7558, tx.getLatitude(), 1e-9);
            assertEquals(37.6173, tx.getLongitude(), 1e-9);
        }
    }

    /**
     * Returns the current moment moved by the given number of days; a negative count moves back
     * and month ends are handled by Calendar.add.
     */
    private static Date inDays(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void regularPaymentRunsOnTheConfirmedScheduleAndARefusedOneIsReported() throws Exception {
        try (PaymentRun run = new PaymentRun()) {
            // Three payments starting two days ago, which the server refuses.
            RegularPaymentContext regular = PaymentRun.regular(3, inDays(-2));
            run.controller.startPayment(run.context, regular);
            // A refused schedule is reported twice, through onError and onScheduleCreationFailed.
            Call error = run.await("onError"), failed = run.await("onScheduleCreationFailed");
            assertEquals(PaymentError.SERVER_ERROR, error.arg(0));
            // The message is also the assertion's message, so a failure shows the server's text.
            assertTrue((String) error.arg(1), ((String) error.arg(1)).contains("is in the past;"));
            // Both callbacks must have got equal arguments in the same order.
            assertEquals(Arrays.asList(error.args), Arrays.asList(failed.args));

            // The same context with a start date of tomorrow is accepted.
            regular.setStartDate(inDays(1));
            run.controller.startPayment(run.context, regular);
            Call confirm = run.await("onConfirmSchedule");
            List<Map.Entry<Date, Double>> steps = (List<Map.Entry<Date, Double>>) confirm.arg(0);
            assertEquals(3, steps.size());
            // 900 is the total of three steps of 300.
            assertEquals(900.0, confirm.arg(1));
            Calendar day = Calendar.getInstance();
            for (Map.Entry<Date, Double> step : steps) {
                day.setTime(step.getKey());
                // Each step falls on the 15th of its month, whatever day the start date has.
                assertEquals(15, day.get(Calendar.DAY_OF_MONTH));
                assertEquals(300.0, step.getValue(), 0);
            }
            // The card is asked for only after the schedule was shown for confirmation.
            assertTrue(run.awaitCardWanted().swipe(TRACK2));

            // Read directly instead of through finishedResult, which would need an ID from
            // onTransactionStarted.
            PaymentResultContext result = (PaymentResultContext) run.await("onFinished").arg(0);
            assertEquals("monthly", result.getScheduleItem().getJSON().getString("Type"));
            assertEquals(3, result.getScheduleItem().getJSON().getInt("Count"));
            assertEquals(900, result.getScheduleItem().getJSON().getDouble("TotalAmount"), 0);
            assertTrue(result.isRequiresSignature());
            assertTrue(result.getTerminalName().startsWith("T"));
        }
    }

    @Test
    public void paymentErrorsAreReportedAndTheCardAskedForAgain() throws Exception {
        try (PaymentRun run = new PaymentRun()) {
            // No currency is set, so startPayment throws before any card is asked for.
            PaymentContext noCurrency = new PaymentContext();
            noCurrency.setAmount(10);
            try {
                run.controller.startPayment(run.context, noCurrency);
                fail();
            } catch (PaymentException expected) {
            }

            run.controller.startPayment(run.context, PaymentRun.payment(10, "Expired card"));
            // The expiry field 1001 lies in the past, and the server refuses with the message
            // below.
            assertTrue(run.awaitCardWanted().swipe(";4111111111111111=10011010000012345678?"));
            Call error = run.await("onError");
            assertEquals(PaymentError.SERVER_ERROR, error.arg(0));
            assertEquals("Declined: card expired", error.arg(1));

            // With the server stopped the next swipe gets a connection error, whose message is
            // null.
            run.server.stop();
            // After the server's refusal the card is asked for again without a new startPayment.
            assertTrue(run.awaitCardWanted().swipe(TRACK2));
            error = run.await("onError");
            assertEquals(PaymentError.CONNECTION_ERROR, error.arg(0));
            assertNull(error.arg(1));
            // The card is asked for again after the connection error too; the wait itself is the
            // check.
            run.awaitCardWanted();
        }
    }
}
