/*
 * Declares the operations of a serial port reached over a USB connection. The port is opened with
 * a UsbDeviceConnection and configured through setParameters using the constants below. Data moves
 * through read and write calls that take a timeout in milliseconds. The modem control lines can be
 * queried and set, hardware buffers can be purged, and the port can be closed; every I/O operation
 * declares IOException.
 */
package com.gardazo.xpos.otg;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    
    int DATA_BITS_5 = 5;
    int DATA_BITS_6 = 6;
    int DATA_BITS_7 = 7;
    int DATA_BITS_8 = 8;

    int FLOW_CONTROL_NONE = 0;
    int FLOW_CONTROL_RTS_CTS = 1;
    int FLOW_CONTROL_DSR_DTR = 2;
    int FLOW_CONTROL_XON_XOFF = 4;

    int PARITY_NONE = 0;
    int PARITY_ODD = 1;
    int PARITY_EVEN = 2;
    int PARITY_MARK = 3;
    int PARITY_SPACE = 4;

    int STOP_BITS_1 = 1;
    /**
     * STOP_BITS_15 holds 3, not 15, so pass the constant itself rather than the number in its
     * name.
     */
    int STOP_BITS_15 = 3;
    int STOP_BITS_2 = 2;

    int getPortNumber();

    String getSerial();

    UsbSerialDriver getDriver();

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    int read(byte[] dest, int timeoutMillis) throws IOException;

    int write(byte[] src, int timeoutMillis) throws IOException;

    /**
     * dataBits, stopBits and parity are meant to take the DATA_BITS_, STOP_BITS_ and PARITY_
     * constants above, while baudRate is a plain numeric rate.
     */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    boolean getCD() throws IOException;

    boolean getCTS() throws IOException;

    boolean getDSR() throws IOException;

    boolean getDTR() throws IOException;

    void setDTR(boolean value) throws IOException;

    boolean getRI() throws IOException;

    boolean getRTS() throws IOException;

    void setRTS(boolean value) throws IOException;

    int PURGE_ALL = 8;

    boolean purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException;

}
