package de.jallefen.module.deviceserver.security;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Hands out the secret keys of the server's key store (file and password from the settings
 * <code>deviceserver.keystore.file</code> / <code>deviceserver.keystore.password</code>). Without a key store
 * every key is missing and the callers fall back to their defaults.
 */
@Component
public class KeystoreProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(KeystoreProvider.class);

    private final KeyStore keyStore;
    private final char[] password;

    /**
     * @param pFile key store file (PKCS12 or JCEKS), empty for none
     * @param pPassword password of the key store and its keys
     */
    public KeystoreProvider(@Value("${deviceserver.keystore.file:}") String pFile, @Value("${deviceserver.keystore.password:}") String pPassword) {
        password = pPassword.toCharArray();
        KeyStore tKeyStore = null;
        if (!pFile.isEmpty()) {
            try (InputStream tIn = new FileInputStream(pFile)) {
                tKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                tKeyStore.load(tIn, password);
            } catch (Exception e) {
                LOGGER.error("Can't load key store {}", pFile, e);
                tKeyStore = null;
            }
        }
        keyStore = tKeyStore;
    }

    /**
     * @param pAlias alias of the secret key
     * @return the key's bytes, <code>null</code> if there is no such key
     */
    public byte[] getKey(String pAlias) {
        if (keyStore == null) {
            return null;
        }
        try {
            final Key tKey = keyStore.getKey(pAlias, password);
            return tKey != null ? tKey.getEncoded() : null;
        } catch (Exception e) {
            LOGGER.warn("Can't read key {}", pAlias, e);
            return null;
        }
    }
}
