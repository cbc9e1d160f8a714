// Stand-in for the Honeywell AIDC scanner SDK (a device library that no registry serves): only what the wrappers use.
package com.honeywell.aidc;

public class BarcodeReader {
    public interface BarcodeListener extends java.util.EventListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    public interface TriggerListener extends java.util.EventListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }
}
