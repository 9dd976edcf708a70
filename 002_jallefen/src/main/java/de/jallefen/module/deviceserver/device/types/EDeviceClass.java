package de.jallefen.module.deviceserver.device.types;

/**
 * DeviceClass for detailed categorize different device families.
 */
public enum EDeviceClass {

    UNKNOWN,

    ALL,

    AVL,

    MAMBO,

    MAMBO2,

    STEPPII,

    PEGASUS,

    ROCK;

    /**
     * String representation of the enum.
     */
    private String mClassValue = null;

    /**
     * Method for creating new instance of {@link EDeviceClass}.<br/>
     * Construct enum class value from caption name in lower case.
     */
    private EDeviceClass() {
        // Every constant uses this constructor, so the class value is the lower-case name, e.g.
        // MAMBO2 gives "mambo2".
        mClassValue = name().toLowerCase();
    }

    /**
     * Method for creating new instance of {@link EDeviceClass} with given value.
     *
     * @param pClassValue Value to use as device class.
     */
    private EDeviceClass(String pClassValue) {
        mClassValue = pClassValue;
    }

    /**
     * Method can be called to get class value.
     *
     * @return Current class value.
     */
    public String getClassValue() {
        return mClassValue;
    }

    /**
     * Method can be called to map a given device class value to device class enum.<br/>
     * Maps to {@link EDeviceClass#UNKNOWN} if no matching device class enum is found.
     *
     * @param pValue Class name value to map to device class instance.
     * @return Device class enum item or unknown.
     *
     */
    public static final EDeviceClass getDeviceClass(String pValue) {
        if (pValue != null) {
            for (EDeviceClass tDeviceClass : values()) {
                if (pValue.toLowerCase().equals(tDeviceClass.getClassValue().toLowerCase())) {
                    // Case is ignored on both sides, so "Pegasus" gives PEGASUS and "all" gives
                    // ALL. Null or no match gives UNKNOWN.
                    return tDeviceClass;
                }
            }
        }
        return EDeviceClass.UNKNOWN;
    }

}
