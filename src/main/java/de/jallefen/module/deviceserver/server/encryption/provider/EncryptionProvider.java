package de.jallefen.module.deviceserver.server.encryption.provider;

import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.server.encryption.EncryptionException;
import de.jallefen.module.deviceserver.server.encryption.EncryptionMode;
import de.jallefen.module.deviceserver.server.encryption.encrypter.AesCbcNopaddingEncrypter;
import de.jallefen.module.deviceserver.server.encryption.encrypter.AesEcbNoPaddingEncrypter;
import de.jallefen.module.deviceserver.server.encryption.encrypter.Encrypter;
import de.jallefen.module.deviceserver.server.encryption.key.EncryptionKeyPair;
import de.jallefen.module.deviceserver.server.encryption.key.EncryptionKeyProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Instances of this class provides encrypter.
 * 
 */
@Component
public class EncryptionProvider {

    private final EncryptionKeyProvider encryptionKeyProvider;

    /**
     * Constructor.
     * 
     * @param encryptionKeyProvider
     *            encryption key provider
     */
    @Autowired
    public EncryptionProvider(EncryptionKeyProvider encryptionKeyProvider) {
        this.encryptionKeyProvider = encryptionKeyProvider;
    }

    /**
     * Returns an encrypter for the given device and encryption mode.
     * 
     * @param device
     *            device
     * @param encryptionMode
     *            encryption mode
     * @return encrypter
     * @throws EncryptionException
     *             if an encrypter for the given encryption mode is not
     *             supported
     */
    public Encrypter getEncrypter(IDevice device, EncryptionMode encryptionMode) throws EncryptionException {
        // Both checks throw IllegalArgumentException before the key lookup, so a null device or
        // mode never reaches the key provider.
        Assert.notNull(device, "Device must be not null!");
        Assert.notNull(encryptionMode, "Encryption mode must be not null!");

        // The key pair is fetched before the mode is inspected, so even an unsupported mode costs
        // one key lookup.
        EncryptionKeyPair keyPair = encryptionKeyProvider.getEncryptionKeyPair(device);

        // Every call builds a new encrypter; nothing is cached per device or mode.
        switch (encryptionMode) {
        case AES_ECB_NOPADDING:
            return new AesEcbNoPaddingEncrypter(keyPair);
        case AES_CBC_NOPADDING:
            return new AesCbcNopaddingEncrypter(keyPair);
        default:
            // Any mode other than the two above ends here as a checked EncryptionException.
            throw new EncryptionException("Encryption mode [" + encryptionMode + "] not supported!");
        }
    }
}
