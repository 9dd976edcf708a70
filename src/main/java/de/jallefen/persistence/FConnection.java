package de.jallefen.persistence;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.persistence.query.EQueryType;
import de.jallefen.persistence.query.FQuery;
import de.jallefen.persistence.query.FSource;
import de.jallefen.persistence.query.ICondition;
import de.jallefen.persistence.query.IGisCondition;
import de.jallefen.persistence.query.IQuerySyntax;

/**
 * Base of all connections. A connection is built only through createConnection, which sets its
 * name and datasource and then connects it. Query text, results and transactions are left to
 * subclasses.
 */
public abstract class FConnection {

    /** Logging */
    protected FLogger mLogger = FLoggerFactory.getLogger(getClass());

    /** Internal counter to create unique results names */
    private int mCounter = 0;
    /** The connections name */
    protected String mName = null;


    /**
     * Create a new database connection based on the datasource type
     *
     * @param pDataSource
     *            The datasource
     * @return The connection
     * @throws FPersistenceException
     *             The persistence exception
     */
    public static FConnection createConnection(FDataSource pDataSource) throws FPersistenceException {
        // A datasource without a type cannot be mapped to a class. It fails here with the
        // datasource name instead of failing later with a NullPointerException.
        EConnectionType tConnectionType = pDataSource.getConnectionType();
        if (tConnectionType == null) {
            throw new FPersistenceException("connection type not specified in datasource [" + pDataSource.getName() + "]");
        }
        Class<? extends FConnection> tClass = tConnectionType.getConnectionClass();
        try {
            // The connection class needs an accessible no-argument constructor. Otherwise
            // newInstance fails, and the error is wrapped in an FPersistenceException.
            FConnection tConnection = tClass.newInstance();
            // The name is set first so that log lines from setDataSource and connect, and result
            // names, already carry the identity.
            tConnection.setName(pDataSource.createIdentity());
            // The datasource must be assigned before connect(), because JDBC subclasses open the
            // connection through it.
            tConnection.setDataSource(pDataSource);
            tConnection.connect();
            return tConnection;
        } catch (InstantiationException | IllegalAccessException tException) {
            throw new FPersistenceException("failed to create new database connection: ", tException);
        }
    }

    /**
     * Get the {@link IPersister}
     *
     * @return The {@link IPersister}
     */
    public abstract IPersister getPersister();


    /**
     * Get the datasource used for this connection
     *
     * @return The datasource
     */
    public abstract FDataSource getDataSource();
    /**
     * Assign a datasource to this connection
     *
     * @param pDataSource
     *            The datasource
     * @throws FPersistenceException
     *             The persistence exception
     */
    protected abstract void setDataSource(FDataSource pDataSource) throws FPersistenceException;


    /**
     * Connect to the database
     *
     * @throws FPersistenceException
     *             The persistence exception
     */
    protected abstract void connect() throws FPersistenceException;
    /**
     * Disconnect from to the database
     *
     * @throws FPersistenceException
     *             The persistence exception
     */
    public abstract void disconnect() throws FPersistenceException;
    /**
     * Get the current connection state
     *
     * @return TRUE if the connection is valid, else FALSE
     */
    public abstract boolean isValid();


    /**
     * Close the result
     *
     * @param pResult
     *            {@link IResult}
     * @throws FPersistenceException
     *             The persistence exception
     */
    public abstract void close(IResult pResult) throws FPersistenceException;
    /**
     * Close all results associated with this connection
     *
     * @throws FPersistenceException
     *             The persistence exception
     */
    public abstract void closeResults() throws FPersistenceException;


    /**
     * Create a new {@link FQuery}
     *
     * @param pQueryType
     *            The query type
     * @return {@link FQuery}
     */
    public abstract FQuery createQuery(EQueryType pQueryType);
    /**
     * Get the query type based query syntax
     *
     * @return {@link IQuerySyntax}
     */
    public abstract IQuerySyntax getQuerySyntax();


    /**
     * Create a new source for all query types
     *
     * @return {@link FSource}
     */
    public abstract FSource createSource();
    /**
     * Create a new where condition
     *
     * @return {@link ICondition}
     */
    public abstract ICondition createCondition();
    /**
     * Create a new Gis condition
     *
     * @return {@link IGisCondition}
     */
    public IGisCondition createGisCondition() {
        // By default GIS conditions are not supported. Only subclasses that override this method
        // can build them.
        throw new UnsupportedOperationException();
    }


    /**
     * Execute the query and return the result
     *
     * @param pSQL
     *            The query string
     * @return The execution result
     * @throws FPersistenceException
     *             The persistence exception
     */
    public abstract FExecutionResult execute(String pSQL) throws FPersistenceException;
    /**
     * Execute the query and return the result
     *
     * @param pSQL
     *            The query string to execute
     * @return {@link IResult}
     * @throws FPersistenceException
     *             The persistence exception
     */
    public abstract IResult select(String pSQL) throws FPersistenceException;


    /**
     * Check if the connected database contains an table with the given name
     *
     * @param pTableName
     *            The table name
     * @return TRUE if such table exists, ELSE FALSE
     * @throws FPersistenceException
     *             The persistence exception
     */
    public abstract boolean existsTable(String pTableName) throws FPersistenceException;


    /**
     * Start a transaction. Automatically set the autocommit to false.
     *
     * @throws FPersistenceException
     *             The persistence exception
     */
    public abstract void beginTransaction() throws FPersistenceException;
    /**
     * Returns true if a transaction was started, else false
     *
     * @return TRUE or FALSE
     */
    public abstract boolean inTransaction();


    /**
     * Commit an update/delete/insert If an transaction was started with
     * beginTransaction(). In this case the autocommit will set to true again.
     *
     * @throws FPersistenceException
     *             The persistence exception
     */
    public abstract void commit() throws FPersistenceException;
    /**
     * Rollback an update/delete/insert.
     *
     * @throws FPersistenceException
     *             The persistence exception
     */
    public abstract void rollback() throws FPersistenceException;


    /**
     * To query string
     *
     * @param pValue
     *            Value
     * @return String with single quotets
     * @throws FPersistenceException
     *             The persistence exception
     */
    public abstract String toQuery(Object pValue) throws FPersistenceException;
    /**
     * To query string
     *
     * @param pValue
     *            Value
     * @return String with single quotets
     * @throws FPersistenceException
     *             The persistence exception
     */
    public abstract String toQuery(long pValue) throws FPersistenceException;
    /**
     * To query string
     *
     * @param pValue
     *            Value
     * @return String with single quotets
     * @throws FPersistenceException
     *             The persistence exception
     */
    public abstract String toQuery(int pValue) throws FPersistenceException;
    /**
     * To query string
     *
     * @param pValue
     *            Value
     * @return String with single quotets
     * @throws FPersistenceException
     *             The persistence exception
     */
    public abstract String toQuery(short pValue) throws FPersistenceException;
    /**
     * To query string
     *
     * @param pValue
     *            Value
     * @return String with single quotets
     * @throws FPersistenceException
     *             The persistence exception
     */
    public abstract String toQuery(byte pValue) throws FPersistenceException;
    /**
     * To query string
     *
     * @param pValue
     *            Value
     * @return String with single quotets
     * @throws FPersistenceException
     *             The persistence exception
     */
    public abstract String toQuery(double pValue) throws FPersistenceException;
    /**
     * To query string
     *
     * @param pValue
     *            Value
     * @return String with single quotets
     * @throws FPersistenceException
     *             The persistence exception
     */
    public abstract String toQuery(float pValue) throws FPersistenceException;
    /**
     * To query string
     *
     * @param pValue
     *            Value
     * @return String with single quotets
     * @throws FPersistenceException
     *             The persistence exception
     */
    public abstract String toQuery(char pValue) throws FPersistenceException;
    /**
     * To query string
     *
     * @param pValue
     *            Value
     * @return String with single quotets
     * @throws FPersistenceException
     *             The persistence exception
     */
    public abstract String toQuery(boolean pValue) throws FPersistenceException;



    /**
     * Get the database name. The database name can be describe an internal
     * identity of the database
     *
     * @return The database name
     */
    public String getName() {
        return mName;
    }
    /**
     * Set the database name
     *
     * @param pName
     *            The database name
     */
    private void setName(String pName) {
        // This is private, so only createConnection can set the name, once per connection.
        mName = pName;
    }


    /**
     * Create a unique result identity
     * @return The identity
     */
    public String createResultIdentity() {
        // The counter wraps back to 1 instead of overflowing to a negative number. Names repeat
        // only after Integer.MAX_VALUE results.
        if (mCounter == Integer.MAX_VALUE) {
            mCounter = 0;
        }
        mCounter++;
        // The name gets a running suffix, e.g. name "N" gives "N.R1", "N.R2", and so on.
        return mName + ".R" + mCounter;
    }
}
