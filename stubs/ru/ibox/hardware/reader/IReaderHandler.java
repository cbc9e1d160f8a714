// Stand-in for a card-reader device library (a device, which isn't rebuilt): what a reader offers its user.
package ru.ibox.hardware.reader;

public interface IReaderHandler {
    void setListener(ReaderListener listener);

    void start();

    void stop();

    void resume();

    void pause();

    boolean isConnected();

    boolean isNFCSupported();

    boolean canDetectChip();

    void setAcceptEMV(boolean accept);

    void setAcceptNFC(boolean accept);

    void setCurrencyName(String currencyName);

    void requestInsertCard();

    void startEMVTransaction(double amount, String currency, int e);

    void finalizeTransaction();

    void startAutoConfig();

    boolean requestSignForEMV();

    boolean requestSignForNFC();
}
