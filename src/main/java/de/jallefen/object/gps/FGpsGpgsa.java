package de.jallefen.object.gps;

/**
 * $GPGSA: the fix type, the satellites used for the fix and the dilutions of precision.
 */
public class FGpsGpgsa {
	/** "none", "2D" or "3D". */
	public String mFixType;
	/** The IDs of the satellites used for the fix, 12 elements, 0 for an empty slot. */
	public int[] mSatID;
	/** Position dilution of precision as sent. */
	public String mPDOP;
	/** Horizontal dilution of precision as sent. */
	public String mHDOP;
	/** Vertical dilution of precision as sent. */
	public String mVDOP;

	/** An empty sentence: no fix. */
	public FGpsGpgsa() {
		init(this);
	}

	/**
	 * @param pGPGSA the fields of the sentence, see {@link #parse(FGpsGpgsa, String)}.
	 */
	public FGpsGpgsa(String pGPGSA) {
		init(this);
		parse(this, pGPGSA);
	}

	protected static void init(FGpsGpgsa pObject) {
		pObject.mFixType = "none";
		pObject.mSatID = new int[] {0,0,0,0,0,0,0,0,0,0,0,0};
		pObject.mPDOP = "0.0";
		pObject.mHDOP = "0.0";
		pObject.mVDOP = "0.0";
	}

	/**
	 * Reads a sentence; fields without a valid value keep their defaults.
	 * @param pObject the object to fill.
	 * @param pGPGSA the fields after "$GPGSA," (without checksum), e.g. "A,3,24,29,,,,,,,,,,,1.7,0.5,1.4".
	 */
	public static void parse(FGpsGpgsa pObject, String pGPGSA) {
		FGpsGLgsa tGsa = new FGpsGLgsa(pGPGSA); // the same GSA layout, parsed by the GLONASS sentence's class
		pObject.mFixType = tGsa.mFixType;
		pObject.mSatID = tGsa.mSatID;
		pObject.mPDOP = tGsa.mPDOP;
		pObject.mHDOP = tGsa.mHDOP;
		pObject.mVDOP = tGsa.mVDOP;
	}
}
