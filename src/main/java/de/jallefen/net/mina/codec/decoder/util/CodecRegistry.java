package de.jallefen.net.mina.codec.decoder.util;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.net.mina.codec.decoder.IDecoder;

import org.apache.mina.core.buffer.IoBuffer;

public class CodecRegistry {

	private FLogger mLogger;

	private CodecEntry mRoot;

	public CodecRegistry() {
		mLogger = FLoggerFactory.getLogger(CodecRegistry.class);
		mRoot = new CodecEntry();
	}

	public final void register(String pKey, IDecoder pData) throws NullPointerException, IllegalArgumentException {

		if (pKey == null) {
			throw new NullPointerException("pattern key may not be null for a successful codec registration.");
		}

		if (pKey.equals("")) {
			throw new IllegalArgumentException("pattern key may not be empty for a successful codec registration.");
		}

		// Lower-cased because CodecEntry lowers each incoming byte before comparing.
		mRoot.add(pKey.toLowerCase(), pData);

		mLogger.info("register mapping: {} <--> {}", pKey, pData.getClass().getName());
	}

	/**
	 * Method returns the decoder of the longest pattern matching the buffer. Keys are
	 * not case sensitive.
	 * 
	 * @param pBuffer
	 *            the buffer to read the key from.
	 * @return decoder or null, if no matching decoder was found.
	 */
	public final synchronized IDecoder get(IoBuffer pBuffer) {

		CodecEntry tEntry = mRoot.get(pBuffer);

		return tEntry != null ? tEntry.mData : null;
	}
}
