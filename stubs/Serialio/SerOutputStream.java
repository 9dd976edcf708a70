/*
 * Stand-in for Serialio.SerOutputStream of the commercial Serialio library (not available): the output stream
 * of a serial port. With the stand-in SerialPortLocal no port opens, so nothing is written.
 */
package Serialio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream of a serial port.
 */
public class SerOutputStream extends OutputStream
{
	/** @param pPort the open port */
	public SerOutputStream(SerialPortLocal pPort) throws IOException {}

	@Override
	public void write(int pByte) throws IOException { throw new IOException("serial port not open"); }
}
