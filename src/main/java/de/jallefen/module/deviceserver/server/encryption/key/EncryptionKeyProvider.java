/*
 * Chooses the AES keys for a device separately for each direction. Each direction tries the
 * device's own Base64 key first, then a keystore entry, then a built-in default key. The
 * encryption key comes from the device's outgoing key and the decryption key from its incoming
 * key. Each source is passed through EncryptionKeyUtil, so a key shorter than 16 bytes raises
 * EncryptionException and keys of other lengths are cut down.
 */
package de.jallefen.module.deviceserver.server.encryption.key;

import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.security.KeystoreProvider;
import de.jallefen.module.deviceserver.server.encryption.EncryptionException;

import java.security.Key;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * EncryptionKeyProvider is the bean which provides the encryption and the decryption keys to an device.
 * It is possible to store a different key (Base64 encoded) directly in the device object or using a keystore.
 * If no key is provided via device or keystore, the default key of all zero bytes is used.
 */
@Component
public class EncryptionKeyProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(EncryptionKeyProvider.class);

    /**
     * At 16 bytes this key goes through createKeyFromBytes unchanged as a 128-bit AES key.
     */
    private static final byte[] DEFAULT_KEY = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

    private final KeystoreProvider keystoreProvider;

    public EncryptionKeyProvider(KeystoreProvider pKeystoreProvider) {
        keystoreProvider = pKeystoreProvider;
    }


    public EncryptionKeyPair getEncryptionKeyPair(IDevice pDevice) throws EncryptionException {
        // The encryption key is resolved first; if it fails, the exception ends the call before
        // the decryption key is looked up.
        return new EncryptionKeyPair(determineEncryptionKey(pDevice), determineDecryptionKey(pDevice));
    }

    private Key determineEncryptionKey(IDevice pDevice) throws EncryptionException {
        String tDeviceEncryptionKey = pDevice.getOutSecurityKey();
        // StringUtils.isEmpty treats both null and "" as absent, so either one falls through to
        // the keystore.
        if(!StringUtils.isEmpty(tDeviceEncryptionKey)) {
            LOGGER.debug("[{}] Using device key for encryption", pDevice.getImei());
            return EncryptionKeyUtil.createKeyFromBase64(tDeviceEncryptionKey);
        }

        // The keystore is asked for a fixed alias; a null result means no entry and leads to the
        // default key.
        byte[] tKeystoreEncryptionKey = keystoreProvider.getKey("deviceserver.device.encryption");
        if(tKeystoreEncryptionKey != null) {
            LOGGER.debug("[{}] Using keystore key for encryption", pDevice.getImei());
            return EncryptionKeyUtil.createKeyFromBytes(tKeystoreEncryptionKey);
        }

        LOGGER.debug("[{}] Using default key for encryption", pDevice.getImei());
        return EncryptionKeyUtil.createKeyFromBytes(DEFAULT_KEY);
    }

    /**
     * Follows the same order as determineEncryptionKey, but with the device's incoming key and the
     * keystore's decryption alias.
     */
    private Key determineDecryptionKey(IDevice pDevice) throws EncryptionException {
        String tDeviceDecryptionKey = pDevice.getInSecurityKey();
        if(!StringUtils.isEmpty(tDeviceDecryptionKey)) {
            LOGGER.debug("[{}] Using device key for decryption", pDevice.getImei());
            return EncryptionKeyUtil.createKeyFromBase64(tDeviceDecryptionKey);
        }

        byte[] tKeystoreDecryptionKey = keystoreProvider.getKey("deviceserver.device.decryption");
        if(tKeystoreDecryptionKey != null) {
            LOGGER.debug("[{}] Using keystore key for decryption", pDevice.getImei());
            return EncryptionKeyUtil.createKeyFromBytes(tKeystoreDecryptionKey);
        }

        LOGGER.debug("[{}] Using default key for decryption", pDevice.getImei());
        return EncryptionKeyUtil.createKeyFromBytes(DEFAULT_KEY);
    }
}
