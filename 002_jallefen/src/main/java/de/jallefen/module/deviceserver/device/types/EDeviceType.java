package de.jallefen.module.deviceserver.device.types;

import java.util.ArrayList;
import java.util.List;

/**
 * DeviceType for detailed categorize different device types.
 */
public enum EDeviceType {

    UNKNOWN(EDeviceClass.UNKNOWN),

    ALL(EDeviceClass.ALL),

    BOLERO(EDeviceClass.AVL),

    /**
     * Type values use hyphens, so "BOLERO-LT" maps to this constant but "BOLERO_LT" maps to
     * UNKNOWN.
     */
    BOLERO_LT(EDeviceClass.AVL, "BOLERO-LT"),

    BOLERO_LT_V2(EDeviceClass.AVL, "BOLERO-LT-V2"),

    FOX(EDeviceClass.AVL),

    FOX_IN(EDeviceClass.AVL, "FOX-IN"),

    FOX_LT(EDeviceClass.AVL, "FOX-LT"),

    /**
     * The only value is "MAMBO-55", so the plain string "MAMBO" maps to UNKNOWN in getDeviceType.
     */
    MAMBO(EDeviceClass.MAMBO, "MAMBO-55"),

    /**
     * Two spellings are accepted; getType returns the first one, "MAMBO2".
     */
    MAMBO2(EDeviceClass.MAMBO2, "MAMBO2", "MAMBOII"),

    STEPPII_55(EDeviceClass.STEPPII, "STEPPII-55"),

    STEPPII_55_LT(EDeviceClass.STEPPII, "STEPPII-55-LT"),

    STEPPII_56(EDeviceClass.STEPPII, "STEPPII-56"),

    STEPPII_56_LT(EDeviceClass.STEPPII, "STEPPII-56-LT"),

    /**
     * STEPPIII belongs to class AVL, not to STEPPII.
     */
    STEPPIII(EDeviceClass.AVL),

    PEGASUS(EDeviceClass.PEGASUS),

    ROCK(EDeviceClass.ROCK);

    /**
     * Super device class for categorization.
     */
    private EDeviceClass mDeviceClass = null;

    /**
     * String representation of the enum.
     */
    private String[] mTypeValues = null;

    /**
     * Method for creating new instance of {@link EDeviceType}.<br/>
     * Construct enum device type value from caption name.
     *
     * @param pDeviceClass Device class instance to use.
     */
    private EDeviceType(EDeviceClass pDeviceClass) {
        // update device class
        mDeviceClass = pDeviceClass;
        // update type values, use caption as value
        mTypeValues = new String[] { name() };
    }

    /**
     * Method for creating new instance of {@link EDeviceType} with given value.
     *
     * @param pDeviceClass Device class instance to use.
     * @param pTypeValues Type values representing this device type.
     */
    private EDeviceType(EDeviceClass pDeviceClass, String... pTypeValues) {
        // update device class
        mDeviceClass = pDeviceClass;
        // update type values
        mTypeValues = pTypeValues;
    }

    /**
     * Method can be called to get device class category of this type.
     *
     * @return Device class of device type.
     */
    public EDeviceClass getDeviceClass() {
        return mDeviceClass;
    }

    /**
     * Method can be called to get device type value.
     *
     * @return First type value of device type or null.
     */
    public String getType() {
        if (mTypeValues.length > 0) {
            // A single-argument constant picks the other constructor and uses its own name, so the
            // array is never empty for the constants here. STEPPII_55 gives "STEPPII-55".
            return mTypeValues[0];
        }
        return null;
    }

    /**
     * Method can be called to check if a given type value represents this device type.<br/>
     *
     * @param pTypeValue Device type value to compare with this device type.
     *
     * @return True if type value represents this device type.
     */
    public boolean isType(String pTypeValue) {
        for (String tTypeValue : mTypeValues) {
            // equalsIgnoreCase returns false for null, so a null argument yields false without an
            // exception.
            if (tTypeValue.equalsIgnoreCase(pTypeValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method can be called to check if current device type is compatible to given device class.
     *
     * @param pDeviceClass Device class to check compatibility for.
     *
     * @return True if given device class is compatible with current type.
     */
    public boolean isCompatible(EDeviceClass pDeviceClass) {
        // check input value
        if (pDeviceClass == null) {
            // Null is never compatible. Otherwise the type ALL is compatible with every class, and
            // any other type only with its own class. The class ALL gets no special handling, so
            // BOLERO is not compatible with EDeviceClass.ALL.
            return false;
        }
        // check if given device class is compatible with ALL class
        return (this == ALL) || pDeviceClass == mDeviceClass;
    }

    /**
     * Method can be called to get all device types of a given super device class.<br/>
     * <br/>
     * In this case it is not possible to get {@link EDeviceClass#ALL} as device class.
     *
     * @param pDeviceClass Device class to get types for.
     *
     * @return List of device types.
     */
    public static List<EDeviceType> getDeviceTypes(EDeviceClass pDeviceClass) {
        // create device type list
        List<EDeviceType> tDeviceTypes = new ArrayList<EDeviceType>();
        // iterate all enum items
        for (EDeviceType tType : EDeviceType.values()) {
            // check if device class matches current type
            if ((tType.getDeviceClass() != null) && tType.getDeviceClass().equals(pDeviceClass)) {
                // add type to list
                tDeviceTypes.add(tType);
            }
        }
        // The match is exact: passing ALL returns only the type ALL, and passing null returns an
        // empty list.
        return tDeviceTypes;
    }

    /**
     * Method can be called to map a given device type value to device type enum.<br/>
     * Maps to {@link EDeviceType#UNKNOWN} if no matching device type enum is found.
     *
     * @param pValue Type name value to map to device type instance.
     * @return Device type enum item or unknown.
     *
     */
    public static final EDeviceType getDeviceType(String pValue) {
        if (pValue != null) {
            for (EDeviceType tType : values()) {
                if (tType.isType(pValue)) {
                    // The first match in declaration order wins, ignoring case. UNKNOWN and ALL
                    // come first, so "unknown" and "all" map to them. Null or no match gives
                    // UNKNOWN.
                    return tType;
                }
            }
        }
        return EDeviceType.UNKNOWN;
    }

    /**
     * Method can be called to map a given device type value to device class enum.<br/>
     * Returns null if no matching device type enum is found.
     *
     * @param pValue Type name value to map to device class instance.
     * @return Device class enum item or null.
     *
     */
    public static final EDeviceClass getDeviceClass(String pValue) {
        if (pValue != null) {
            for (EDeviceType tType : values()) {
                if (tType.isType(pValue)) {
                    return tType.getDeviceClass();
                }
            }
        }
        // Unlike getDeviceType, null or no match gives null here, not EDeviceClass.UNKNOWN. The
        // value "UNKNOWN" still returns EDeviceClass.UNKNOWN.
        return null;
    }

}
