package de.jallefen.persistence;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import java.util.Properties;

/**
 * A named source of connections (registered at the {@link FPersistenceManager}).
 */
public abstract class FDataSource {

    /** Property: connection type (name of an {@link EConnectionType}, e.g. <code>mysql</code>) */
    public static final String TYPE = "type";

    /** Logging */
    protected FLogger mLogger = FLoggerFactory.getLogger(getClass());

    /** The name */
    private final String mName;
    /** The properties */
    private final Properties mProperties;
    /** The connection type */
    private final EConnectionType mConnectionType;
    /** Counter for connection identities */
    private int mCounter = 0;

    /**
     * Constructor
     *
     * @param pName
     *            The name
     * @param pProperties
     *            The properties (key {@link #TYPE} and those of the subclass)
     */
    protected FDataSource(String pName, Properties pProperties) {
        mName = pName;
        mProperties = pProperties == null ? new Properties() : pProperties;
        mConnectionType = toConnectionType(mProperties.getProperty(TYPE));
    }

    private static EConnectionType toConnectionType(String pType) {
        if (pType == null) {
            return null;
        }
        for (EConnectionType tType : EConnectionType.values()) {
            if (tType.getName().equalsIgnoreCase(pType.trim()) || tType.name().equalsIgnoreCase(pType.trim())) {
                return tType;
            }
        }
        return null;
    }

    /**
     * Get the name
     *
     * @return The name
     */
    public String getName() {
        return mName;
    }

    /**
     * Get the connection type
     *
     * @return The type or <code>null</code> if not given or unknown
     */
    public EConnectionType getConnectionType() {
        return mConnectionType;
    }

    /**
     * Get a property
     *
     * @param pKey
     *            The key
     * @return The value or <code>null</code>
     */
    protected String getProperty(String pKey) {
        return mProperties.getProperty(pKey);
    }

    /**
     * Create a unique identity for a new connection
     *
     * @return The identity
     */
    public synchronized String createIdentity() {
        mCounter++;
        return mName + ".C" + mCounter;
    }

    /**
     * Check the settings
     *
     * @throws FPersistenceException
     *             if a setting is missing
     */
    public void check() throws FPersistenceException {
        if (mName == null || mName.isEmpty()) {
            throw new FPersistenceException("datasource name is required");
        }
        if (mConnectionType == null) {
            throw new FPersistenceException("attribute [" + TYPE + "] of datasource [" + mName + "] is missing or unknown");
        }
    }

    /**
     * Shut the data source down
     *
     * @throws FPersistenceException
     *             The persistence exception
     */
    public abstract void shutdown() throws FPersistenceException;
}
