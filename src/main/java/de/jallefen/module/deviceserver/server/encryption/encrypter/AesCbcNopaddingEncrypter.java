/*
 * Builds the CBC-mode encrypter for one key pair, with an encryption cipher from the encryption
 * key and a decryption cipher from the decryption key. Both ciphers are created once in the
 * constructor and handed to AbstractEncrypter. Any failure to create or initialise a cipher is
 * logged and raised as EncryptionException, so the constructor either yields two working ciphers
 * or throws.
 */
package de.jallefen.module.deviceserver.server.encryption.encrypter;

import de.jallefen.module.deviceserver.server.encryption.EncryptionException;
import de.jallefen.module.deviceserver.server.encryption.key.EncryptionKeyPair;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AES with CBC chaining and NoPadding
 *
 */
public class AesCbcNopaddingEncrypter extends AbstractEncrypter {

    private final static Logger LOGGER = LoggerFactory.getLogger(AesCbcNopaddingEncrypter.class);

    public AesCbcNopaddingEncrypter(EncryptionKeyPair pKeyPair) throws EncryptionException {
        // The static factory methods run before super, because no instance fields can be used at
        // that point.
        super(createEnryptionCipher(pKeyPair.getEncryptionKey()), createDeryptionCipher(pKeyPair.getDecryptionKey()));
    }

    private static Cipher createEnryptionCipher(Key pKey) throws EncryptionException {
        Cipher tEncryptionCipher;
        try {
            tEncryptionCipher = Cipher.getInstance("AES/CBC/NoPadding", "SunJCE");
            // The IV is a new array of one block length, and the decryption side builds its IV the
            // same way. Because the cipher is never reset, the chain runs on across every message
            // this instance encrypts.
            tEncryptionCipher.init(Cipher.ENCRYPT_MODE, pKey, new IvParameterSpec(new byte[tEncryptionCipher.getBlockSize()]));
        } catch (Exception tEx) {
            LOGGER.error("Failed to initialize AES encryption provider", tEx);
            throw new EncryptionException("Failed to initialize AES encryption cipher", tEx);
        }

        return tEncryptionCipher;
    }

    private static Cipher createDeryptionCipher(Key pKey) throws EncryptionException {
        Cipher tDecryptionCipher;
        try {
            tDecryptionCipher = Cipher.getInstance("AES/CBC/NoPadding", "SunJCE");
            tDecryptionCipher.init(Cipher.DECRYPT_MODE, pKey, new IvParameterSpec(new byte[tDecryptionCipher.getBlockSize()]));
        } catch (Exception tEx) {
            LOGGER.error("Failed to initialize AES encryption provider", tEx);
            throw new EncryptionException("Failed to initialize AES decryption cipher", tEx);
        }

        return tDecryptionCipher;
    }

}
