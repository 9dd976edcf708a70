/*
 * Turns bytes arriving on its own down link into text for the abstract useString. Bytes are
 * decoded with the platform default charset, and an incomplete multibyte sequence at the end of a
 * chunk is held back until the next chunk arrives. Each chunk is appended to a text buffer and
 * handed to parse, which subclasses override to split it. send encodes strings with the same
 * charset.
 */
package de.jallefen.com;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import org.apache.mina.core.buffer.IoBuffer;

public abstract class FParser implements FDataConsumer {
	/**
	 * Limit in characters on text that parse leaves behind; past it, the whole buffer goes to
	 * useString at once.
	 */
	private final static int MAX_BUFFER_LENGTH = 28800;
	private final FLink mDownLink;
	private final StringBuffer mBuffer;
	private final FLogger mLooger = FLoggerFactory.getLogger(this.getClass());
	private final CharsetDecoder mDecoder = Charset.defaultCharset().newDecoder()
			.onMalformedInput(CodingErrorAction.REPLACE)
			.onUnmappableCharacter(CodingErrorAction.REPLACE);
	/**
	 * Trailing bytes not yet decodable, for example the first byte of a two-byte UTF-8 character,
	 * carried into the next decode.
	 */
	private ByteBuffer mPending = ByteBuffer.allocate(0);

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
			// An array-backed buffer is read in place without moving its position; otherwise get
			// consumes the duplicate that FLink passed in.
			if (pBuffer.hasArray()) {
				synchronized (pBuffer) {
					int tPos = pBuffer.position();
					int tLim = pBuffer.limit();
					mBuffer.append(decode(pBuffer.array(),
							pBuffer.arrayOffset() + tPos, tLim - tPos));
				}
			} else {
				synchronized (pBuffer) {
					byte [] pBytes= new byte[pBuffer.limit() - pBuffer.position()];
					pBuffer.get(pBytes);
					mBuffer.append(decode(pBytes, 0, pBytes.length));
				}
			}
		} catch (Exception tE) {
			tE.printStackTrace();
		}
		parse(mBuffer);
		// Checked after parse, so only text that parse could not use counts toward the limit.
		if (mBuffer.length() > MAX_BUFFER_LENGTH) {
			useString(mBuffer.toString());
			mBuffer.delete(0, mBuffer.length());
		}
	}

	public abstract void useString(String pString);

	private String decode(byte[] pBytes, int pOff, int pLen) {
		ByteBuffer tIn = ByteBuffer.allocate(mPending.remaining() + pLen);
		tIn.put(mPending);
		tIn.put(pBytes, pOff, pLen);
		tIn.flip();
		CharBuffer tOut = CharBuffer.allocate(
				(int) (tIn.remaining() * mDecoder.maxCharsPerByte()) + 1);
		// With endOfInput false, an incomplete trailing sequence stays in tIn instead of being
		// replaced.
		mDecoder.decode(tIn, tOut, false);
		// Keeps the undecoded remainder for the next call.
		mPending = tIn.slice();
		tOut.flip();
		return tOut.toString();
	}

	/**
	 * Default behaviour passes all buffered text to useString and empties the buffer.
	 */
	protected void parse(StringBuffer pBuffer) {
		synchronized (pBuffer) {
			useString(pBuffer.toString());
			pBuffer.delete(0, pBuffer.length());
		}
	}

}
