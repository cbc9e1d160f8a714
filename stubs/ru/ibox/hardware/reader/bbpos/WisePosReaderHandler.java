// Stand-in for a card-reader device library (a device, which isn't rebuilt): the reader built into the terminal, so there is one.
package ru.ibox.hardware.reader.bbpos;

import android.content.Context;

import ru.ibox.hardware.reader.ReaderListener;

public class WisePosReaderHandler extends AbstractBbposReader {
    private static WisePosReaderHandler instance;

    private WisePosReaderHandler(ReaderListener listener) {
        super(listener);
    }

    /** The terminal's reader, now reporting to the given listener. */
    public static synchronized WisePosReaderHandler getInstance(Context context, ReaderListener listener) {
        if (instance == null)
            instance = new WisePosReaderHandler(listener);
        else
            instance.setListener(listener);
        return instance;
    }
}
