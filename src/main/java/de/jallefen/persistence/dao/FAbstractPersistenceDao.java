package de.jallefen.persistence.dao;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.persistence.FConnection;
import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.FPersistenceManager;

/**
 * Base for DAOs. The persistence manager and the datasource name must both be set before
 * getConnection or existsTable is used. Every connection obtained must be handed back through
 * releaseConnection.
 */
public class FAbstractPersistenceDao {

	/** Logging */
    protected FLogger mLogger = FLoggerFactory.getLogger(getClass());

    /** The persistence manager */
    private FPersistenceManager mPersistenceManager;
    /** The datasource name */
    private String mDataSource;

    /**
     * Initialize the DAO.
     */
    protected void init() {
        // This is an empty hook that subclasses can override.
        ;
    }

    /**
     * Get a new database connection
     *
     * @return The new connection
     * @throws FPersistenceException
     *             The persistence exception
     */
    protected FConnection getConnection() throws FPersistenceException {
        // This DAO is passed along with the datasource name each time a connection is requested.
        return getPersistenceManager().getConnection(getDataSource(), this);
    }
    /**
     * Release a connection
     *
     * @param pConnection
     *            The connection which should be released
     */
    protected void releaseConnection(FConnection pConnection) {
        // Null is accepted, so a finally block can release even when getConnection threw before
        // assigning the connection.
        if (pConnection != null) {
            getPersistenceManager().releaseConnection(pConnection);
        }
    }


    /**
     * Check if an table exists
     *
     * @return TRUE if the table exists, else FALSE
     */
    protected boolean existsTable(String pTableName) {
        // A null or empty name is answered with false without touching a connection.
        if (pTableName == null || pTableName.isEmpty()) {
            return false;
        }
        boolean tExists = false;
        FConnection tConnection = null;
        try {
            tConnection = getConnection();
            tExists = tConnection.existsTable(pTableName);
        } catch (FPersistenceException tException) {
            // A failure is logged and reported as false, so callers cannot tell an error from a
            // missing table.
            mLogger.error("failed to check if table exists", tException);
        } finally {
            releaseConnection(tConnection);
        }
        return tExists;
    }


    /**
     * Get the persistence manager
     *
     * @return {@link FPersistenceManager}
     */
    public final FPersistenceManager getPersistenceManager() {
        return mPersistenceManager;
    }
    /**
     * Set the persistence manager.
     *
     * @param pPersistenceManager
     *            The persistence manager
     */
    public final void setPersistenceManager(FPersistenceManager pPersistenceManager) {
        mPersistenceManager = pPersistenceManager;
    }


    /**
     * Get the datasource name
     *
     * @return The name
     */
    public final String getDataSource() {
        return mDataSource;
    }
    /**
     * Set the datasource name
     *
     * @param pDataSource
     *            The name
     */
    public final void setDataSource(String pDataSource) {
        mDataSource = pDataSource;
    }
}
