/*
 * Holds up to 64 KiB in a ring indexed by mStart and mSize. Writers append with addToBuffer, which
 * drops the oldest bytes when space runs out, and readers block on the monitor until data arrives.
 * All state changes are synchronized, and addToBuffer wakes waiting readers with notifyAll. An
 * interrupted wait returns -1, which callers see as end of stream.
 */
package de.jallefen.com;

import java.io.IOException;
import java.io.InputStream;

/**
 * Circular buffer that can be read as an InputStream.
 */
public class FStreamBuffer extends InputStream {
	private static final int sINPUT_BUFFER_SIZE = 64 * 1024;

	private final byte[] mBuffer;
	private int mSize;
	private int mStart;

	public FStreamBuffer() {
		mBuffer = new byte[sINPUT_BUFFER_SIZE];
		mSize = 0;
		mStart = 0;
	}

	public synchronized void clearBuffer() {
		mSize = 0;
		mStart = 0;
	}

	public void addToBuffer(byte[] pBytes) {
		addToBuffer(pBytes, pBytes.length);
	}

	public synchronized void addToBuffer(byte[] pBytes, int pLen) {
		int tStart = 0;
		// Input longer than the ring keeps only its last 65536 bytes.
		int tReduce = pLen - sINPUT_BUFFER_SIZE;
		if (tReduce > 0) {
			tStart = tReduce;
			pLen -= tReduce;
		}
		// Drops the oldest bytes to make room. Example: mSize 65000 and pLen 1000 gives 464, so
		// mStart advances by 464.
		tReduce = mSize + pLen - sINPUT_BUFFER_SIZE;
		if (tReduce > 0) {
			mStart = (mStart + tReduce) % sINPUT_BUFFER_SIZE;
			mSize -= tReduce;
		}
		int tBufStart = (mStart + mSize) % sINPUT_BUFFER_SIZE;
		// A write that wraps is split. Example: tBufStart 65000 and pLen 1000 put 536 bytes at the
		// end of the array and 464 bytes at index 0.
		tReduce = tBufStart + pLen - sINPUT_BUFFER_SIZE;
		if (tReduce > 0) {
			System.arraycopy(pBytes, tStart, mBuffer, tBufStart, pLen
					- tReduce);
			System.arraycopy(pBytes, tStart + pLen - tReduce, mBuffer,
					0, tReduce);
		} else {
			System.arraycopy(pBytes, tStart, mBuffer, tBufStart, pLen);
		}
		mSize += pLen;
		notifyAll();
	}

	@Override
	public synchronized int read() throws IOException {
		int ret;
		while (mSize == 0) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return -1;
			}
		}
		// Masking returns the byte as 0 to 255, so -1 is left for end of stream.
		ret = mBuffer[mStart] & 0xFF;
		mStart = ((mStart + 1) % sINPUT_BUFFER_SIZE);
		mSize--;
		return ret;
	}

	@Override
	public synchronized int read(byte[] pBytes, int pOff, int pLen)
			throws IOException {
		if (pLen == 0)
			return 0;
		int ret, tReduce;
		while (mSize == 0) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return -1;
			}
		}
		// Returns what is available up to pLen without waiting for more; a read that wraps is
		// copied in two parts, as in addToBuffer.
		ret = mSize;
		if (ret > pLen)
			ret = pLen;
		tReduce = mStart + ret - sINPUT_BUFFER_SIZE;
		if (tReduce > 0) {
			System.arraycopy(mBuffer, mStart, pBytes, pOff, ret
					- tReduce);
			System.arraycopy(mBuffer, 0, pBytes, pOff + ret - tReduce, tReduce);
		} else {
			System.arraycopy(mBuffer, mStart, pBytes, pOff, ret);
		}
		mStart = ((mStart + ret) % sINPUT_BUFFER_SIZE);
		mSize -= ret;
		return ret;
	}

	@Override
	public synchronized long skip(long pLen) throws IOException {
		if (pLen == 0)
			return 0;
		long ret;
		while (mSize == 0) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return -1;
			}
		}
		ret = mSize;
		if (ret > pLen)
			ret = pLen;
		// ret is at most mSize, so the int casts do not truncate.
		mStart = ((mStart + (int) ret) % sINPUT_BUFFER_SIZE);
		mSize = (int) (mSize - ret);
		return ret;
	}

	@Override
	public synchronized int available() throws IOException {
		// Does not block; it reports the current count of buffered bytes.
		return mSize;
	}

}
