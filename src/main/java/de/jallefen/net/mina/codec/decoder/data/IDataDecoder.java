/*
 * Contract for decoders that take one raw byte payload per call on a MINA session and name
 * themselves by a string key.
 */
package de.jallefen.net.mina.codec.decoder.data;

import de.jallefen.FException;
import de.jallefen.net.mina.codec.decoder.IDecoder;

import org.apache.mina.core.session.IoSession;

public interface IDataDecoder extends IDecoder {

	public abstract void decode(IoSession aSession, byte[] pIn) throws FException;

	public abstract String getKey();
}
