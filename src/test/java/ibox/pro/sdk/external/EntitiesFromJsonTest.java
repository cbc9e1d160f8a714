/*
 * Builds TransactionItem, APIResult and APIGetHistoryResult from JSON shaped like the processing
 * server's answers and checks what their getters return. The checks include the defaults for
 * absent, empty or unknown fields. The last test also sends a PaymentResultContext holding a
 * transaction through Java serialization and reads it back.
 */
package ibox.pro.sdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ibox.pro.sdk.external.entities.APIGetHistoryResult;
import ibox.pro.sdk.external.entities.APIResult;
import ibox.pro.sdk.external.entities.TransactionItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The entities as the server's answers fill them. */
@RunWith(RobolectricTestRunner.class)
public class EntitiesFromJsonTest {
    /**
     * Wraps a JSON literal in a TransactionItem; a malformed literal throws JSONException from the
     * JSONObject constructor and fails the test.
     */
    private static TransactionItem transaction(String json) throws JSONException {
        return new TransactionItem(new JSONObject(json));
    }

    @Test
    public void transactionItemReadsItsJson() throws Exception {
        // A full transaction with nested Card and Format objects; each field is read back below
        // through its getter.
        TransactionItem item = transaction("{\"ID\":\"TR-1\",\"Date\":\"2024-03-05T14:07:09\",\"Amount\":150.5,"
                + "\"Description\":\"Order 7\",\"Invoice\":\"INV-7\",\"CurrencyID\":\"RUB\",\"InputType\":3,"
                + "\"Substate\":411,\"StateDisplay\":\"Paid\",\"Line1\":\"Approved\",\"TerminalName\":\"T-1\","
                + "\"Card\":{\"PANMasked\":\"411111******1111\",\"BINID\":\"411111\",\"EXP\":\"12/29\"},"
                + "\"Format\":{\"CurrencySign\":\"RUB\",\"AmountFormat\":\"150,50 RUB\",\"CurrencyE\":2}}");
        assertEquals("TR-1", item.getID());
        // Calendar.getInstance reads the parsed Date in the default time zone; Calendar.MONTH
        // counts from 0, so March is Calendar.MARCH.
        Calendar date = Calendar.getInstance();
        date.setTime(item.getDate());
        assertEquals(2024, date.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, date.get(Calendar.MONTH));
        assertEquals(5, date.get(Calendar.DAY_OF_MONTH));
        assertEquals(14, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(150.5, item.getAmount(), 0);
        // With no AmountEff field, the effective amount falls back to Amount, 150.5 here.
        assertEquals(150.5, item.getAmountEff(), 0);
        assertEquals("Order 7", item.getDescription());
        assertEquals("INV-7", item.getInvoice());
        assertEquals("RUB", item.getCurrencyId());
        // InputType 3 maps to CHIP.
        assertEquals(TransactionItem.InputType.CHIP, item.getInputType());
        assertEquals("T-1", item.getTerminalName());
        // without DisplayMode a paid substate shows as a success
        assertEquals(TransactionItem.DisplayMode.SUCCESS, item.getDisplayMode());
        assertTrue(item.isNotCanceled());
        // With no Line2, the state display is StateDisplay, while Line1 feeds the sub-state
        // display.
        assertEquals("Paid", item.getStateDisplay());
        assertEquals("Approved", item.getSubStateDisplay());
        assertEquals("411111******1111", item.getCard().getPanMasked());
        assertEquals("411111", item.getCard().getBin());
        assertEquals("12/29", item.getCard().getExp());
        assertEquals("150,50 RUB", item.getFormat().getAmountFormat());
        assertEquals(2, item.getFormat().getCurrencyE());
    }

    @Test
    public void transactionItemStateAndDefaults() throws Exception {
        // DisplayMode 3 is REVERSED and overrides the paid substate 411 for isNotCanceled. Line2,
        // when present, replaces StateDisplay.
        TransactionItem reversed = transaction("{\"DisplayMode\":3,\"Substate\":411,\"Line2\":\"Reversed\",\"StateDisplay\":\"Paid\"}");
        assertEquals(TransactionItem.DisplayMode.REVERSED, reversed.getDisplayMode());
        assertFalse(reversed.isNotCanceled());
        assertEquals("Reversed", reversed.getStateDisplay());

        // an unknown mode gives no mode; it counts as not canceled only with a paid substate
        assertNull(transaction("{\"DisplayMode\":7}").getDisplayMode());
        assertFalse(transaction("{\"DisplayMode\":7}").isNotCanceled());
        assertTrue(transaction("{\"DisplayMode\":7,\"Substate\":411}").isNotCanceled());
        // DisplayMode 100 maps to NONFINANCIAL.
        assertEquals(TransactionItem.DisplayMode.NONFINANCIAL, transaction("{\"DisplayMode\":100}").getDisplayMode());

        // an empty Line2 still wins over StateDisplay
        assertEquals("", transaction("{\"Line2\":\"\",\"StateDisplay\":\"Paid\"}").getStateDisplay());

        // Absent fields take defaults: ID is empty rather than null, and Date and Card are null.
        // InputType 5 has no matching value and gives null, and an empty Format still reports a
        // currency exponent of 2.
        TransactionItem empty = transaction("{\"Amount\":20,\"InputType\":5,\"Format\":{}}");
        assertEquals("", empty.getID());
        assertNull(empty.getDate());
        assertEquals(20, empty.getAmountEff(), 0);
        assertNull(empty.getInputType());
        assertNull(empty.getDisplayMode());
        assertFalse(empty.isNotCanceled());
        assertNull(empty.getCard());
        assertEquals(2, empty.getFormat().getCurrencyE());
        // A Format missing altogether gives null, unlike an empty Format.
        assertNull(transaction("{}").getFormat());
        // An explicit AmountEff wins over Amount: 100.25 rather than 150.5.
        assertEquals(100.25, transaction("{\"Amount\":150.5,\"AmountEff\":100.25}").getAmountEff(), 0);
    }

    @Test
    public void apiResultReadsErrorCodeMessageAndValidity() throws Exception {
        // The code and message are read from Result.Error. Code 0 makes the result valid; code
        // 5021 below, and a missing Error with its code of -1, do not.
        APIResult ok = new APIResult(new JSONObject("{\"Result\":{\"Error\":{\"Code\":0,\"Message\":\"\"}}}"));
        assertTrue(ok.isValid());
        assertEquals(0, ok.getErrorCode());

        APIResult refused = new APIResult(new JSONObject("{\"Result\":{\"Error\":{\"Code\":5021,\"Message\":\"Too late to cancel\"}}}"));
        assertFalse(refused.isValid());
        assertEquals(5021, refused.getErrorCode());
        assertEquals("Too late to cancel", refused.getErrorMessage());

        // without a message the connection-error text stands in, with the code when there is one
        assertEquals("Connection error (5)", new APIResult(new JSONObject("{\"Result\":{\"Error\":{\"Code\":5}}}")).getErrorMessage());
        // With no Error object, the code defaults to -1, which is not valid, and the message is
        // the bare connection-error text without a code.
        APIResult noError = new APIResult(new JSONObject("{\"Result\":{}}"));
        assertEquals(-1, noError.getErrorCode());
        assertFalse(noError.isValid());
        assertEquals("Connection error", noError.getErrorMessage());

        // Result is required: without it the constructor throws JSONException, which is caught
        // here as the expected outcome.
        try {
            new APIResult(new JSONObject("{\"Error\":{\"Code\":0}}"));
            fail("an answer without Result is no result");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void historyResultListsItsTransactions() throws Exception {
        // Transactions is a JSON array under Result; each element becomes a TransactionItem, in
        // array order.
        APIGetHistoryResult history = new APIGetHistoryResult(new JSONObject(
                "{\"Result\":{\"Error\":{\"Code\":0},\"Transactions\":[{\"ID\":\"A\",\"Amount\":10},{\"ID\":\"B\",\"Amount\":20}]}}"));
        ArrayList<TransactionItem> transactions = history.getTransactions();
        assertEquals(2, transactions.size());
        assertEquals("A", transactions.get(0).getID());
        assertEquals(20, transactions.get(1).getAmount(), 0);
        // An empty array gives an empty list, but a JSON null gives a null list rather than an
        // empty one.
        assertTrue(new APIGetHistoryResult(new JSONObject("{\"Result\":{\"Transactions\":[]}}")).getTransactions().isEmpty());
        assertNull(new APIGetHistoryResult(new JSONObject("{\"Result\":{\"Transactions\":null}}")).getTransactions());

        // the payment result handed to the listener is Serializable, its transaction with it
        PaymentResultContext result = new PaymentResultContext();
        result.setTransactionItem(transactions.get(1));
        // Serializes into memory and reads back. Matching ID and amount on the copy show that the
        // transaction's JSON data survives Java serialization inside the result.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(result);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            TransactionItem copy = ((PaymentResultContext) in.readObject()).getTransactionItem();
            assertEquals("B", copy.getID());
            assertEquals(20, copy.getAmount(), 0);
        }
    }
}
