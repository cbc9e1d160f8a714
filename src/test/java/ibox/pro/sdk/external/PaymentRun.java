package ibox.pro.sdk.external;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import ibox.pro.sdk.external.PaymentController.PaymentError;
import ibox.pro.sdk.external.PaymentController.ReaderEvent;
import ibox.pro.sdk.external.PaymentController.ReaderType;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;

import paymentserver.PaymentServer;
import ru.ibox.hardware.reader.StandInReader;

/**
 * What a host app does to take payments, on the main thread: a processing-server stand-in on the
 * loopback address that the dispatch setting points at, the controller set up with fresh
 * credentials (so no processing URL is cached) and a connected reader, and this object as its
 * listener. Every callback is recorded in order with its arguments; the answers to the callbacks
 * that return one are set in the fields below. {@link #close()} leaves the singleton controller
 * clean for the next run.
 */
final class PaymentRun implements PaymentControllerListener, AutoCloseable {
    static final String EMAIL = "merchant@example.com", PASSWORD = "secret", ADDRESS = "00:11:22:33:44:55";
    /** How long to wait for a callback. */
    static final long TIMEOUT = 5000;
    /** How long to wait where the controller itself sleeps 5 s (before asking for the card again). */
    static final long RETRY_TIMEOUT = 5000 + TIMEOUT;

    /** A listener callback: its name (the method's) and its arguments. */
    static final class Call {
        final String name;
        final Object[] args;

        Call(String name, Object... args) {
            this.name = name;
            this.args = args;
        }

        Object arg(int i) {
            return args[i];
        }

        @Override
        public String toString() {
            return name + Arrays.toString(args);
        }
    }

    final Context context = RuntimeEnvironment.getApplication();
    final PaymentServer server;
    final PaymentController controller;
    private final List<Call> calls = new ArrayList<>();
    private final Set<Call> taken = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Answers of the callbacks that return one. */
    volatile boolean confirmSchedule = true, cancellationTimeout, scheduleCreationFailed;
    volatile int selectApplication;

    PaymentRun() throws IOException {
        this(ReaderType.P16);
    }

    PaymentRun(ReaderType readerType) throws IOException {
        server = PaymentServer.start();
        System.setProperty("payment.dispatch.servers", server.getUrl());
        controller = PaymentController.getInstance();
        controller.onCreate(context, null);
        controller.setPaymentControllerListener(this);
        controller.setCredentials(EMAIL, PASSWORD);
        controller.setReaderType(context, readerType, ADDRESS);
        controller.enable();
        idle();
    }

    /** A payment context in roubles. */
    static PaymentContext payment(double amount, String description) {
        PaymentContext payment = new PaymentContext();
        payment.setCurrency(PaymentController.Currency.RUB);
        payment.setAmount(amount);
        payment.setDescription(description);
        return payment;
    }

    /** A monthly regular payment in roubles of 300 on the 15th, the given number of times from the given day. */
    static RegularPaymentContext regular(int count, Date start) {
        RegularPaymentContext regular = new RegularPaymentContext();
        regular.setCurrency(PaymentController.Currency.RUB);
        regular.setAmount(300);
        regular.setDescription("Rent");
        regular.setRepeatType(PaymentController.RegularRepeatType.Monthly);
        regular.setDay(15);
        regular.setEndType(PaymentController.RegularEndType.BY_QUANTITY);
        regular.setRepeatCount(count);
        regular.setStartDate(start);
        return regular;
    }

    /** The reader a person presents a card to. */
    StandInReader reader() {
        return StandInReader.current();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until a callback of that name, not returned before, has arrived; returns it. */
    Call await(String name) {
        return await(name, TIMEOUT);
    }

    Call await(String name, long timeoutMillis) {
        return await(name, null, timeoutMillis);
    }

    /** Like {@link #await(String)}, for a callback whose first argument equals the given one (a reader event, an error). */
    Call await(String name, Object firstArg) {
        return await(name, firstArg, TIMEOUT);
    }

    private Call await(String name, Object firstArg, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            synchronized (calls) {
                for (Call call : calls)
                    if (call.name.equals(name) && (firstArg == null || call.args.length > 0 && firstArg.equals(call.arg(0)))
                            && taken.add(call))
                        return call;
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("no " + name + (firstArg == null ? "" : "(" + firstArg + ")") + " within "
                            + timeoutMillis + " ms; calls: " + calls);
            }
            pause();
        }
    }

    /**
     * Runs the main looper until the reader waits for a card and every payment worker is either
     * parked waiting for it or gone, so that a card presented now is taken; returns the reader.
     */
    StandInReader awaitCardWanted(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!(reader().isWaitingForCard() && workers(Thread.State.WAITING).isEmpty())) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the reader does not wait for a card; calls: " + calls());
            idle();
            pause();
        }
        idle();
        return reader();
    }

    StandInReader awaitCardWanted() {
        return awaitCardWanted(TIMEOUT);
    }

    /** Live payment worker threads other than those in the given state. */
    private static List<Thread> workers(Thread.State except) {
        List<Thread> busy = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().endsWith("PaymentController$PaymentWorker") && t.isAlive() && t.getState() != except)
                busy.add(t);
        return busy;
    }

    /** Every callback so far, in order. */
    List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** The reader events so far, in order. */
    List<ReaderEvent> readerEvents() {
        List<ReaderEvent> events = new ArrayList<>();
        for (Call call : calls())
            if (call.name.equals("onReaderEvent"))
                events.add((ReaderEvent) call.arg(0));
        return events;
    }

    private void record(String name, Object... args) {
        synchronized (calls) {
            calls.add(new Call(name, args));
        }
    }

    /** Waits until no payment worker runs, so that the next operation starts afresh and nothing more is reported. */
    void awaitWorkersDone() throws InterruptedException {
        for (Thread worker : workers(null))
            worker.join(RETRY_TIMEOUT);
        idle();
        assertFalse(controller.isPaymentInProgress());
    }

    /** Stops the server, disables the controller and clears what a payment leaves in the singleton. */
    @Override
    public void close() throws Exception {
        controller.disable();
        controller.onDestroy();
        awaitWorkersDone();
        server.stop();
        System.clearProperty("payment.dispatch.servers");
        controller.setSingleStepEMV(false);
        for (String name : new String[]{"mPaymentContext", "mCancelPaymentContext"}) {
            Field field = PaymentController.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(controller, null);
        }
    }

    // ---------------------------------------------------------------- the listener

    @Override
    public void onBatteryState(double batteryLevel) {
        record("onBatteryState", batteryLevel);
    }

    @Override
    public int onSelectApplication(List<String> applications) {
        record("onSelectApplication", applications);
        return selectApplication;
    }

    @Override
    public void onTransactionStarted(String transactionID) {
        record("onTransactionStarted", transactionID);
    }

    @Override
    public void onPinRequest() {
        record("onPinRequest");
    }

    @Override
    public void onPinEntered() {
        record("onPinEntered");
    }

    @Override
    public boolean onCancellationTimeout() {
        record("onCancellationTimeout");
        return cancellationTimeout;
    }

    @Override
    public void onFinished(PaymentResultContext result) {
        record("onFinished", result);
    }

    @Override
    public void onError(PaymentError error, String reason) {
        record("onError", error, reason);
    }

    @Override
    public boolean onScheduleCreationFailed(PaymentError error, String reason) {
        record("onScheduleCreationFailed", error, reason);
        return scheduleCreationFailed;
    }

    @Override
    public boolean onConfirmSchedule(List<Map.Entry<Date, Double>> schedule, double totalAmount) {
        record("onConfirmSchedule", schedule, totalAmount);
        return confirmSchedule;
    }

    @Override
    public void onReaderEvent(ReaderEvent readerEvent) {
        record("onReaderEvent", readerEvent);
    }
}
