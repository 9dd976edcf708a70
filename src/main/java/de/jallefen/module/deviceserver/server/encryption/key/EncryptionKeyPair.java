/*
 * Holds two keys: one for encrypting outgoing data and one for decrypting incoming data. The two
 * keys can differ.
 */
package de.jallefen.module.deviceserver.server.encryption.key;

import java.security.Key;

public final class EncryptionKeyPair {

    private final Key encryptionKey;
    private final Key decryptionKey;

    public EncryptionKeyPair(Key pEncryptionKey, Key pDecryptionKey) {
        encryptionKey = pEncryptionKey;
        decryptionKey = pDecryptionKey;
    }

    public Key getEncryptionKey() {
        return encryptionKey;
    }

    public Key getDecryptionKey() {
        return decryptionKey;
    }
}
