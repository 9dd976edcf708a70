package de.jallefen.module.deviceserver.device.types;

/**
 * Module options are mainly used by device firmware.<br/>
 * They indicate features of the device which a non-communicated.
 */
public enum EModuleOption {

    AUDIO,

    MOTION,

    UBLOX;

    /**
     * String representation of the enum.
     */
    private String mOptionValue = "";

    /**
     * Method for creating new instance of {@link EModuleOption}.<br/>
     * Construct enum class value from caption name in lower case.
     */
    private EModuleOption() {
        // Every constant uses this constructor, so the value is the lower-case name, e.g. UBLOX
        // gives "ublox".
        mOptionValue = name().toLowerCase();
    }

    /**
     * Method for creating new instance of {@link EModuleOption} with given value.
     *
     * @param pOptionValue Value to use as module option.
     */
    private EModuleOption(String pOptionValue) {
        mOptionValue = pOptionValue;
    }

    /**
     * Method can be called to get option by name.
     *
     * @param pOptionValue Option value to use as enum value.
     *
     * @return Module option if found.
     */
    public static EModuleOption getModuleOption(String pOptionValue) {
        if (pOptionValue != null) {
            for (EModuleOption tOption : values()) {
                if (pOptionValue.toLowerCase().startsWith(tOption.getOptionValue().toLowerCase())) {
                    // Prefix match ignoring case: "Motion2" gives MOTION. The first option in
                    // declaration order whose value starts the input wins. Null or no match
                    // returns null, not a default.
                    return tOption;
                }
            }
        }
        return null;
    }

    /**
     * Method can be called to get option value.
     *
     * @return Current option value.
     */
    public String getOptionValue() {
        return mOptionValue;
    }

}
