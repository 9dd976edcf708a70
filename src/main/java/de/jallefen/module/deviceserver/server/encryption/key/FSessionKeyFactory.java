/*
 * Builds session keys for an encryption mode from hex text, raw text or bytes. Every path ends in
 * the byte-array method, which turns both AES modes into an FAesSessionKey and rejects NONE or a
 * null mode.
 */
package de.jallefen.module.deviceserver.server.encryption.key;

import com.google.common.io.BaseEncoding;

import de.jallefen.module.deviceserver.server.encryption.EEncryptionMode;
import de.jallefen.module.deviceserver.server.encryption.FEncryptionException;

public final class FSessionKeyFactory {
	private FSessionKeyFactory() {
		// Not used.
	}

	/**
	 * Creates a session key from a hex encoded key string.
	 * 
	 * @param pEncryptionMode
	 * @param pKey
	 * @throws FEncryptionException
	 */
	public static final ISessionKey createSessionKeyFromBase64(EEncryptionMode pEncryptionMode, 
			String pKey) throws FEncryptionException {
		byte[] tKey = null;
		if (pKey != null) {
			// Decodes hexadecimal with Guava base16, which expects upper-case digits; for example,
			// "00FF" becomes two bytes. A null string reaches the byte-array method as null.
			tKey = BaseEncoding.base16().decode(pKey);
		}
		return createSessionKey(pEncryptionMode, tKey);
	}
	
	/**
	 * 
	 * @param pEncryptionMode
	 * @param pKey
	 * @throws FEncryptionException
	 */
	public static final ISessionKey createSessionKey(EEncryptionMode pEncryptionMode, 
			String pKey) throws FEncryptionException {
		// The text is converted with the platform default charset, so the key bytes are the
		// encoded characters themselves.
		return createSessionKey(pEncryptionMode, pKey.getBytes());
	}
	
	/**
	 * 
	 * @param pEncryptionMode
	 * @param pKey
	 * @throws FEncryptionException
	 */
	public static final ISessionKey createSessionKey(EEncryptionMode pEncryptionMode, 
			byte[] pKey) throws FEncryptionException {
		
		if (pEncryptionMode == null)
			throw new FEncryptionException("Encryption mode must be not null!");
		
		byte[] tKey = new byte[] {0x0, 0x0, 0x0, 0x0, 0x0,0x0,0x0,0x0,
				0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0};
		if (pKey != null && pKey.length > 0)
			tKey = pKey;
		
		// Key length rules live in FAesSessionKey, which rejects keys shorter than 16 bytes.
		switch (pEncryptionMode) {
			case AES_CBC_NOPADDING:
			case AES_ECB_NOPADDING:
				return new FAesSessionKey(tKey);
			default:
				throw new FEncryptionException("Encryption mode ["+pEncryptionMode+"] not supported!");				
		}
	}
}
