/*
 * Base for parsers that take each incoming buffer whole: the down link feeds consume, which passes
 * the buffer to useBuffer under this object's lock, and send writes text back through the same
 * link.
 */
package de.jallefen.com;

import de.jallefen.util.FBytes;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

public abstract class FByteBufferParser
implements FDataConsumer {
	
	private final FLink mDownLink;
	
	public FByteBufferParser() {
		mDownLink = new FLink(this);
	}
	
	public FLink getDownLink() {
		return mDownLink;
	}
	
	public void send(String pSend) throws IOException {
		mDownLink.send(FBytes.stringToBytes(pSend));
	}
	
	@Override
	public synchronized void consume(IoBuffer pBuffer) {
		useBuffer(pBuffer);
	}

	public abstract boolean useBuffer(IoBuffer pBuffer);

}
