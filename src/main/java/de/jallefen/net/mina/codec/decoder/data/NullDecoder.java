package de.jallefen.net.mina.codec.decoder.data;

import de.jallefen.FException;

import org.apache.mina.core.session.IoSession;

/**
 * The NullDecoder ignores any data; its key is null.
 */
public class NullDecoder implements IDataDecoder {

	@Override
	public final String getKey() {
		// This decoder has no key at all.
		return null;
	}

	@Override
	public void decode(IoSession aSession, byte[] pData) throws FException {
		/* do nothing */
	}
}
