// Stand-in for a card-reader device library (a device, which isn't rebuilt): a wireless or USB reader with contactless.
package ru.ibox.hardware.reader.qpos;

import android.content.Context;

import ru.ibox.hardware.reader.ReaderListener;

public class QPOSMiniHandler extends QPOSHandler {
    /** usbMode: connected by USB rather than at the wireless address; the stand-in connects either way. */
    public QPOSMiniHandler(Context context, String address, ReaderListener listener, boolean usbMode) {
        super(listener);
    }
}
