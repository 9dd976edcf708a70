package de.jallefen.persistence.database.jdbc;

import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.FValueConverter;
import de.jallefen.persistence.IResult;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * {@link IResult} over a JDBC result set. Column names may be qualified (<code>table.column</code>).
 */
public class FJdbcResult implements IResult {

    /** The JDBC result set */
    private final ResultSet mResultSet;
    /** The name */
    private final String mName;
    /** The connection that created the result */
    private final FJdbcConnection mConnection;

    /**
     * Constructor
     *
     * @param pResultSet
     *            The JDBC result set
     * @param pName
     *            The name
     * @param pConnection
     *            The connection that created the result
     */
    public FJdbcResult(ResultSet pResultSet, String pName, FJdbcConnection pConnection) {
        mResultSet = pResultSet;
        mName = pName;
        mConnection = pConnection;
    }

    /**
     * Get the statement of the result set
     *
     * @return The statement
     * @throws FPersistenceException
     *             The persistence exception
     */
    public Statement getStatement() throws FPersistenceException {
        try {
            return mResultSet.getStatement();
        } catch (SQLException tException) {
            throw new FPersistenceException(mConnection, tException);
        }
    }

    /**
     * Get the JDBC result set
     *
     * @return The result set
     */
    public ResultSet getResultSet() {
        return mResultSet;
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return mName;
    }

    /** {@inheritDoc} */
    @Override
    public boolean next() throws FPersistenceException {
        try {
            return mResultSet.next();
        } catch (SQLException tException) {
            throw new FPersistenceException(mConnection, tException);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean first() throws FPersistenceException {
        try {
            return mResultSet.first();
        } catch (SQLException tException) {
            throw new FPersistenceException(mConnection, tException);
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getString(String pColumn) throws FPersistenceException {
        return getValue(String.class, pColumn);
    }

    /** {@inheritDoc} */
    @Override
    public long getLong(String pColumn) throws FPersistenceException {
        return getValue(long.class, pColumn);
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> pType, String pColumn) throws FPersistenceException {
        try {
            return (T) FValueConverter.convert(pType, mResultSet.getObject(findColumn(pColumn)));
        } catch (SQLException | RuntimeException tException) {
            throw new FPersistenceException(mConnection, "failed to read column [" + pColumn + "] as " + pType.getName(), tException);
        }
    }

    private int findColumn(String pColumn) throws SQLException {
        try {
            return mResultSet.findColumn(pColumn);
        } catch (SQLException tException) {
            int tDot = pColumn.lastIndexOf('.');
            if (tDot < 0) {
                throw tException;
            }
            return mResultSet.findColumn(pColumn.substring(tDot + 1));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws FPersistenceException {
        mConnection.close(this);
    }
}
