// Stand-in for a card-reader device library (a device, which isn't rebuilt): a wireless reader with contactless and a printer.
package ru.ibox.hardware.reader.bbpos;

import android.content.Context;
import android.text.Layout;

import ibox.pro.sdk.external.PaymentController;
import ru.ibox.hardware.reader.ReaderListener;

public class WisePad2PlusReaderHandler extends AbstractBbposReader {
    public WisePad2PlusReaderHandler(Context context, String address, ReaderListener listener) {
        super(listener);
    }

    /** Prints on the reader's printer: it prints while the reader is connected and fails otherwise. */
    public PaymentController.PrintResult printText(String text, Layout.Alignment alignment) {
        return isConnected() ? PaymentController.PrintResult.SUCCESS : PaymentController.PrintResult.PRINTER_ERROR;
    }
}
