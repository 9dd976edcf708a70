/*
 * Holds one CodecRegistry, created at class load and returned on every call.
 */
package de.jallefen.net.mina.codec.decoder.util;

public class CodecRegistryFactory {

	private static CodecRegistry sCodecs = new CodecRegistry();

	public static final CodecRegistry getInstance() {
		return sCodecs;
	}
}
