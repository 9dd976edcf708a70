/*
 * STAND-IN for be.ac.ulb.gpib.GPIBDeviceIdentifier of the GPIB library (JNI over an NI/linux-gpib bus driver),
 * which is not served by any registry. It has only the members the measuring bench calls
 * (de.jallefen.plugins.measure.device.FMeasureIeeeList). There is no GPIB bus here: getDevices() finds no instrument.
 */
package be.ac.ulb.gpib;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Identifies one instrument found on the GPIB bus.
 */
public class GPIBDeviceIdentifier {
    private final int mAddress;
    private final String mModel;
    private final String mVersion;
    private final String mVendor;

    private GPIBDeviceIdentifier(int pAddress, String pModel, String pVersion, String pVendor) {
        mAddress = pAddress;
        mModel = pModel;
        mVersion = pVersion;
        mVendor = pVendor;
    }

    /**
     * Lists the instruments on the bus.
     *
     * @return the identifiers of the instruments found: none, as no bus is attached
     */
    public static Enumeration<GPIBDeviceIdentifier> getDevices() {
        return Collections.emptyEnumeration();
    }

    /** @return the primary GPIB address of the instrument (1..30) */
    public int getAddress() {
        return mAddress;
    }

    /** @return the model from the instrument's identification */
    public String getModel() {
        return mModel;
    }

    /** @return the firmware version from the instrument's identification */
    public String getVersion() {
        return mVersion;
    }

    /** @return the vendor from the instrument's identification */
    public String getVendor() {
        return mVendor;
    }

    /**
     * Opens the instrument for commands.
     *
     * @return the opened instrument
     * @throws IOException always: no bus is attached
     */
    public GPIBDevice open() throws IOException {
        throw new IOException("no GPIB bus attached (stand-in)");
    }
}
