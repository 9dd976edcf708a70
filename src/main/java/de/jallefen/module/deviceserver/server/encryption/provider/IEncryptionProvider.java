/*
 * Contract used by the encryption filter: byte-array and IoBuffer forms of decrypt and encrypt,
 * plus access to the two session keys.
 */
package de.jallefen.module.deviceserver.server.encryption.provider;

import de.jallefen.module.deviceserver.server.encryption.FEncryptionException;
import de.jallefen.module.deviceserver.server.encryption.key.ISessionKey;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Encrypts message data (IoBuffer instances).
 * Encryption provider has to handle padding.
 * 
 */
public interface IEncryptionProvider {

	byte[] decrypt(byte[] pEncryptedData) throws FEncryptionException;
	IoBuffer decrypt(IoBuffer pEncryptedData) throws FEncryptionException;

	byte[] encrypt(byte[] pClearTextData) throws FEncryptionException;
	IoBuffer encrypt(IoBuffer pClearTextData) throws FEncryptionException;
	
	/**
	 * Keeping the keys separate lets each direction use its own key.
	 */
	ISessionKey getEncryptionKey();
	ISessionKey getDecryptionKey();
}
