/*
 * Chooses the AES provider class for an encryption mode after checking that the mode and both
 * session keys are present. The keys are passed through unchanged, with the decryption key first.
 */
package de.jallefen.module.deviceserver.server.encryption.provider;

import de.jallefen.module.deviceserver.server.encryption.EEncryptionMode;
import de.jallefen.module.deviceserver.server.encryption.FEncryptionException;
import de.jallefen.module.deviceserver.server.encryption.key.ISessionKey;
import de.jallefen.module.deviceserver.server.encryption.provider.aes.FAesCbcNopaddingEncryptionProvider;
import de.jallefen.module.deviceserver.server.encryption.provider.aes.FAesEcbNopaddingEncryptionProvider;

public final class FEncryptionProviderFactory {
	private FEncryptionProviderFactory() {
		/* Not used */
	}
	
	public static final IEncryptionProvider createEncryptionProvider(
			EEncryptionMode pEncryptionMode, ISessionKey pDecryptionKey, 
			ISessionKey pEncryptionKey) throws FEncryptionException {
		if (pEncryptionMode == null)
			throw new FEncryptionException("Encryption mode must be not null!");
		if (pDecryptionKey == null)
			throw new FEncryptionException("Decryption key must be non null");
		if (pEncryptionKey == null)
			throw new FEncryptionException("Encryption key must be non null");
		
		// ECB and CBC each map to their own provider. NONE, which EEncryptionMode.create returns
		// for unknown values, falls to the default case and throws, so an unencrypted session
		// cannot get a provider here.
		switch (pEncryptionMode) {
			case AES_ECB_NOPADDING:		
				return new FAesEcbNopaddingEncryptionProvider(
						pDecryptionKey, pEncryptionKey);
			case AES_CBC_NOPADDING:
				return new FAesCbcNopaddingEncryptionProvider(
						pDecryptionKey, pEncryptionKey);
			default:
				throw new FEncryptionException("Encryption mode ["+pEncryptionMode+"] not supported!");				
		}
	}
}
