package de.jallefen.module.deviceserver.server.encryption.key;

import de.jallefen.module.deviceserver.server.encryption.FEncryptionException;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

/**
 * Providing AES key. 
 * 
 * If given key is shorter than 16 bytes, an error is thrown.
 * If a 16/24/32 bytes long key is given, key bytes are used directly.
 * Otherwise the key is cut to 32 bytes if longer than 32, to 24 bytes if
 * longer than 24, or else to 16 bytes.
 */
public class FAesSessionKey 
	extends FAbstractSessionKey 
	implements ISessionKey {

	/**
	 * At least 16 bytes required. AES 16, 24 or 32 bytes can be used.
	 * 
	 * If less than 16, error is thrown.
	 * @param pKey
	 * @throws FEncryptionException 
	 */
	public FAesSessionKey(byte[] pKey) throws FEncryptionException {	
		super(pKey);
	}
	
	@Override
	protected Key createKey(byte[] pKey) throws FEncryptionException {
		// A null pKey throws NullPointerException here. Example: 20 bytes keep the first 16, 28
		// keep the first 24 and 40 keep the first 32; the rest is ignored.
		int tKeyLength = pKey.length;
		if (tKeyLength < 16) {
			throw new FEncryptionException("AES key to short, at least 16 bytes required.");
		} else if (tKeyLength == 16 || tKeyLength == 24 || tKeyLength == 32) {
			return new SecretKeySpec(pKey, "AES");
		} else if (tKeyLength > 32) {
			return new SecretKeySpec(pKey, 0, 32, "AES");
		} else if (tKeyLength > 24) {
			return new SecretKeySpec(pKey, 0, 24, "AES");
		} else {
			return new SecretKeySpec(pKey, 0, 16, "AES");
		}
	}
}
