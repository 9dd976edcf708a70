package de.jallefen.module.deviceserver.device.types;

/**
 * Module types are used by device firmware to communicate different protocol streams.
 */
public enum EModuleType {

    UNKNOWN("unknown"),

    BLUETOOTH("bluetooth"),

    DEVICE("device"),

    GPS("gps"),

    GSM("gsm"),

    ZIGBEE("zigbee");

    /**
     * String representation of the enum.
     */
    private String mCaption = "";

    /**
     * Method for creating new instance of {@link EModuleType} with given caption.
     *
     * @param pCaption Caption to use as module type value.
     */
    private EModuleType(String pCaption) {
        mCaption = pCaption;
    }

    /**
     * Method can be called to get type caption.
     *
     * @return Current type caption.
     */
    public String getCaption() {
        return mCaption;
    }

    /**
     * Method can be called to get type by name.
     *
     * @param pValue Module name to get type for.
     *
     * @return Module type if found, otherwise unknown.
     */
    public static EModuleType getModuleType(String pValue) {
        if (pValue != null) {
            for (EModuleType tType : values()) {
                if (tType.getCaption().toLowerCase().equals(pValue.toLowerCase())) {
                    // Exact match ignoring case, so "GPS" gives GPS. Null or no match returns
                    // UNKNOWN, the same as the input "unknown".
                    return tType;
                }
            }
        }
        return UNKNOWN;
    }

}
