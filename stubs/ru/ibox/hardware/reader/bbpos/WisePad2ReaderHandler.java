// Stand-in for a card-reader device library (a device, which isn't rebuilt): a wireless or USB reader with contactless.
package ru.ibox.hardware.reader.bbpos;

import android.content.Context;

import ru.ibox.hardware.reader.ReaderListener;

public class WisePad2ReaderHandler extends AbstractBbposReader {
    /** usbMode: connected by USB rather than at the wireless address; the stand-in connects either way. */
    public WisePad2ReaderHandler(Context context, String address, ReaderListener listener, boolean usbMode) {
        super(listener);
    }
}
