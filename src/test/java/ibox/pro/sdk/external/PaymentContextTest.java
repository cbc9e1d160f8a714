/*
 * Checks two PaymentContext rules. First, the amount is cut to the number of decimals the currency
 * allows, whichever of setAmount and setCurrency runs first. Second, a RegularPaymentContext after
 * reset() reads the same as a fresh one. Two helpers build a context in each setter order, so the
 * first test can compare both orders on the same inputs.
 */
package ibox.pro.sdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import ibox.pro.sdk.external.PaymentController.Currency;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentContextTest {
    /**
     * Amount first, so the cut has to happen when the currency arrives.
     */
    private static PaymentContext amountThenCurrency(double amount, Currency currency) {
        PaymentContext context = new PaymentContext();
        context.setAmount(amount);
        context.setCurrency(currency);
        return context;
    }

    /**
     * Currency first, so the cut happens as the amount is set.
     */
    private static PaymentContext currencyThenAmount(Currency currency, double amount) {
        PaymentContext context = new PaymentContext();
        context.setCurrency(currency);
        context.setAmount(amount);
        return context;
    }

    @Test
    public void amountIsCutToTheCurrencyExponentWhicheverSetterComesFirst() {
        // RUB keeps two decimals: 10.999 becomes 10.99 in both orders, and the delta of 0 demands
        // an exact double match.
        assertEquals(10.99, amountThenCurrency(10.999, Currency.RUB).getAmount(), 0);
        assertEquals(10.99, currencyThenAmount(Currency.RUB, 10.999).getAmount(), 0);
        // VND keeps no decimals: 1234.56 becomes 1234.
        assertEquals(1234, amountThenCurrency(1234.56, Currency.VND).getAmount(), 0);
        assertEquals(1234, currencyThenAmount(Currency.VND, 1234.56).getAmount(), 0);
        // cut toward zero, never rounded up
        assertEquals(-1.23, currencyThenAmount(Currency.RUB, -1.239).getAmount(), 0);

        // without a currency the amount is kept as given, also after a reset cleared the currency
        PaymentContext context = currencyThenAmount(Currency.RUB, 5.5);
        // reset() clears the currency set earlier, so the following setAmount has no exponent to
        // cut by.
        context.reset();
        context.setAmount(10.999);
        assertEquals(10.999, context.getAmount(), 0);
    }

    @Test
    public void regularPaymentContextResetsToItsDefaults() {
        // A fresh context is the reference for the defaults that the reset one must match.
        RegularPaymentContext fresh = new RegularPaymentContext();
        // Every setter gets a non-default value, so reset() has to clear each field for the checks
        // below to pass.
        RegularPaymentContext context = new RegularPaymentContext();
        context.setCurrency(Currency.RUB);
        context.setAmount(100);
        context.setDescription("Subscription");
        context.setNFC(true);
        context.setStartDate(new Date(0));
        context.setEndDate(new Date(86400000L));
        context.setRepeatCount(12);
        context.setMonth(3);
        context.setDay(RegularPaymentContext.LAST_DAY_OF_MONTH);
        context.setDayOfWeek(2);
        context.setHour(0);
        context.setMinute(0);
        context.setArbitraryDays(Collections.singletonList(new Date(0)));
        context.setReceiptEmail("buyer@example.com");
        context.setReceiptPhone("+70000000000");
        context.setStepsConfirmed(true);
        context.reset();

        // Both contexts go through the same checks, so any field that reset() misses shows up as a
        // difference from the fresh one.
        for (RegularPaymentContext c : new RegularPaymentContext[] { fresh, context }) {
            assertEquals(0, c.getAmount(), 0);
            assertNull(c.getCurrency());
            assertNull(c.getDescription());
            assertFalse(c.getNFC());
            assertNull(c.getStartDate());
            assertNull(c.getEndDate());
            assertEquals(0, c.getRepeatCount());
            // calendar fields unset are -1, so an hour or minute of 0 stays a real value
            assertEquals(-1, c.getMonth());
            assertEquals(-1, c.getDay());
            assertEquals(-1, c.getDayOfWeek());
            assertEquals(-1, c.getHour());
            assertEquals(-1, c.getMinute());
            assertNull(c.getArbitraryDays());
            assertNull(c.getReceiptEmail());
            assertNull(c.getReceiptPhone());
            assertFalse(c.isStepsConfirmed());
        }

        // a regular payment is never a cash one
        context.setCash(true);
        assertFalse(context.isCash());
    }
}
