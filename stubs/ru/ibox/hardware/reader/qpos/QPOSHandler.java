// Stand-in for a card-reader device library (a device, which isn't rebuilt): the family of readers that take the amount before a card.
package ru.ibox.hardware.reader.qpos;

import ru.ibox.hardware.reader.ReaderListener;
import ru.ibox.hardware.reader.StandInReader;

public abstract class QPOSHandler extends StandInReader {
    protected QPOSHandler(ReaderListener listener) {
        super(listener);
    }
}
