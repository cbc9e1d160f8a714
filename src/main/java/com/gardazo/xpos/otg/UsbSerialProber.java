/*
 * Matches attached USB devices to driver classes through a ProbeTable keyed by vendor and product
 * ID. findAllDrivers walks every device known to the UsbManager and passes each one to
 * probeDevice. probeDevice looks up the device's ID pair in the table and instantiates the class
 * it finds by reflection, handing the device to the constructor. getDefaultProbeTable registers
 * five driver classes.
 */
package com.gardazo.xpos.otg;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    private final ProbeTable mProbeTable;

    public UsbSerialProber(final ProbeTable probeTable) {
        mProbeTable = probeTable;
    }

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber( getDefaultProbeTable() );
    }

    public static ProbeTable getDefaultProbeTable() {
        final ProbeTable probeTable = new ProbeTable();
        probeTable.addDriver(FirstUsbDriver.class);
        probeTable.addDriver(ThirdUsbDriver.class);
        probeTable.addDriver(FourthUsbDriver.class);
        probeTable.addDriver(FifthUsbDriver.class);
        probeTable.addDriver(SecondUsbDriver.class);
        return probeTable;
    }

    public List<UsbSerialDriver> findAllDrivers( final UsbManager usbManager){

        final List<UsbSerialDriver> result = new ArrayList<UsbSerialDriver>();

        // Devices with no matching entry make probeDevice return null and are skipped, so the
        // returned list may be empty but is never null.
        for( final UsbDevice usbDevice : usbManager.getDeviceList().values() ) {
            final UsbSerialDriver driver = probeDevice(usbDevice);
            if( driver != null) {
                result.add(driver);
            }
        }
        return result;
    }
    public UsbSerialDriver probeDevice(final UsbDevice usbDevice) {

        final int vendorId = usbDevice.getVendorId();
        final int productId = usbDevice.getProductId();
        // A null class means the vendor/product pair has no entry in the table; the method then
        // returns null instead of throwing.
        Class<? extends UsbSerialDriver> driverClass = mProbeTable.findDriver(vendorId, productId);
        UsbSerialDriver driver = null;

        if(driverClass != null){
            // Drivers are instantiated through their (UsbDevice) constructor
            try {
                // getConstructor finds only public constructors, so each registered driver class
                // needs a public constructor taking exactly one UsbDevice.
                Constructor<? extends UsbSerialDriver> ctor =
                        driverClass.getConstructor(UsbDevice.class);
                driver = ctor.newInstance(usbDevice);
            } catch (NoSuchMethodException e) {
                // Reflection failures are rethrown unchecked, so a misconfigured driver class
                // aborts a whole findAllDrivers scan rather than just skipping one device.
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                // This wraps an exception thrown inside the driver's own constructor, which stays
                // reachable as the cause.
                throw new RuntimeException(e);
            }
        }
        return driver;
    }
}
