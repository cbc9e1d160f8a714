// Stand-in for the Zebra RFID API3 SDK (a device library that no registry serves): only what the wrappers use.
package com.zebra.rfid.api3;

public interface RfidEventsListener {
    void eventReadNotify(RfidReadEvents events);

    void eventStatusNotify(RfidStatusEvents events);
}
