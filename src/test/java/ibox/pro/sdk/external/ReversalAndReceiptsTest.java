/*
 * Covers reversals, receipt details, schedule signatures, history and fiscal data, each sent
 * through the controller and checked by reading it back. The helper pay makes a cash payment or a
 * swiped one. finished then waits for onFinished and for the run's workers to end, so later calls
 * and reads see the completed operation. held reads one transaction through getTransactionByID and
 * requires exactly that one. count tallies recorded listener calls by name to show that nothing
 * extra was reported.
 */
package ibox.pro.sdk.external;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ibox.pro.sdk.external.PaymentController.Currency;
import ibox.pro.sdk.external.PaymentController.PaymentError;
import ibox.pro.sdk.external.PaymentController.ReverseAction;
import ibox.pro.sdk.external.PaymentRun.Call;
import ibox.pro.sdk.external.entities.APIGetHistoryResult;
import ibox.pro.sdk.external.entities.APIResult;
import ibox.pro.sdk.external.entities.TransactionItem;
import ibox.pro.sdk.external.entities.TransactionItem.DisplayMode;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reversals of payments made before, receipts (e-mail, phone, signature) of payments, reversals and
 * regular payments, history and fiscal data, through the controller as a host app uses it; each
 * is checked by what the processing-server stand-in then holds and answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ReversalAndReceiptsTest {
    /**
     * Track 2 with an expiry field ahead of today, swiped for card payments and for a cancellation
     * with the card.
     */
    private static final String TRACK2 = ";4111111111111111=35121010000012345678?";
    private static final String EMAIL = "buyer@example.com", PHONE = "+7 900 123-45-67";
    /**
     * Signature bytes sent with adjust and adjustReverse and expected back byte for byte from the
     * signature URL.
     */
    private static final byte[] SIGN = {(byte) 0x89, 'P', 'N', 'G', 0, 1, '\r', '\n', (byte) 0xFF};

    /** A payment made through the controller: in cash, or by swiping the given track. */
    private static TransactionItem pay(PaymentRun run, double amount, String description, String track) throws Exception {
        PaymentContext payment = PaymentRun.payment(amount, description);
        // A null track means cash, which never waits for a card; any other track is swiped when
        // the reader asks for a card.
        payment.setCash(track == null);
        run.controller.startPayment(run.context, payment);
        if (track != null)
            assertTrue(run.awaitCardWanted().swipe(track));
        return finished(run).getTransactionItem();
    }

    /** The next onFinished, once the worker that sent it has ended. */
    private static PaymentResultContext finished(PaymentRun run) throws InterruptedException {
        PaymentResultContext result = (PaymentResultContext) run.await("onFinished").arg(0);
        // Waiting for the workers keeps the next controller call or server read from overlapping
        // the finished operation.
        run.awaitWorkersDone();
        return result;
    }

    /** The transaction as the server holds it now, read through getTransactionByID. */
    private static TransactionItem held(PaymentRun run, String id) {
        // Returns its result directly, with no listener call, so the read happens on the test's
        // own thread.
        APIGetHistoryResult result = run.controller.getTransactionByID(run.context, id);
        // The server's error message is the assertion message, so a refusal shows why.
        assertTrue(result.getErrorMessage(), result.isValid());
        assertEquals(1, result.getTransactions().size());
        assertEquals(id, result.getTransactions().get(0).getID());
        return result.getTransactions().get(0);
    }

    /**
     * Reads the whole body at the URL; the stream is closed by try-with-resources even when
     * reading fails.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Counts the calls with this name that the run has recorded so far.
     */
    private static int count(PaymentRun run, String name) {
        int n = 0;
        for (Call call : run.calls())
            if (call.name.equals(name))
                n++;
        return n;
    }

    @Test
    public void cashPaymentIsReturnedInPart() throws Exception {
        try (PaymentRun run = new PaymentRun()) {
            TransactionItem paid = pay(run, 100, "Cash", null);
            // A partial return of 40 out of the 100 paid.
            run.controller.reversePayment(run.context, paid.getID(), ReverseAction.RETURN, 40.0, Currency.RUB);
            PaymentResultContext result = finished(run);
            TransactionItem returned = result.getTransactionItem();
            assertEquals("Return", returned.getOperation());
            assertEquals(40, returned.getAmount(), 0);
            // ParentID links the return to the payment it reverses.
            assertEquals(paid.getID(), returned.getJSON().getString("ParentID"));
            assertFalse(result.isRequiresSignature());

            TransactionItem payment = held(run, paid.getID());
            // 100 paid minus 40 returned leaves an effective amount of 60, and the status becomes
            // PartiallyReversed.
            assertEquals(60, payment.getAmountEff(), 0);
            assertEquals("PartiallyReversed", payment.getStatus());
            assertFalse(run.reader().isWaitingForCard());
        }
    }

    @Test
    public void swipedPaymentIsCancelledWithTheCard() throws Exception {
        try (PaymentRun run = new PaymentRun()) {
            TransactionItem paid = pay(run, 250, "Card", TRACK2);
            // A null amount cancels the whole payment, the 250 asserted below.
            run.controller.reversePayment(run.context, paid.getID(), ReverseAction.CANCEL, null, Currency.RUB);
            // the card is asked for again: no reversal goes out before it is swiped
            assertTrue(run.awaitCardWanted().swipe(TRACK2));
            PaymentResultContext result = finished(run);
            TransactionItem cancelled = result.getTransactionItem();
            assertEquals("Cancel", cancelled.getOperation());
            assertEquals(250, cancelled.getAmount(), 0);
            assertEquals("411111******1111", cancelled.getCard().getPanMasked());
            assertTrue(result.isRequiresSignature());
            // The cancellation is reported with the same terminal name as the payment.
            assertEquals(result.getTerminalName(), paid.getTerminalName());

            TransactionItem payment = held(run, paid.getID());
            assertEquals(DisplayMode.REVERSED, payment.getDisplayMode());
            // After a full cancel nothing of the payment stays effective.
            assertEquals(0, payment.getAmountEff(), 0);
            // Two finishes: one for the payment and one for its cancellation.
            assertEquals(2, count(run, "onFinished"));
        }
    }

    @Test
    public void cancellationTimeoutAsksTheAppAndTrueRepeatsItAsReturn() throws Exception {
        try (PaymentRun run = new PaymentRun()) {
            // A cancel window of 0 ms makes every later cancellation fall outside it.
            run.server.setCancelWindowMillis(0);
            TransactionItem paid = pay(run, 80, "Late", null);

            // refused: the reversal ends there and the payment stays as it was
            run.controller.reversePayment(run.context, paid.getID(), ReverseAction.CANCEL, null, Currency.RUB);
            // Before cancellationTimeout is set to true, the app's answer refuses, and nothing
            // further is reported.
            run.await("onCancellationTimeout");
            // Waits for the refused reversal to end before reading the payment back.
            run.awaitWorkersDone();
            assertEquals(DisplayMode.SUCCESS, held(run, paid.getID()).getDisplayMode());
            assertEquals(80, held(run, paid.getID()).getAmountEff(), 0);

            run.cancellationTimeout = true;
            // Now the answer is true, and the cancellation is repeated as a return.
            run.controller.reversePayment(run.context, paid.getID(), ReverseAction.CANCEL, null, Currency.RUB);
            run.await("onCancellationTimeout");
            // The repeated return covers the full 80 and reverses the payment.
            TransactionItem returned = finished(run).getTransactionItem();
            assertEquals("Return", returned.getOperation());
            assertEquals(80, returned.getAmount(), 0);
            assertEquals(DisplayMode.REVERSED, held(run, paid.getID()).getDisplayMode());
            // the refused reversal reported nothing: one finish for the payment, one for the return
            assertEquals(2, count(run, "onFinished"));
            assertEquals(0, count(run, "onError"));

            // a reversed payment can't be reversed again: the server's refusal is reported once (cash: no retry)
            run.controller.reversePayment(run.context, paid.getID(), ReverseAction.RETURN, null, Currency.RUB);
            Call error = run.await("onError");
            assertEquals(PaymentError.SERVER_ERROR, error.arg(0));
            // The message names the transaction and its current status.
            assertEquals("Transaction " + paid.getID() + " cannot be reversed (Reversed)", error.arg(1));
        }
    }

    @Test
    public void reversalOfAnUnknownTransactionIsReportedAsNoSuchTransaction() throws Exception {
        try (PaymentRun run = new PaymentRun()) {
            run.controller.reversePayment(run.context, "NO-SUCH-ID", ReverseAction.CANCEL, null, Currency.RUB);
            // An unknown ID gives SERVER_ERROR and then NO_SUCH_TRANSACTION, both with the
            // server's message, and never a finish.
            Call server = run.await("onError", PaymentError.SERVER_ERROR);
            Call none = run.await("onError", PaymentError.NO_SUCH_TRANSACTION);
            assertEquals("Unknown transaction NO-SUCH-ID", server.arg(1));
            assertEquals(server.arg(1), none.arg(1));
            assertEquals(0, count(run, "onFinished"));
        }
    }

    @Test
    public void paymentReceiptGoesToTheEmailAndPhoneGivenWithTheSignature() throws Exception {
        try (PaymentRun run = new PaymentRun()) {
            TransactionItem paid = pay(run, 120, "Receipt", TRACK2);
            // Sends the phone, e-mail and signature for a payment and returns the server's answer
            // directly.
            APIResult adjusted = run.controller.adjust(run.context, paid.getID(), PHONE, EMAIL, SIGN);
            assertTrue(adjusted.getErrorMessage(), adjusted.isValid());

            TransactionItem payment = held(run, paid.getID());
            assertEquals(EMAIL, payment.getJSON().getString("ReceiptEmail"));
            assertEquals(PHONE, payment.getJSON().getString("ReceiptPhone"));
            assertTrue(payment.hasSignature());
            // The stored signature must come back unchanged from its URL.
            assertArrayEquals(SIGN, fetch(payment.getSignatureUrl()));

            // Phone and signature may be null; an unknown ID is refused with the server's message.
            APIResult refused = run.controller.adjust(run.context, "NO-SUCH-ID", null, EMAIL, null);
            assertFalse(refused.isValid());
            assertEquals("Unknown transaction NO-SUCH-ID", refused.getErrorMessage());
        }
    }

    @Test
    public void reversalReceiptIsAdjustedOnTheReversal() throws Exception {
        try (PaymentRun run = new PaymentRun()) {
            TransactionItem paid = pay(run, 90, "Returned", null);
            run.controller.reversePayment(run.context, paid.getID(), ReverseAction.RETURN, null, Currency.RUB);
            TransactionItem returned = finished(run).getTransactionItem();
            assertEquals(90, returned.getAmount(), 0);

            // The reversal's own ID is used, so the receipt details go onto the return.
            APIResult adjusted = run.controller.adjustReverse(run.context, returned.getID(), PHONE, EMAIL, SIGN);
            assertTrue(adjusted.getErrorMessage(), adjusted.isValid());
            TransactionItem reversal = held(run, returned.getID());
            assertEquals(EMAIL, reversal.getJSON().getString("ReceiptEmail"));
            assertEquals(PHONE, reversal.getJSON().getString("ReceiptPhone"));
            assertArrayEquals(SIGN, fetch(reversal.getSignatureUrl()));
            // The parent payment gets no receipt e-mail from adjusting its reversal.
            assertFalse(held(run, paid.getID()).getJSON().has("ReceiptEmail"));
        }
    }

    @Test
    public void regularPaymentScheduleIsSigned() throws Exception {
        try (PaymentRun run = new PaymentRun()) {
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            // Two monthly payments starting tomorrow, a date the server accepts.
            RegularPaymentContext regular = PaymentRun.regular(2, tomorrow.getTime());
            run.controller.startPayment(run.context, regular);
            run.await("onConfirmSchedule");
            assertTrue(run.awaitCardWanted().swipe(TRACK2));
            // The schedule ID is an int, unlike transaction IDs, which are strings.
            int id = finished(run).getScheduleItem().getJSON().getInt("ID");

            // The overload taking an int ID and bytes signs a schedule and answers with it under
            // Schedule.
            APIResult adjusted = run.controller.adjust(run.context, id, SIGN);
            assertTrue(adjusted.getErrorMessage(), adjusted.isValid());
            JSONObject schedule = adjusted.getJSON().getJSONObject("Schedule");
            assertEquals(id, schedule.getInt("ID"));
            assertTrue(schedule.getBoolean("HasSignature"));
            assertArrayEquals(SIGN, fetch(schedule.getString("SignatureUrl")));

            // id + 1 names no schedule, and the refusal's message names that number.
            APIResult refused = run.controller.adjust(run.context, id + 1, SIGN);
            assertEquals("Unknown schedule " + (id + 1), refused.getErrorMessage());
        }
    }

    @Test
    public void historyPagesHoldThePaymentsNewestFirstAndOneIsFoundById() throws Exception {
        try (PaymentRun run = new PaymentRun()) {
            // A cash payment and then a swiped one, in that order.
            TransactionItem first = pay(run, 10, "First", null), second = pay(run, 20.5, "Second", TRACK2);

            APIGetHistoryResult page = run.controller.getHistory(run.context, 1);
            assertTrue(page.getErrorMessage(), page.isValid());
            List<String> ids = new ArrayList<>();
            for (TransactionItem tx : page.getTransactions())
                ids.add(tx.getID());
            // Page 1 lists the second payment before the first: newest first.
            assertEquals(List.of(second.getID(), first.getID()), ids);
            assertEquals("Second", page.getTransactions().get(0).getDescription());
            assertEquals(20.5, page.getTransactions().get(0).getAmount(), 0);
            // Page 2 is valid but empty, so both payments fitted on page 1.
            APIGetHistoryResult next = run.controller.getHistory(run.context, 2);
            assertTrue(next.isValid());
            assertTrue(next.getTransactions().isEmpty());

            TransactionItem found = held(run, first.getID());
            assertEquals("First", found.getDescription());
            assertEquals(10, found.getAmount(), 0);
            APIGetHistoryResult unknown = run.controller.getTransactionByID(run.context, "NO-SUCH-ID");
            assertEquals("Unknown transaction NO-SUCH-ID", unknown.getErrorMessage());
            // An unknown ID gives null, not an empty list.
            assertNull(unknown.getTransactions());
        }
    }

    @Test
    public void fiscalDataIsKeptUnderItsNames() throws Exception {
        try (PaymentRun run = new PaymentRun()) {
            TransactionItem paid = pay(run, 70, "Fiscal", null);
            // Argument order maps 1001, 2002, 3003 and 44 to the printer serial, document number,
            // verification code and shift asserted below.
            APIResult submitted = run.controller.submitFiscal(run.context, paid.getID(), 1001, 2002, 3003, 44);
            assertTrue(submitted.getErrorMessage(), submitted.isValid());
            JSONObject fiscal = held(run, paid.getID()).getJSON().getJSONObject("Fiscal");
            assertEquals(1001, fiscal.getInt("FiscalPrinterSN"));
            assertEquals(2002, fiscal.getInt("FiscalDocSN"));
            assertEquals(3003, fiscal.getInt("FiscalCryptoVerifCode"));
            assertEquals(44, fiscal.getInt("FiscalShift"));

            // A negative document number is refused with a message naming the field.
            APIResult refused = run.controller.submitFiscal(run.context, paid.getID(), 1001, -1, 3003, 44);
            assertEquals("FiscalDocSN is missing or negative", refused.getErrorMessage());
        }
    }
}
