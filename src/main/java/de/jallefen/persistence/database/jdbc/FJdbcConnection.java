/*
 * Runs FConnection operations over one java.sql.Connection taken from an AbstractJdbcDataSource.
 * setDataSource must be called before connect, because connect reads mDataSource;
 * FConnection.createConnection calls them in that order. select creates scroll-insensitive,
 * read-only statements and keeps each FJdbcResult in mResults until close(IResult) or closeResults
 * releases it. execute runs updates and closes its statement before returning. Transactions switch
 * autocommit off and set the inherited mInTransaction flag; commit and rollback reset both.
 * disconnect closes the open results, rolls back a pending transaction and then closes the
 * connection.
 */
package de.jallefen.persistence.database.jdbc;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.persistence.FDataSource;
import de.jallefen.persistence.FExecutionResult;
import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.IResult;
import de.jallefen.persistence.database.FDatabaseConnection;
import de.jallefen.persistence.database.IPreparedStatement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class that handles database connections based on JDBC access. A connection holds
 * a storage for {@link IResult} objects, which are released with {@link #close(IResult)}.<br>
 *
 * @see FDatabaseConnection
 */
public abstract class FJdbcConnection extends FDatabaseConnection {

    /** Logging */
    protected FLogger mQueryLogger                      = FLoggerFactory.getLogger("querylog");
    /** The JDBC resultset type */
    private static final int RESULTSET_TYPE            = ResultSet.TYPE_SCROLL_INSENSITIVE;
    /** The JDBC resultset concurrency */
    private static final int RESULTSET_CONCURRENCY     = ResultSet.CONCUR_READ_ONLY;


    /** The JDBC datasource */
    private AbstractJdbcDataSource mDataSource          = null;
    /** The JDBC connection */
    protected Connection mConnection                    = null;
    /** The holder for results based on this connection */
    private final List<IResult> mResults                = new ArrayList<IResult>();


    /* ########## abstract FConnection ########## */

    /** {@inheritDoc} */
    @Override
    protected void setDataSource(FDataSource pDataSource) throws FPersistenceException {
        // A null datasource is rejected so that connect never calls into a missing source.
        if (pDataSource == null) {
            throw new FPersistenceException("null is not allowed for a datasource");
        }
        // Only an AbstractJdbcDataSource provides connect() returning a java.sql.Connection; the
        // cast below relies on this check.
        if (!(pDataSource instanceof AbstractJdbcDataSource)) {
            throw new FPersistenceException("datasource is not compatible to JDBC connection");
        }
        mDataSource = (AbstractJdbcDataSource)pDataSource;
    }

    /** {@inheritDoc} */
    @Override
    protected void connect() throws FPersistenceException {
        // The first call opens the connection. Later calls probe it with getWarnings, which JDBC
        // lets throw SQLException on a closed connection; the field is then cleared and the
        // recursive call sees null, so it reopens exactly once.
        if (mConnection == null) {
            mConnection = mDataSource.connect();
            mLogger.debug("{}: connected", mName);
        } else {
            try {
                mConnection.getWarnings();
            } catch (SQLException tException) {
                mConnection = null;
                connect();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void disconnect() throws FPersistenceException {
        if (mConnection == null) {
            throw new FPersistenceException(this, "not connected");
        }
        // Results are closed first, then any uncommitted work is rolled back, then the connection
        // is closed. mConnection is cleared only after close() succeeds.
        closeResults();
        if (inTransaction()) {
            rollback();
        }
        try {
            mConnection.close();
            mConnection = null;
            mLogger.info("{}: disconnected", mName);
        } catch (SQLException tException) {
            throw new FPersistenceException(this, "failed to disconnect");
        }
    }

    /**
     * Falls back to isClosed if the driver does not support isValid.
     */
    @Override
    public boolean isValid() {
        if (mConnection == null) {
            return false;
        }
        // isValid(0) means no timeout in JDBC. Any Exception it throws falls back to isClosed; an
        // SQLException from isClosed is logged and the method reports false.
        try {
            try {
                return mConnection.isValid(0);
            } catch (Exception tException) {
                return !mConnection.isClosed();
            }
        } catch (SQLException tException) {
            mLogger.error(mName + ": failed to get validation state", tException);
        }
        return false;
    }


    /* ########## abstract FDatabaseConnection ########## */

    /** {@inheritDoc} */
    @Override
    public void close(IResult pResult) throws FPersistenceException {
        if (pResult == null) {
            return;
        }
        // Only results that select registered on this connection are accepted; a result from
        // another connection is refused rather than closed.
        if (mResults.contains(pResult) == false) {
            throw new FPersistenceException(this, "result [" + pResult.getName() + "] was not created with this database");
        }
        // The cast assumes every registered result is an FJdbcResult. For a PreparedStatement only
        // its ResultSet is closed and the statement stays open; for a plain Statement the whole
        // statement is closed, which in JDBC also closes its ResultSet.
        Statement tStatement = ((FJdbcResult)pResult).getStatement();
        try {
            if (tStatement instanceof PreparedStatement) {
                ResultSet tResultSet = ((FJdbcResult)pResult).getResultSet();
                tResultSet.close();
            } else {
                tStatement.close();
            }
        } catch (SQLException tException) {
            throw new FPersistenceException(this, "failed to close result [" + pResult.getName() + "]", tException);
        } finally {
            mResults.remove(pResult);
            mLogger.debug("{}: result {} closed", mName, pResult.getName());
        }
    }

    /** {@inheritDoc} */
    @Override
    public void closeResults() throws FPersistenceException {
        // The loop runs over a copy, so the list may change during iteration, for example if a
        // result's close() removes it through close(IResult). clear() then empties whatever
        // entries remain.
        synchronized (mResults) {
            IResult[] tResults = mResults.toArray(new IResult[0]);
            for (IResult tResult : tResults) {
                tResult.close();
            }
            mResults.clear();
        }
    }

    /** {@inheritDoc} */
    @Override
    public FDataSource getDataSource() {
        return mDataSource;
    }

    /**
     * Create a statement
     *
     * @return Statement
     * @throws FPersistenceException
     *             The persistence exception
     */
    protected Statement createStatement() throws FPersistenceException {
        // Every statement from here is scroll-insensitive and read-only, as set by the two
        // constants; both select and execute use it.
        try {
            Statement tStatement = mConnection.createStatement(RESULTSET_TYPE, RESULTSET_CONCURRENCY);
            return tStatement;
        } catch (SQLException tException) {
            throw new FPersistenceException(this, tException);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected IPreparedStatement createPreparedStatement(String pSQL) throws FPersistenceException {
        return createPreparedStatement(pSQL, null);
    }

    /** {@inheritDoc} */
    @Override
    protected IPreparedStatement createPreparedStatement(String pSQL, Class<?> pAutoGeneratedKeyType) throws FPersistenceException {
        // A null key type prepares a plain statement. Any other type requests
        // RETURN_GENERATED_KEYS so that FJdbcPreparedStatement can read keys of that type.
        if (mConnection == null) {
            throw new FPersistenceException(this, "not connected");
        }
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("{}: {}", mName, pSQL);
        }
        try {
            if (pAutoGeneratedKeyType != null) {
                PreparedStatement mStatement = mConnection.prepareStatement(pSQL, Statement.RETURN_GENERATED_KEYS);
                return new FJdbcPreparedStatement(this, mStatement, pAutoGeneratedKeyType);
            } else {
                PreparedStatement mStatement = mConnection.prepareStatement(pSQL);
                return new FJdbcPreparedStatement(this, mStatement);
            }
        } catch (SQLException tException) {
            throw new FPersistenceException(this, tException);
        }
    }

    /** {@inheritDoc} */
    @Override
    public IResult select(String pSQL) throws FPersistenceException {
        if (mConnection == null) {
            throw new FPersistenceException(this, "not connected");
        }
        if (mQueryLogger.isDebugEnabled()) {
            mQueryLogger.debug("{}: {}", mName, pSQL);
        }
        // The start time is used only for the runtime line in the querylog debug output.
        long tTime = System.currentTimeMillis();
        Statement tStatement = createStatement();
        try {
            ResultSet tResultSet = tStatement.executeQuery(pSQL);
            if (mQueryLogger.isDebugEnabled()) {
                mQueryLogger.debug("{}: query runtime: {}ms", mName, System.currentTimeMillis() - tTime);
            }
            // createResultIdentity produces names such as "<name>.R1", "<name>.R2". The result is
            // registered so that close(IResult) and closeResults can find it later; its statement
            // stays open until then.
            FJdbcResult tResult = new FJdbcResult(tResultSet, createResultIdentity(), this);
            mResults.add(tResult);
            mLogger.debug("{}: result {} created", mName, tResult.getName());
            return tResult;
        } catch (SQLException tException) {
            throw new FPersistenceException(this, "failed to execute statement [ " + pSQL + " ]", tException);
        }
    }

    /** {@inheritDoc} */
    @Override
    public FExecutionResult execute(String pSQL) throws FPersistenceException {
        // Passing null means no generated keys are requested.
        return execute(pSQL, null);
    }

    /** {@inheritDoc} */
    @Override
    public FExecutionResult execute(String pSQL, Class<?> pAutoGeneratedKeyType) throws FPersistenceException {
        if (mConnection == null) {
            throw new FPersistenceException(this, "not connected");
        }
        try {
            if (mQueryLogger.isDebugEnabled()) {
                mQueryLogger.debug("{}: {}", mName, pSQL);
            }
            long tTime = System.currentTimeMillis();
            FExecutionResult tExecutionResult = new FExecutionResult();
            Statement tStatement = createStatement();
            // With a key type, the driver is asked to return generated keys, and they are handed
            // to the execution result together with the row count. For example, inserting one row
            // gives an affected count of 1 plus its key.
            if (pAutoGeneratedKeyType != null) {
                tExecutionResult.setAffectedRows(tStatement.executeUpdate(pSQL, Statement.RETURN_GENERATED_KEYS));
                tExecutionResult.setGeneratedAutoKeys(pAutoGeneratedKeyType, tStatement.getGeneratedKeys());
            } else {
                tExecutionResult.setAffectedRows(tStatement.executeUpdate(pSQL));
            }
            if (mQueryLogger.isDebugEnabled()) {
                mQueryLogger.debug("{}: query runtime: {}ms", mName, System.currentTimeMillis() - tTime);
            }
            // Unlike select, nothing is registered in mResults, so the statement is closed here
            // after a successful update.
            tStatement.close();
            return tExecutionResult;
        } catch (SQLException tException) {
            throw new FPersistenceException(this, "failed to execute statement: " + pSQL, tException);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void beginTransaction() throws FPersistenceException {
        if (mConnection == null) {
            throw new FPersistenceException(this, "not connected");
        }
        // Nested transactions are refused; a second beginTransaction before commit or rollback
        // throws an exception.
        if (inTransaction()) {
            throw new FPersistenceException(this, "already in transaction");
        }
        try {
            // Autocommit is switched off first, and the flag is set only after that call succeeds.
            // Any Exception, not just SQLException, is wrapped.
            mConnection.setAutoCommit(false);
            mInTransaction = true;
            mLogger.debug("{}: transaction started", mName);
        } catch (Exception tException) {
            throw new FPersistenceException(this, "failed to start transaction", tException);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void commit() throws FPersistenceException {
        if (mConnection == null) {
            throw new FPersistenceException(this, "not connected");
        }
        // A commit outside a transaction does nothing. Otherwise the flag is cleared before
        // autocommit is restored, so if setAutoCommit(true) fails the connection no longer counts
        // as being in a transaction.
        if (inTransaction()) {
            try {
                mConnection.commit();
                mInTransaction = false;
                mConnection.setAutoCommit(true);
                mLogger.debug("{}: commited", mName);
            } catch (SQLException tException) {
                throw new FPersistenceException(this, "commit failed", tException);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void rollback() throws FPersistenceException {
        if (mConnection == null) {
            throw new FPersistenceException(this, "not connected");
        }
        // Mirrors commit: a rollback outside a transaction does nothing, and the flag is cleared
        // before autocommit is turned back on.
        if (inTransaction()) {
            try {
                mConnection.rollback();
                mInTransaction = false;
                mConnection.setAutoCommit(true);
                mLogger.debug("{}: rollbacked", mName);
            } catch (SQLException tException) {
                throw new FPersistenceException(this, "rollback failed", tException);
            }
        }
    }
}
