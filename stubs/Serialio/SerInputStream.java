/*
 * Stand-in for Serialio.SerInputStream of the commercial Serialio library (not available): the input stream of
 * a serial port, as FSerialPort uses it (available(), then read what is there). It reads through jSerialComm's
 * port held by the stand-in SerialPortLocal and marks bytes read for SerialPortLocal.readSinceRxBufCheck().
 */
package Serialio;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream of a serial port. Closing it leaves the port open; a closed stream or port throws an IOException.
 */
public class SerInputStream extends InputStream
{
	private final SerialPortLocal mPort;
	private volatile boolean mClosed;

	/** @param pPort the open port */
	public SerInputStream(SerialPortLocal pPort) throws IOException
	{
		mPort = pPort;
	}

	@Override
	public int available() throws IOException
	{
		int tCount = mClosed ? -1 : mPort.mPort.bytesAvailable();
		if (tCount < 0)
		{
			throw new IOException("serial port closed");
		}
		return tCount;
	}

	@Override
	public int read() throws IOException
	{
		byte[] tByte = new byte[1];
		return read(tByte, 0, 1) < 0 ? -1 : tByte[0] & 0xff;
	}

	/** Waits for at least one byte, then returns what is there (up to pLength bytes). */
	@Override
	public int read(byte[] pBuffer, int pOffset, int pLength) throws IOException
	{
		if (pLength == 0)
		{
			return 0;
		}
		int tCount = 0;
		while (tCount == 0)
		{
			tCount = mClosed ? -1 : mPort.mPort.readBytes(pBuffer, pLength, pOffset);
			if (tCount < 0)
			{
				throw new IOException("serial port closed");
			}
		}
		mPort.mReadSinceCheck = true;
		return tCount;
	}

	@Override
	public void close() throws IOException
	{
		mClosed = true;
	}
}
