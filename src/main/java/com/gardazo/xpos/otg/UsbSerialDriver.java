package com.gardazo.xpos.otg;

/**
 * A USB serial driver, the owner of the ports that UsbSerialPort.getDriver links back to.
 */
public interface UsbSerialDriver {
}
