package de.jallefen.module.deviceserver.server.encryption.provider.aes;

import de.jallefen.module.deviceserver.server.encryption.FEncryptionException;
import de.jallefen.module.deviceserver.server.encryption.key.ISessionKey;
import de.jallefen.module.deviceserver.server.encryption.provider.FAbstractEncryptionProvider;

import java.security.Key;

import javax.crypto.Cipher;

/**
 * AES with ECB chaining and no padding (the padding to whole blocks is done by {@link FAbstractEncryptionProvider}).
 * The ciphers live as long as the provider, so a session's data is one stream.
 */
public class FAesEcbNopaddingEncryptionProvider extends FAbstractEncryptionProvider {
	private final Cipher mEncryptionCipher;
	private final Cipher mDecryptionCipher;

	/**
	 * @param pDecryptionKey key of the data the device sends
	 * @param pEncryptionKey key of the data sent to the device
	 * @throws FEncryptionException if a cipher can't be set up with the keys
	 */
	public FAesEcbNopaddingEncryptionProvider(ISessionKey pDecryptionKey, ISessionKey pEncryptionKey) throws FEncryptionException {
		super(pDecryptionKey, pEncryptionKey);
		mEncryptionCipher = createCipher(Cipher.ENCRYPT_MODE, pEncryptionKey.getKey());
		mDecryptionCipher = createCipher(Cipher.DECRYPT_MODE, pDecryptionKey.getKey());
	}

	/**
	 * @param pMode {@link Cipher#ENCRYPT_MODE} or {@link Cipher#DECRYPT_MODE}
	 * @param pKey the AES key
	 * @return the initialised cipher
	 * @throws FEncryptionException if it can't be set up
	 */
	protected Cipher createCipher(int pMode, Key pKey) throws FEncryptionException {
		try {
			Cipher tCipher = Cipher.getInstance("AES/ECB/NoPadding");
			tCipher.init(pMode, pKey);
			return tCipher;
		} catch (Exception tException) {
			throw new FEncryptionException("Failed to initialize AES cipher.", tException);
		}
	}

	@Override
	protected Cipher getEncryptionCipher() {
		return mEncryptionCipher;
	}

	@Override
	protected Cipher getDecryptionCipher() {
		return mDecryptionCipher;
	}

	@Override
	protected byte[] doDecrypt(byte[] pEncryptedData) {
		return mDecryptionCipher.update(pEncryptedData);
	}

	@Override
	protected byte[] doEncrypt(byte[] pClearTextData) {
		return mEncryptionCipher.update(pClearTextData);
	}
}
