/*
 * Maps a configured encryption value to a cipher mode.
 */
package de.jallefen.module.deviceserver.server.encryption;

public enum EEncryptionMode {
	NONE,
	AES_ECB_NOPADDING,
	AES_CBC_NOPADDING;
	
	public static final EEncryptionMode create(String mEncryptionValue) {
		if (mEncryptionValue == null || mEncryptionValue.isEmpty())
			return NONE;
		
		try {
			// The value is parsed as a decimal number: "1" gives ECB and "2" gives CBC, while any
			// other number, any non-number, null or empty text gives NONE.
			int tEncryptionMode = Integer.parseInt(mEncryptionValue);
			switch (tEncryptionMode) {
				case 0x01:
					return AES_ECB_NOPADDING;
				case 0x02:
					return AES_CBC_NOPADDING;
				default:
					return NONE;
			}
		} catch (NumberFormatException e) {
			return NONE;
		} 		
	}
}
