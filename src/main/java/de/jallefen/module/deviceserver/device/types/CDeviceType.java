/*
 * Holds device type names as string constants, and its private constructor keeps the class from
 * being instantiated.
 */
package de.jallefen.module.deviceserver.device.types;

public final class CDeviceType {

	/**
	 * FDeviceType keeps this value when it is constructed with a null or empty string.
	 */
	public static final String UNKNOWN = "UNKNOWN";
	
	public static final String ALL = "ALL";
	
	public static final String STEPPII_55_LT = "STEPPII_55_LT";

	/*
	 * #-----------------------------------------------------------------------------------------#
	 * # METHODS
	 * #-----------------------------------------------------------------------------------------#
	 */

	/**
	 * Prevent user from building instance.
	 */
	private CDeviceType() {
	    super();
	}
}
