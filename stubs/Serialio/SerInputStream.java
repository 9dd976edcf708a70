/*
 * Stand-in for Serialio.SerInputStream of the commercial Serialio library (not available): the input stream of
 * a serial port. With the stand-in SerialPortLocal no port opens, so nothing is read.
 */
package Serialio;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream of a serial port.
 */
public class SerInputStream extends InputStream
{
	/** @param pPort the open port */
	public SerInputStream(SerialPortLocal pPort) throws IOException {}

	@Override
	public int read() throws IOException { return -1; }
}
