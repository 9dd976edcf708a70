/*
 * Concrete device models, each tied to one device class and to one or more accepted type strings.
 * Lookups scan constants in declaration order and match strings case-insensitively.
 */
package de.jallefen.module.deviceserver.device.types;

import java.util.ArrayList;
import java.util.List;

public enum EDeviceType {

	UNKNOWN(EDeviceClass.UNKNOWN),
	ALL(EDeviceClass.ALL),
	BOLERO(EDeviceClass.AVL),
	BOLERO_LT(EDeviceClass.AVL, "BOLERO-LT"),
	BOLERO_LT2(EDeviceClass.AVL, "BOLERO-LT2"),
	BOLERO_LT_V2(EDeviceClass.AVL, "BOLERO-LT-V2"),
	BOLERO3(EDeviceClass.AVL),
	FOX(EDeviceClass.AVL),
	FOX_EN(EDeviceClass.AVL, "FOX-EN"),
	FOX_IN(EDeviceClass.AVL, "FOX-IN"),
	FOX_LT(EDeviceClass.AVL, "FOX-LT"),
	FOX3(EDeviceClass.AVL, "FOX3", "FOX-3G"),
	FOX3_KMD(EDeviceClass.AVL, "FOX3-KMD"),
	MAMBO(EDeviceClass.MAMBO, "MAMBO-55"),
	MAMBO2(EDeviceClass.MAMBO2, "MAMBO2", "MAMBOII"),
	STEPPII_55(EDeviceClass.STEPPII, "STEPPII-55"),
	STEPPII_55_LT(EDeviceClass.STEPPII, "STEPPII-55-LT"),
	STEPPII_56(EDeviceClass.STEPPII, "STEPPII-56"),
	STEPPII_56_LT(EDeviceClass.STEPPII, "STEPPII-56-LT"),
	STEPPIII(EDeviceClass.AVL),
	PEGASUS(EDeviceClass.PEGASUS),
	ROCK(EDeviceClass.ROCK),
	ROCKY(EDeviceClass.ROCKY);

	private EDeviceClass mDeviceClass = null;
	private String[] mTypeValues = null;

	EDeviceType(EDeviceClass pDeviceClass) {
		mDeviceClass = pDeviceClass;
		// Without explicit strings the constant name is the only accepted value, so BOLERO3
		// matches "bolero3".
		mTypeValues = new String[] { name() };
	}

	EDeviceType(EDeviceClass pDeviceClass, String ... pTypeValues) {
		mDeviceClass = pDeviceClass;
		mTypeValues = pTypeValues;
	}

	public EDeviceClass getDeviceClass() {
		return mDeviceClass;
	}

	public String getType() {
		if (mTypeValues.length > 0) {
			// The first string is the canonical one: FOX3 gives "FOX3", MAMBO gives "MAMBO-55".
			return mTypeValues[0];
		}

		return null;
	}

	public boolean isType(String pTypeValue) {
		for (String tTypeValue : mTypeValues) {
			if (tTypeValue.equalsIgnoreCase(pTypeValue)) {
				return true;
			}
		}

		return false;
	}

	public boolean isCompatible(EDeviceClass pDeviceClass) {
		if (pDeviceClass == null) {
			return false;
		}

		// ALL accepts every non-null class; other types only their own.
		return this == EDeviceType.ALL || pDeviceClass == mDeviceClass;
	}

	public static List<EDeviceType> getDeviceTypes(EDeviceClass pDeviceClass) {
		List<EDeviceType> tDeviceTypes = new ArrayList<EDeviceType>();
		for (EDeviceType tType : EDeviceType.values()) {
			if (tType.getDeviceClass() != null && tType.getDeviceClass().equals(pDeviceClass)) {
				tDeviceTypes.add(tType);
			}
		}

		return tDeviceTypes;
	}

	/**
	 * Null or unmatched input gives UNKNOWN; "fox-3g" gives FOX3.
	 */
	public static final EDeviceType getDeviceType(String pValue) {
		if (pValue != null) {
			for (EDeviceType tType : EDeviceType.values()) {
				if (tType.isType(pValue)) {
					return tType;
				}
			}
		}

		return EDeviceType.UNKNOWN;
	}

	/**
	 * Unlike getDeviceType, no match returns null rather than an UNKNOWN value.
	 */
	public static final EDeviceClass getDeviceClass(String pValue) {
		if (pValue != null) {
			for (EDeviceType tType : EDeviceType.values()) {
				if (tType.isType(pValue)) {
					return tType.getDeviceClass();
				}
			}
		}

		return null;
	}
}
