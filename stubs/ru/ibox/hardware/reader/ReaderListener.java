// Stand-in for a card-reader device library (a device, which isn't rebuilt): the callbacks a reader reports to.
package ru.ibox.hardware.reader;

import java.util.List;

public interface ReaderListener {
    /** Result of a chip or contactless transaction; its value is the code sent on as the EMV result. */
    enum TransactionResult {
        APPROVED,
        DECLINED,
        CANCEL,
        TERMINATED,
        CONDITION_NOT_SATISFIED,
        CAPK_FAIL,
        NOT_ICC,
        MISSING_MANDATORY_DATA,
        INVALID_ICC_DATA,
        NO_EMV_APPS,
        CARD_BLOCKED,
        APPLICATION_BLOCKED,
        DEVICE_ERROR,
        CARD_NOT_SUPPORTED,
        ZERO_TRAN_EMV,
        EMV_NOT_ALLOWED;

        /** The stand-in numbers its results in declaration order. */
        public int getValue() {
            return ordinal();
        }
    }

    enum ReaderEvent {
        BAD_SWIPE,
        LOW_BATTERY
    }

    enum PinPadKeyCode {
        KEY_CANCEL
    }

    void onConnectionChanged(boolean connected);

    void onError();

    void onStartInit();

    void onStopInit(boolean success);

    void onWaitingForCard();

    void onWaitingForCardCanceled();

    /** A swiped card: data is the track data as read. */
    void onCardSwiped(String data);

    void onEMVInserted();

    void onNFCDetected();

    /** End of a chip or contactless transaction: data is the card's data for the batch. */
    void onEMVFinished(TransactionResult transactionResult, String data);

    /** Hands the card's EMV data for online processing; returns the online answer for the card, or null without one. */
    String onProcessOnline(String requestData);

    void onPinRequest();

    void onPinEntered(String result);

    int onSelectApplication(List<String> applications);

    void onEvent(ReaderEvent event);

    void onBatteryStatus(int percent);

    void onPinTimeout();

    void onPinPadPressed(PinPadKeyCode keyCode);

    void onAutoConfigFinished(String data, boolean isDefault);

    void onAutoConfigError();

    void onAutoConfigProgress(double percent);
}
