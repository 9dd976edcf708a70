/*
 * Device families, each matched against text by its lower-case constant name.
 */
package de.jallefen.module.deviceserver.device.types;

public enum EDeviceClass {

	UNKNOWN,
	ALL,
	AVL,
	MAMBO,
	MAMBO2,
	STEPPII,
	PEGASUS,
	ROCK,
	ROCKY;

	private String mClassValue = null;

	EDeviceClass() {
		mClassValue = name().toLowerCase();
	}

	EDeviceClass(String pClassValue) {
		mClassValue = pClassValue;
	}

	public String getClassValue() {
		return mClassValue;
	}
	/**
	 * Case-insensitive, so "Mambo2" yields MAMBO2; null or no match yields UNKNOWN.
	 */
	public static final EDeviceClass getDeviceClass(String pValue) {
		if (pValue != null) {
			for (EDeviceClass tDeviceClass : EDeviceClass.values()) {
				if (pValue.toLowerCase().equals(tDeviceClass.getClassValue().toLowerCase())) {
					return tDeviceClass;
				}
			}
		}

		return EDeviceClass.UNKNOWN;
	}
}
