/*
 * Carries a sample mode on a command transmission; text is mapped to the nested enum without
 * regard to case, and UNDEFINIED is both the fallback and the field's starting value.
 */
package de.jallefen.module.deviceserver.transmission.filetransfer.download;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

/**
 * Transmission for a sample file download request.
 */
public class FFileTransferSampleDownloadTransmission extends FCommandTransmission {
	public enum ESampleMode {
		SIMPLE,
		BIG,
		UNDEFINIED;
		/**
		 * Matches on the enum name ignoring case, so "big" gives BIG; null or unknown text such as
		 * "huge" returns UNDEFINIED instead of throwing as valueOf would.
		 */
		public static final ESampleMode getSampleMode(final String pValue) {
			if (null != pValue) {
				for (ESampleMode tMode : ESampleMode.values()) {
					if (tMode.name().equalsIgnoreCase(pValue)) {
						return tMode;
					}
				}
			}
			return UNDEFINIED;
		}
	}

	//== FIELDS ========================================================================================================

	private ESampleMode mSampleMode = ESampleMode.UNDEFINIED;

	//== PUBLIC METHODS ================================================================================================

	public ESampleMode getSampleMode() {
		return mSampleMode;
	}

	/**
	 * Accepts null, which replaces the UNDEFINIED default.
	 */
	public void setSampleMode(final ESampleMode pSampleMode) {
		mSampleMode = pSampleMode;
	}

}
