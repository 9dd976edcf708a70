package de.jallefen.module.deviceserver.server.encryption.key;

import de.jallefen.module.deviceserver.server.encryption.FEncryptionException;

import java.security.Key;

/**
 * Transform the incoming byte array into a usable key for encryption/decryption.
 * 
 * @see ISessionKey 
 */
public abstract class FAbstractSessionKey 
implements ISessionKey {

	private final Key mSessionKey;
	
	public FAbstractSessionKey(byte[] pKey) throws FEncryptionException {
		mSessionKey = createKey(pKey);
	}
	
	/**
	 * Runs from the constructor before subclass fields are set, so overrides may rely only on
	 * pKey.
	 */
	protected abstract Key createKey(byte[] pKey) throws FEncryptionException;
	
	@Override
	public Key getKey() {
		return mSessionKey;
	}
}
