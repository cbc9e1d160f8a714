// Stand-in for a card-reader device library (a device, which isn't rebuilt): a wireless reader without contactless.
package ru.ibox.hardware.reader.bbpos;

import android.content.Context;

import ru.ibox.hardware.reader.ReaderListener;

public class WisePadReaderHandler extends AbstractBbposReader {
    public WisePadReaderHandler(Context context, String address, ReaderListener listener) {
        super(listener);
    }

    @Override
    public boolean isNFCSupported() {
        return false;
    }
}
