package de.jallefen.module.deviceserver.server.encryption.provider.aes;

import de.jallefen.module.deviceserver.server.encryption.FEncryptionException;
import de.jallefen.module.deviceserver.server.encryption.key.ISessionKey;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * AES with CBC chaining (initial vector of zeros) and no padding; the chain runs over the whole session.
 */
public class FAesCbcNopaddingEncryptionProvider extends FAesEcbNopaddingEncryptionProvider {

	/**
	 * @param pDecryptionKey key of the data the device sends
	 * @param pEncryptionKey key of the data sent to the device
	 * @throws FEncryptionException if a cipher can't be set up with the keys
	 */
	public FAesCbcNopaddingEncryptionProvider(ISessionKey pDecryptionKey, ISessionKey pEncryptionKey) throws FEncryptionException {
		super(pDecryptionKey, pEncryptionKey);
	}

	@Override
	protected Cipher createCipher(int pMode, Key pKey) throws FEncryptionException {
		try {
			Cipher tCipher = Cipher.getInstance("AES/CBC/NoPadding");
			tCipher.init(pMode, pKey, new IvParameterSpec(new byte[tCipher.getBlockSize()]));
			return tCipher;
		} catch (Exception tException) {
			throw new FEncryptionException("Failed to initialize AES cipher.", tException);
		}
	}
}
