// Stand-in for a card-reader device library (a device, which isn't rebuilt): the behaviour all its readers share.
package ru.ibox.hardware.reader;

/**
 * A reader that is always within reach: start connects it, start and resume run its init, and
 * requestInsertCard makes it wait for a card. A person (a test) presents the card through the
 * reader last started or resumed, {@link #current()}. Presenting, inserting and tapping report on
 * the caller's thread; the chip and contactless transaction that follows runs on the reader's own
 * thread, as it waits there for the online answer.
 */
public abstract class StandInReader implements IReaderHandler {
    private static volatile StandInReader current;

    private volatile ReaderListener listener;
    private boolean connected;
    private boolean waitingForCard;
    private boolean acceptEMV = true;
    private boolean acceptNFC = true;
    /** The inserted chip card's data and, when it ends the transaction itself, its result. */
    private String chipData;
    private ReaderListener.TransactionResult chipResult;

    protected StandInReader(ReaderListener listener) {
        this.listener = listener;
    }

    /** The reader last started or resumed, or null before any. */
    public static StandInReader current() {
        return current;
    }

    /**
     * Swipes a card with the given track data, handed as it is to onCardSwiped. Empty track data
     * is a bad swipe: the reader reports BAD_SWIPE and keeps waiting. Returns whether the card
     * was read; the reader reads one only while it waits for a card.
     */
    public boolean swipe(String trackData) {
        boolean bad = trackData == null || trackData.isEmpty();
        synchronized (this) {
            if (!waitingForCard)
                return false;
            waitingForCard = bad;
        }
        if (bad) {
            listener.onEvent(ReaderListener.ReaderEvent.BAD_SWIPE);
            return false;
        }
        listener.onCardSwiped(trackData);
        return true;
    }

    /**
     * Inserts a chip card holding the given EMV data: the reader reports onEMVInserted, and once
     * startEMVTransaction is called it hands the data to onProcessOnline and ends with
     * onEMVFinished, APPROVED when an online answer came back and DECLINED when none did.
     */
    public boolean insertChip(String emvData) {
        return insertChip(emvData, null);
    }

    /**
     * Inserts a chip card that ends the transaction itself with the given result (DECLINED for a
     * card that declines offline), reported by onEMVFinished without going online. A null result
     * is a card that goes online. Returns whether the reader took the card: it takes one only
     * while it waits for a card and accepts chip cards.
     */
    public boolean insertChip(String emvData, ReaderListener.TransactionResult cardResult) {
        synchronized (this) {
            if (!waitingForCard || !acceptEMV)
                return false;
            waitingForCard = false;
            chipData = emvData;
            chipResult = cardResult;
        }
        listener.onEMVInserted();
        return true;
    }

    /**
     * Taps a contactless card holding the given EMV data: the reader reports onNFCDetected, hands
     * the data to onProcessOnline and ends with onEMVFinished as for a chip card going online.
     * Returns whether the reader read the card: it reads one only while it waits for a card and
     * accepts contactless cards, and only if it has a contactless antenna.
     */
    public boolean tapNfc(String emvData) {
        return tapNfc(emvData, null);
    }

    /**
     * Taps a contactless card that the reader ends with the given result (CANCEL for a tap that is
     * called off) before it reads the card; a null result is a card that goes online.
     */
    public boolean tapNfc(String emvData, ReaderListener.TransactionResult cardResult) {
        synchronized (this) {
            if (!waitingForCard || !acceptNFC || !isNFCSupported())
                return false;
            waitingForCard = false;
        }
        listener.onNFCDetected();
        runTransaction(emvData, cardResult);
        return true;
    }

    /** Whether the reader waits for a card. */
    public synchronized boolean isWaitingForCard() {
        return waitingForCard;
    }

    private void runTransaction(final String emvData, final ReaderListener.TransactionResult cardResult) {
        final ReaderListener to = listener;
        new Thread(() -> {
            ReaderListener.TransactionResult result = cardResult;
            if (result == null)
                result = to.onProcessOnline(emvData) == null ? ReaderListener.TransactionResult.DECLINED
                        : ReaderListener.TransactionResult.APPROVED;
            to.onEMVFinished(result, emvData);
        }, "card reader").start();
    }

    private void init() {
        listener.onStartInit();
        listener.onStopInit(true);
    }

    @Override
    public void setListener(ReaderListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        current = this;
        boolean wasConnected;
        synchronized (this) {
            wasConnected = connected;
            connected = true;
        }
        if (!wasConnected)
            listener.onConnectionChanged(true);
        init();
    }

    @Override
    public void stop() {
        boolean wasConnected;
        synchronized (this) {
            wasConnected = connected;
            connected = false;
            waitingForCard = false;
            chipData = null;
            chipResult = null;
        }
        if (wasConnected)
            listener.onConnectionChanged(false);
    }

    @Override
    public void resume() {
        current = this;
        if (isConnected())
            init();
    }

    @Override
    public synchronized void pause() {
        waitingForCard = false;
    }

    @Override
    public synchronized boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isNFCSupported() {
        return true;
    }

    @Override
    public boolean canDetectChip() {
        return true;
    }

    @Override
    public synchronized void setAcceptEMV(boolean accept) {
        acceptEMV = accept;
    }

    @Override
    public synchronized void setAcceptNFC(boolean accept) {
        acceptNFC = accept;
    }

    /** The stand-in has no display, so the currency is shown nowhere. */
    @Override
    public void setCurrencyName(String currencyName) {
    }

    /** The stand-in has no display, so the amount is shown nowhere. */
    public void setAmount(double amount, String currency, int e) {
    }

    @Override
    public void requestInsertCard() {
        synchronized (this) {
            if (!connected)
                return;
            waitingForCard = true;
        }
        listener.onWaitingForCard();
    }

    /** Runs the transaction with the inserted chip card; without one there is nothing to run. */
    @Override
    public void startEMVTransaction(double amount, String currency, int e) {
        String emvData;
        ReaderListener.TransactionResult cardResult;
        synchronized (this) {
            if (chipData == null)
                return;
            emvData = chipData;
            cardResult = chipResult;
            chipData = null;
            chipResult = null;
        }
        runTransaction(emvData, cardResult);
    }

    /** Ends the wait for a card; an inserted chip card stays in the slot. */
    @Override
    public synchronized void finalizeTransaction() {
        waitingForCard = false;
    }

    /** The stand-in has no line to tune, so auto-configuration fails. */
    @Override
    public void startAutoConfig() {
        listener.onAutoConfigError();
    }

    /** The stand-in has no PIN entry, so the cardholder signs. */
    @Override
    public boolean requestSignForEMV() {
        return true;
    }

    @Override
    public boolean requestSignForNFC() {
        return true;
    }
}
