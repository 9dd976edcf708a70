package de.jallefen.module.deviceserver.security.command;

import de.jallefen.module.deviceserver.security.KeystoreProvider;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Encodes the payload of a secured command (e.g. service mode on/off): production id, command byte and data,
 * AES encrypted with the key store key <code>deviceserver.secure.command</code>, in Base64.
 */
@Component
public class SecureCommandEncoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecureCommandEncoder.class);

    private final KeystoreProvider keystoreProvider;

    /**
     * @param pKeystoreProvider source of the command key
     */
    public SecureCommandEncoder(KeystoreProvider pKeystoreProvider) {
        keystoreProvider = pKeystoreProvider;
    }

    /**
     * @param pProductionId production id of the target device
     * @param pCommand command byte
     * @param pData command data, may be <code>null</code>
     * @return the encoded command, <code>null</code> without production id or key
     */
    public String encodeCommand(String pProductionId, byte pCommand, byte[] pData) {
        final byte[] tKey = keystoreProvider.getKey("deviceserver.secure.command");
        if (pProductionId == null || tKey == null) {
            LOGGER.warn("Secure command can't be encoded: production id or key missing");
            return null;
        }
        try {
            final ByteArrayOutputStream tPlain = new ByteArrayOutputStream();
            tPlain.write(pProductionId.getBytes(StandardCharsets.US_ASCII));
            tPlain.write(0);
            tPlain.write(pCommand);
            if (pData != null) {
                tPlain.write(pData);
            }
            final Cipher tCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            tCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tKey, "AES"));
            return Base64.getEncoder().encodeToString(tCipher.doFinal(tPlain.toByteArray()));
        } catch (Exception e) {
            LOGGER.error("Secure command can't be encoded", e);
            return null;
        }
    }
}
