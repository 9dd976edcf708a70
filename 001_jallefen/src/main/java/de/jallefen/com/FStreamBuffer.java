/*
 * A fixed 64 KiB ring buffer exposed as a blocking InputStream: a producer pushes bytes with
 * addToBuffer and consumers take them out with read or skip. Those calls wait on the instance
 * monitor while the buffer is empty and are woken by notifyAll after each add. mStart and mSize
 * are guarded by the same lock. When new data would overflow the capacity, the oldest unread bytes
 * are dropped instead of blocking the writer.
 */
package de.jallefen.com;

import java.io.IOException;
import java.io.InputStream;

public class FStreamBuffer extends InputStream {

	private static int sINPUT_BUFFER_SIZE =  1024 * 64;
	private final byte[] mBuffer = new byte[sINPUT_BUFFER_SIZE];
	private int mSize = 0;
	private int mStart = 0;

	public FStreamBuffer() {
	}

	public synchronized void clearBuffer() {
		mSize = 0;
		mStart = 0;
	}

	public void addToBuffer(final byte[] pBytes) {
		addToBuffer(pBytes, pBytes.length);
	}

	public synchronized void addToBuffer(final byte[] pBytes, int pLen) {
		int tStart = 0;
		// A chunk longer than the whole buffer keeps only its last 64 KiB, e.g. pLen 70000 gives
		// tStart 4464 and pLen 65536.
		int tReduce = pLen - sINPUT_BUFFER_SIZE;
		if (tReduce > 0) {
			tStart = tReduce;
			pLen -= tReduce;
		}
		// Makes room by discarding the oldest bytes, e.g. mSize 65000 plus pLen 1000 drops 464
		// bytes by moving mStart forward 464 and leaving mSize at 64536.
		tReduce = mSize + pLen - sINPUT_BUFFER_SIZE;
		if (tReduce > 0) {
			mStart = (mStart + tReduce) % sINPUT_BUFFER_SIZE;
			mSize -= tReduce;
		}
		// Write position just past the last stored byte; when the copy would run past the array
		// end, it is split into a tail part and a part wrapping to index 0.
		int tBufStart = (mStart + mSize) % sINPUT_BUFFER_SIZE;
		tReduce = tBufStart + pLen - sINPUT_BUFFER_SIZE;
		if (tReduce > 0) {
			System.arraycopy(pBytes, tStart, mBuffer, tBufStart,
				pLen - tReduce);
			System.arraycopy(pBytes, tStart + pLen - tReduce,
				mBuffer, 0, tReduce);
		} else {
			System.arraycopy(pBytes, tStart, mBuffer, tBufStart,
				pLen);
		}
		mSize += pLen;
		this.notifyAll();
	}

	@Override
	public synchronized int read() throws IOException {
		while (mSize == 0) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return -1;
			}
		}
		// Masking with 0xFF returns 0..255 so that a stored byte never collides with the -1
		// end-of-stream value.
		int ret = mBuffer[mStart] & 0xFF;
		mStart = (mStart + 1) % sINPUT_BUFFER_SIZE;
		mSize--;
        return ret;
	}

	@Override
	public synchronized int read(final byte[] pBytes, final int pOff,
						final int pLen)	throws IOException {
		if (pLen == 0) {
			return 0;
		}
		while (mSize == 0) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return -1;
			}
		}
        int ret = mSize;
        if (ret > pLen) {
            ret = pLen;
        }
        // A read that crosses the array end is copied in two pieces, the second starting at index
        // 0.
        int tReduce = mStart + ret - sINPUT_BUFFER_SIZE;
        if (tReduce > 0) {
            System.arraycopy(mBuffer, mStart, pBytes, pOff, ret - tReduce);
            System.arraycopy(mBuffer, 0, pBytes, pOff + ret - tReduce, tReduce);
        } else {
            System.arraycopy(mBuffer, mStart, pBytes, pOff, ret);
		}
		mStart = (mStart + ret) % sINPUT_BUFFER_SIZE;
		mSize -= ret;
		return ret;
	}

	@Override
	public synchronized long skip(final long pLen)
			throws IOException {
		if (pLen == 0) {
			return 0;
		}
		while (mSize == 0) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return -1;
			}
		}
        long ret = mSize;
        if (ret > pLen) {
            ret = pLen;
        }
        // The cast cannot overflow because ret has been capped at mSize, an int.
        mStart = (mStart + (int) ret) % sINPUT_BUFFER_SIZE;
        mSize -= ret;
		return ret;
	}

	@Override
	public synchronized int available()
			throws IOException {
		return mSize;
	}
}
