package de.jallefen.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * A piped input stream whose reads wait for data instead of failing when the writing thread has
 * ended without closing the pipe ("Write end dead"); only a closed pipe ends the stream.
 */
public class BlockingPipedInputStream extends PipedInputStream
{
	/**
	 * Set by close(); read by the wait loop in read().
	 */
	private boolean mClosed;

	/**
	 * @param pOut the output stream to connect to.
	 * @throws IOException if it is connected already.
	 */
	public BlockingPipedInputStream(PipedOutputStream pOut) throws IOException
	{
		super(pOut);
	}

	@Override
	public synchronized int read() throws IOException
	{
		// In PipedInputStream, in < 0 means the buffer is empty. Until data arrives or close() is
		// called, keep retrying the blocking read.
		while (!mClosed && in < 0) {
			try {
				return super.read();
			} catch (InterruptedIOException tEx) {
				// Restores the interrupt flag and reports end of stream instead of throwing.
				Thread.currentThread().interrupt();
				return -1;
			} catch (IOException tEx) {
				// the writing thread has ended without closing the pipe; keep waiting
			}
			try {
				// wait releases this monitor so the writer's synchronized receive can add bytes.
				// The loop then looks again every 100 ms.
				wait(100);
			} catch (InterruptedException tEx) {
				Thread.currentThread().interrupt();
				return -1;
			}
		}
		// Reached when data is buffered or the stream was closed. Once closed, the end of stream
		// is reported even if bytes are left.
		return mClosed ? -1 : super.read();
	}

	@Override
	public void close() throws IOException
	{
		// The flag is set before the pipe closes, so a reader in the loop above returns -1 on its
		// next pass.
		mClosed = true;
		super.close();
	}
}
