package de.jallefen.persistence;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the named data sources and a pool of connections per data source. DAOs get a connection
 * with {@link #getConnection(String, Object)} and give it back with {@link #releaseConnection(FConnection)}.
 */
public final class FPersistenceManager {

    /** The instance */
    private static final FPersistenceManager sInstance = new FPersistenceManager();

    /** Logging */
    private final FLogger mLogger = FLoggerFactory.getLogger(getClass());

    /** The data sources by name */
    private final Map<String, FDataSource> mDataSources = new HashMap<>();
    /** The idle connections by data source name */
    private final Map<String, Deque<FConnection>> mIdleConnections = new HashMap<>();
    /** The connections in use and their owners */
    private final Map<FConnection, Object> mUsedConnections = new IdentityHashMap<>();

    private FPersistenceManager() {
    }

    /**
     * Get the instance (Spring: <code>factory-method="getInstance"</code>)
     *
     * @return The instance
     */
    public static FPersistenceManager getInstance() {
        return sInstance;
    }

    /**
     * Register data sources (replaces those of the same name)
     *
     * @param pDataSources
     *            The data sources
     * @throws FPersistenceException
     *             if a data source is incomplete
     */
    public void setDataSources(List<FDataSource> pDataSources) throws FPersistenceException {
        for (FDataSource tDataSource : pDataSources) {
            addDataSource(tDataSource);
        }
    }

    /**
     * Register a data source (replaces one of the same name)
     *
     * @param pDataSource
     *            The data source
     * @throws FPersistenceException
     *             if the data source is incomplete
     */
    public void addDataSource(FDataSource pDataSource) throws FPersistenceException {
        pDataSource.check();
        FDataSource tOld;
        synchronized (this) {
            tOld = mDataSources.put(pDataSource.getName(), pDataSource);
        }
        if (tOld != null && tOld != pDataSource) {
            closeIdle(tOld.getName());
        }
        mLogger.info("datasource {} registered ({})", pDataSource.getName(), pDataSource.getConnectionType());
    }

    /**
     * Get a registered data source
     *
     * @param pName
     *            The name
     * @return The data source or <code>null</code>
     */
    public synchronized FDataSource getDataSource(String pName) {
        return mDataSources.get(pName);
    }

    /**
     * Get a connection of a data source (an idle one of the pool or a new one)
     *
     * @param pDataSource
     *            The data source name
     * @param pOwner
     *            The object that uses the connection (for logging)
     * @return The connection
     * @throws FPersistenceException
     *             if the data source is unknown or the connection fails
     */
    public FConnection getConnection(String pDataSource, Object pOwner) throws FPersistenceException {
        FDataSource tDataSource;
        synchronized (this) {
            tDataSource = mDataSources.get(pDataSource);
            if (tDataSource == null) {
                throw new FPersistenceException("unknown datasource [" + pDataSource + "]");
            }
            Deque<FConnection> tIdle = mIdleConnections.get(pDataSource);
            while (tIdle != null && !tIdle.isEmpty()) {
                FConnection tConnection = tIdle.pop();
                if (tConnection.isValid()) {
                    mUsedConnections.put(tConnection, pOwner);
                    return tConnection;
                }
                disconnect(tConnection);
            }
        }
        FConnection tConnection = FConnection.createConnection(tDataSource);
        synchronized (this) {
            mUsedConnections.put(tConnection, pOwner);
        }
        mLogger.debug("{}: created for {}", tConnection.getName(), pOwner);
        return tConnection;
    }

    /**
     * Give a connection back to the pool. An open transaction is rolled back, open results are closed.
     *
     * @param pConnection
     *            The connection
     */
    public void releaseConnection(FConnection pConnection) {
        if (pConnection == null) {
            return;
        }
        try {
            if (pConnection.inTransaction()) {
                mLogger.warn("{}: released within a transaction, rollback", pConnection.getName());
                pConnection.rollback();
            }
            pConnection.closeResults();
        } catch (FPersistenceException tException) {
            mLogger.error("failed to clean up connection " + pConnection.getName(), tException);
            synchronized (this) {
                mUsedConnections.remove(pConnection);
            }
            disconnect(pConnection);
            return;
        }
        synchronized (this) {
            mUsedConnections.remove(pConnection);
            String tName = pConnection.getDataSource() == null ? null : pConnection.getDataSource().getName();
            if (tName != null && mDataSources.get(tName) == pConnection.getDataSource()) {
                mIdleConnections.computeIfAbsent(tName, k -> new ArrayDeque<>()).push(pConnection);
                return;
            }
        }
        disconnect(pConnection);
    }

    /**
     * Close all idle connections and shut the data sources down (Spring: <code>destroy-method</code>)
     */
    public void shutdown() {
        List<FDataSource> tDataSources;
        synchronized (this) {
            tDataSources = List.copyOf(mDataSources.values());
            mDataSources.clear();
        }
        for (FDataSource tDataSource : tDataSources) {
            closeIdle(tDataSource.getName());
            try {
                tDataSource.shutdown();
            } catch (FPersistenceException tException) {
                mLogger.error("failed to shut down datasource " + tDataSource.getName(), tException);
            }
        }
    }

    private void closeIdle(String pName) {
        Deque<FConnection> tIdle;
        synchronized (this) {
            tIdle = mIdleConnections.remove(pName);
        }
        if (tIdle != null) {
            for (FConnection tConnection : tIdle) {
                disconnect(tConnection);
            }
        }
    }

    private void disconnect(FConnection pConnection) {
        try {
            if (pConnection.isValid()) {
                pConnection.disconnect();
            }
        } catch (FPersistenceException tException) {
            mLogger.error("failed to disconnect " + pConnection.getName(), tException);
        }
    }
}
