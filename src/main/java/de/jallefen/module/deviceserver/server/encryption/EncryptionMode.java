/*
 * Maps a configuration string to a cipher mode: "1" selects AES in ECB mode and "2" selects AES in
 * CBC mode, both without padding.
 */
package de.jallefen.module.deviceserver.server.encryption;

import org.springframework.util.StringUtils;

public enum EncryptionMode {
    NONE, AES_ECB_NOPADDING, AES_CBC_NOPADDING;

    public static EncryptionMode create(String pEncryptionValue) {
        // Null or empty input, non-numeric text and any number other than 1 or 2 all end at NONE.
        if(StringUtils.isEmpty(pEncryptionValue)) {
            return NONE;
        }

        try {
            int tEncryptionMode = Integer.parseInt(pEncryptionValue);
            switch(tEncryptionMode) {
                case 1:
                    return AES_ECB_NOPADDING;
                case 2:
                    return AES_CBC_NOPADDING;
            }
        } catch (NumberFormatException tNfe) {
            // Do nothing → return default
        }
        return NONE;
    }

}
