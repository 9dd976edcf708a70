/*
 * STAND-IN for be.ac.ulb.gpib.GPIBDevice of the GPIB library (JNI over an NI/linux-gpib bus driver), which is not
 * served by any registry. It has only the members the measuring bench calls (FMeasureIeeeList, FMeasureDeviceIeee).
 * There is no GPIB bus here, so no instance is handed out (GPIBDeviceIdentifier.open() fails) and every command fails.
 */
package be.ac.ulb.gpib;

import java.io.IOException;

/**
 * One opened instrument on the GPIB bus.
 */
public class GPIBDevice {

    private GPIBDevice() {
    }

    /**
     * Writes a command and reads the instrument's answer.
     *
     * @param pCommand the command, e.g. <code>*IDN?</code>
     * @return the answer
     * @throws IOException always: no bus is attached
     */
    public String sendCommand(String pCommand) throws IOException {
        throw new IOException("no GPIB bus attached (stand-in)");
    }

    /**
     * Writes a command without reading an answer.
     *
     * @param pCommand the command
     * @throws IOException always: no bus is attached
     */
    public void writeCommand(String pCommand) throws IOException {
        throw new IOException("no GPIB bus attached (stand-in)");
    }
}
