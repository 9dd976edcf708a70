/*
 * Collects incoming bytes as UTF-8 text and passes it to useString. consume appends the buffer's
 * remaining bytes to a shared StringBuffer, then parse decides how much to pass on. The base parse
 * passes and clears everything; subclasses may keep a tail, which is flushed whole once it exceeds
 * 28800 characters.
 */
package de.jallefen.com;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.mina.core.buffer.IoBuffer;

public abstract class FParser
implements FDataConsumer {
	
    private FLogger mLooger = FLoggerFactory.getLogger(getClass());
	
	private static final int MAX_BUFFER_LENGTH = 28800;

	private final FLink mDownLink;
	private final StringBuffer mBuffer = new StringBuffer();
	
	public FParser() {
		mDownLink = new FLink(this);
	}
	
	public FLink getDownLink() {
		return mDownLink;
	}
	
	public void send(String pSend) throws IOException {
		try {
			mDownLink.send(pSend.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException tE) {
			tE.printStackTrace();
		}
	}

	@Override
	public void consume(IoBuffer pBuffer) {

		try {
			// With a backing array the text is read in place and the buffer's position stays
			// unchanged; otherwise get copies the bytes and advances the position.
			if (pBuffer.hasArray()) {
				synchronized (pBuffer) {
					int tPos = pBuffer.position();
					int tLim = pBuffer.limit();
					mBuffer.append(new String(pBuffer.array(), pBuffer.arrayOffset() + tPos,
							tLim - tPos, "UTF-8"));
				}
			} else {
				synchronized (pBuffer) {
					byte[] pBytes = new byte[pBuffer.limit() - pBuffer.position()];
					pBuffer.get(pBytes);
					mBuffer.append(new String(pBytes, "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException tE) {
			tE.printStackTrace();
		}
		parse(mBuffer);
		if (mBuffer.length() > MAX_BUFFER_LENGTH) {
			useString(mBuffer.toString());
			mBuffer.delete(0, mBuffer.length());
		}
	}
	
	public abstract void useString(String pString);

	protected void parse(StringBuffer pBuffer) {
		synchronized (pBuffer) {
			useString(pBuffer.toString());
			pBuffer.delete(0, pBuffer.length());
		}
	}
	
}
