/*
 * Stand-in for Serialio.SerOutputStream of the commercial Serialio library (not available): the output stream
 * of a serial port. It writes through jSerialComm's port held by the stand-in SerialPortLocal and marks bytes
 * sent for SerialPortLocal.sendSinceTxBufEmpty().
 */
package Serialio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream of a serial port. Closing it leaves the port open; a closed stream or port throws an IOException.
 */
public class SerOutputStream extends OutputStream
{
	private final SerialPortLocal mPort;
	private volatile boolean mClosed;

	/** @param pPort the open port */
	public SerOutputStream(SerialPortLocal pPort) throws IOException
	{
		mPort = pPort;
	}

	@Override
	public void write(int pByte) throws IOException
	{
		write(new byte[] { (byte) pByte }, 0, 1);
	}

	/** Writes all bytes; fails if the device takes none for 2 s (e.g. held back by flow control) or the port is closed. */
	@Override
	public void write(byte[] pBytes, int pOffset, int pLength) throws IOException
	{
		int tDone = 0;
		while (tDone < pLength)
		{
			int tCount = mClosed ? -1 : mPort.mPort.writeBytes(pBytes, pLength - tDone, pOffset + tDone);
			if (tCount <= 0)
			{
				throw new IOException(tCount < 0 ? "serial port closed" : "serial port takes no bytes");
			}
			tDone += tCount;
			mPort.mSentSinceCheck = true;
		}
	}

	@Override
	public void close() throws IOException
	{
		mClosed = true;
	}
}
