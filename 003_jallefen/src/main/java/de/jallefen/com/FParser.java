package de.jallefen.com;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;

public abstract class FParser implements FDataConsumer {
	private final static int MAX_BUFFER_LENGTH = 28800;
	private final FLink mDownLink;
	private final StringBuffer mBuffer;
	private final FLogger mLooger = FLoggerFactory.getLogger(this.getClass());

	public FParser() {
		mBuffer = new StringBuffer();
		mDownLink = new FLink(this);
	}

	public FLink getDownLink() {
		return mDownLink;
	}

	public void send(String pSend) throws IOException {
		try {
			mDownLink.send(pSend.getBytes(Charset.defaultCharset()));
		} catch (UnsupportedEncodingException tE) {
			tE.printStackTrace();
		}
	}

	/**
	 * Appends the readable bytes of the buffer to the internal text buffer and
	 * parses it. If too much unparsed text accumulates, it is passed on as is.
	 */
	@Override
	public void consume(IoBuffer pBuffer) {
		try {
			if (pBuffer.hasArray()) {
				synchronized (pBuffer) {
					int tPos = pBuffer.position();
					int tLim = pBuffer.limit();
					mBuffer.append(new String(pBuffer.array(),
							pBuffer.arrayOffset() + tPos, tLim - tPos,
							Charset.defaultCharset()));
				}
			} else {
				synchronized (pBuffer) {
					byte [] pBytes= new byte[pBuffer.limit() - pBuffer.position()];
					pBuffer.get(pBytes);
					mBuffer.append(new String(pBytes, Charset.defaultCharset()));
				}
			}
		} catch (Exception tE) {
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
