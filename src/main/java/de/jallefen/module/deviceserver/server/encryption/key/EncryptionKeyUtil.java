/*
 * Turns raw key material into AES SecretKeySpec objects. The Base64 and string entry points both
 * convert to bytes and go through createKeyFromBytes, which applies the length rules.
 */
package de.jallefen.module.deviceserver.server.encryption.key;

import de.jallefen.module.deviceserver.server.encryption.EncryptionException;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

import org.springframework.util.Base64Utils;

/**
 * EncryptionKeyUtil is the utility class for the creation of encryption keys from several
 * input types
 *
 */
public final class EncryptionKeyUtil {


    private EncryptionKeyUtil() {
        // prevent instantiation
    }


    public static Key createKeyFromBase64(String pKey) throws EncryptionException {
        return createKeyFromBytes(Base64Utils.decodeFromString(pKey));
    }

    public static Key createKeyFromString(String pKey) throws EncryptionException {
        // getBytes uses the platform default charset, so the same text can give different key
        // bytes on different systems.
        return createKeyFromBytes(pKey.getBytes());
    }

    /**
     * Lengths of 16, 24 and 32 are used whole; other lengths are cut to the largest of these that
     * fits. For example, 20 bytes keep the first 16, 28 keep 24 and 40 keep 32.
     */
    public static Key createKeyFromBytes(byte[] pKeyBytes) throws EncryptionException {
        int keyLength = pKeyBytes.length;
        if (keyLength < 16) {
            throw new EncryptionException("AES key to short (" + keyLength + "), at least 16 bytes required.");
        }
        if ((keyLength == 16) || (keyLength == 24) || (keyLength == 32)) {
            return new SecretKeySpec(pKeyBytes, "AES");
        } else if (keyLength > 32) {
            return new SecretKeySpec(pKeyBytes, 0, 32, "AES");
        } else if (keyLength > 24) {
            return new SecretKeySpec(pKeyBytes, 0, 24, "AES");
        } else {
            return new SecretKeySpec(pKeyBytes, 0, 16, "AES");
        }
    }


}
