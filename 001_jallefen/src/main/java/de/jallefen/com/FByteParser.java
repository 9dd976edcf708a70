/*
 * Splits incoming bytes into lines. Under the object lock, consume feeds each remaining byte from
 * the down link to parse. parse offers the byte to useByte and otherwise stores it until the last
 * two stored bytes match IGlobals.CRLF. The line, terminator included, then goes to useString and
 * is dropped only if useString returns true.
 */
package de.jallefen.com;

import de.jallefen.IGlobals;
import de.jallefen.util.FBytes;

import java.io.IOException;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;

public abstract class FByteParser
implements FDataConsumer {

	private final FLink mDownLink;

	private byte[] mBuffer;
	private int mTail = 0;
	
	private final int mSize = 1024;

	private IoBuffer mByteBuffer;
	
	public FByteParser() {
		mBuffer = new byte[mSize];
		mDownLink = new FLink(this);
	}
	
	public FLink getDownLink() {
		return mDownLink;
	}
	
	public void send(String pSend) throws IOException {
		mDownLink.send(FBytes.stringToBytes(pSend));
		// Inside consume the lock is held and the buffer must keep its remaining bytes for the
		// loop, so only a call from outside consume clears the last consumed buffer.
		if (mByteBuffer != null && !Thread.holdsLock(this)) {
			mByteBuffer.clear();
		}
	}
	
	@Override
	public synchronized void consume(IoBuffer pBuffer) {
		mByteBuffer = pBuffer;
		if (mByteBuffer == null) {
			return;
		}
		while (mByteBuffer.hasRemaining()) {
			parse(mByteBuffer.get());
		}
		mByteBuffer.clear();
	}

	public abstract boolean useByte(byte pByte);

	public abstract boolean useString(String pString);
	
	protected void parse(byte pByte) {
		
		if (useByte(pByte)) {
			return;
		}
		
		/* store the byte; the buffer is reset to its start when */
		/* "useString" was successful */
		if (mTail <= mSize - 1) {
			// Once 1024 bytes are stored, both the partial line and the current byte are
			// discarded, and storage restarts at the beginning.
			mBuffer[mTail++] = pByte;
		} else {
			/* discard message */
			mTail = 0;
		}

		if (mTail < 2) {
			return;
		}
		
		if (mBuffer[mTail - 2] == IGlobals.CRLF[0] &&
			mBuffer[mTail - 1] == IGlobals.CRLF[1]) {
			
			if (useString(FBytes.bytesToString(Arrays.copyOf(mBuffer, mTail)))) {
				/* create new buffer for the next line */
				mTail = 0;
				mBuffer = new byte[mSize];

			}

		}
	}
	
}
