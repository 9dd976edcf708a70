package de.jallefen.module.deviceserver.transmission;

/**
 * Contains possible sources of data.
 */
public enum ETransmissionSource {
    /** TCP socket connection */
    TCP ((short)0),
    /** Satellite */
    SAT ((short)1);
    
    /** Holds corresponding integer value */
    private short mSource = 0;
    
    /**
     * Constructor
     * 
     * @param ipSource Integer value
     */
    private ETransmissionSource (short ipSource) {
        // FTransmission compares its stored source against these values, so changing one alters
        // how existing data is classified.
        mSource = ipSource;
    }
    
    /**
     * @return Corresponding integer value
     */
    public short getSource() {
        return mSource;
    }
}
