package de.jallefen.persistence.database;

import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.query.EQueryType;
import de.jallefen.persistence.query.FQuery;
import de.jallefen.persistence.query.FSource;
import de.jallefen.persistence.query.ICondition;
import de.jallefen.persistence.query.IQuerySyntax;
import de.jallefen.util.FStringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Standard SQL text of a query. Dialects override the <code>create...</code> methods.
 */
public class FDatabaseQuery extends FQuery {

    /** The connection */
    protected final FDatabaseConnection mConnection;
    /** The query type */
    protected final EQueryType mQueryType;
    /** The columns (SELECT, INSERTBATCH) */
    protected final List<String> mFields = new ArrayList<>();
    /** The values as SQL text by column (INSERT, UPDATE, REPLACE) */
    protected final Map<String, String> mValues = new LinkedHashMap<>();
    /** The source */
    protected FSource mSource;
    /** The condition */
    protected ICondition mCondition;
    /** Queries joined with UNION (SELECT) */
    protected final List<FQuery> mUnionQueries = new ArrayList<>();

    /**
     * Constructor
     *
     * @param pConnection
     *            The connection
     * @param pQueryType
     *            The query type
     */
    public FDatabaseQuery(FDatabaseConnection pConnection, EQueryType pQueryType) {
        mConnection = pConnection;
        mQueryType = pQueryType;
        mCondition = pConnection.createCondition();
    }

    /** {@inheritDoc} */
    @Override
    public EQueryType getQueryType() {
        return mQueryType;
    }

    /** {@inheritDoc} */
    @Override
    public FSource newSource(String pTable) {
        mSource = new FSource(pTable);
        return mSource;
    }

    /** {@inheritDoc} */
    @Override
    public void setSource(FSource pSource) {
        mSource = pSource;
    }

    /** {@inheritDoc} */
    @Override
    public FQuery addColumn(String pColumn) {
        mFields.add(pColumn);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public void setColumns(List<String> pColumns) {
        mFields.clear();
        mFields.addAll(pColumns);
    }

    /** {@inheritDoc} */
    @Override
    public FQuery addValue(String pColumn, Object pValue) throws FPersistenceException {
        mValues.put(pColumn, mConnection.toQuery(pValue));
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public void setValues(Map<String, Object> pValues) throws FPersistenceException {
        mValues.clear();
        for (Map.Entry<String, Object> tEntry : pValues.entrySet()) {
            addValue(tEntry.getKey(), tEntry.getValue());
        }
    }

    /** {@inheritDoc} */
    @Override
    public FQuery addAssignment(String pColumn, String pExpression) {
        mValues.put(pColumn, pExpression);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public ICondition getCondition() {
        return mCondition;
    }

    /** {@inheritDoc} */
    @Override
    public void setCondition(ICondition pCondition) {
        mCondition = pCondition == null ? mConnection.createCondition() : pCondition;
    }

    /** {@inheritDoc} */
    @Override
    public ICondition newCondition() {
        return mConnection.createCondition();
    }

    /** {@inheritDoc} */
    @Override
    public IQuerySyntax getQuerySyntax() {
        return mConnection.getQuerySyntax();
    }

    /**
     * Create the SQL text
     *
     * @return The SQL text
     * @throws FPersistenceException
     *             if a part required by the query type is missing
     */
    public String toSQL() throws FPersistenceException {
        switch (mQueryType) {
        case SELECT:
            return createSelect();
        case INSERT:
            return createInsert();
        case INSERTBATCH:
            return createInsertBatch();
        case UPDATE:
            return createUpdate();
        case DELETE:
            return createDelete();
        case REPLACE:
            return createReplace();
        default:
            throw new FPersistenceException(mConnection, "query type " + mQueryType + " not supported");
        }
    }

    /**
     * The SQL text; a query missing a required part throws {@link IllegalStateException}
     */
    @Override
    public String toString() {
        try {
            return toSQL();
        } catch (FPersistenceException tException) {
            throw new IllegalStateException(tException.getMessage(), tException);
        }
    }

    /**
     * Get the source as table name
     *
     * @return The source text
     * @throws FPersistenceException
     *             if there is no source
     */
    protected String getTable() throws FPersistenceException {
        if ((mSource == null) || mSource.isEmpty()) {
            throw new FPersistenceException(mConnection, "source must not be empty");
        }
        return mSource.toString();
    }

    /**
     * SELECT columns FROM source condition [UNION ...]
     *
     * @return The SQL text
     * @throws FPersistenceException
     *             if the columns are empty
     */
    protected String createSelect() throws FPersistenceException {
        if (mFields.isEmpty()) {
            throw new FPersistenceException(mConnection, "fields must not be empty");
        }
        StringBuilder tSQLBuilder = new StringBuilder(128);
        tSQLBuilder.append("SELECT ");
        tSQLBuilder.append(FStringUtils.collectionToCommaDelimitedString(mFields));
        if ((mSource != null) && !mSource.isEmpty()) {
            tSQLBuilder.append(" FROM ");
            tSQLBuilder.append(mSource.toString());
        }
        tSQLBuilder.append(mCondition.toString());
        for (FQuery tQuery : mUnionQueries) {
            tSQLBuilder.append(" UNION ");
            tSQLBuilder.append(tQuery.toString());
        }
        return tSQLBuilder.toString();
    }

    /**
     * INSERT INTO table (columns) VALUES (values)
     *
     * @return The SQL text
     * @throws FPersistenceException
     *             if the values are empty
     */
    protected String createInsert() throws FPersistenceException {
        return createInsert("INSERT");
    }

    /**
     * &lt;verb&gt; INTO table (columns) VALUES (values)
     *
     * @param pVerb
     *            INSERT or REPLACE
     * @return The SQL text
     * @throws FPersistenceException
     *             if the values are empty
     */
    protected String createInsert(String pVerb) throws FPersistenceException {
        String tTable = getTable();
        if (mValues.isEmpty()) {
            return pVerb + " INTO " + tTable + " VALUES ()";
        }
        return pVerb + " INTO " + tTable + " (" + String.join(", ", mValues.keySet()) + ") VALUES ("
                + String.join(", ", mValues.values()) + ")";
    }

    /**
     * INSERT INTO table (columns) VALUES (?, ...)
     *
     * @return The SQL text
     * @throws FPersistenceException
     *             if the columns are empty
     */
    protected String createInsertBatch() throws FPersistenceException {
        String tTable = getTable();
        if (mFields.isEmpty()) {
            return "INSERT INTO " + tTable + " VALUES ()";
        }
        return "INSERT INTO " + tTable + " (" + String.join(", ", mFields) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(mFields.size(), "?")) + ")";
    }

    /**
     * UPDATE table SET column = value, ... condition
     *
     * @return The SQL text
     * @throws FPersistenceException
     *             if the values are empty
     */
    protected String createUpdate() throws FPersistenceException {
        String tTable = getTable();
        if (mValues.isEmpty()) {
            throw new FPersistenceException(mConnection, "values must not be empty");
        }
        StringBuilder tSQLBuilder = new StringBuilder(128);
        tSQLBuilder.append("UPDATE ").append(tTable).append(" SET ");
        boolean tFirst = true;
        for (Map.Entry<String, String> tEntry : mValues.entrySet()) {
            if (!tFirst) {
                tSQLBuilder.append(", ");
            }
            tSQLBuilder.append(tEntry.getKey()).append(" = ").append(tEntry.getValue());
            tFirst = false;
        }
        tSQLBuilder.append(mCondition.toString());
        return tSQLBuilder.toString();
    }

    /**
     * DELETE FROM table condition
     *
     * @return The SQL text
     * @throws FPersistenceException
     *             if there is no source
     */
    protected String createDelete() throws FPersistenceException {
        return "DELETE FROM " + getTable() + mCondition.toString();
    }

    /**
     * REPLACE: not in standard SQL
     *
     * @return The SQL text
     * @throws FPersistenceException
     *             always, dialects with REPLACE override it
     */
    protected String createReplace() throws FPersistenceException {
        throw new FPersistenceException(mConnection, "REPLACE not supported by this database");
    }
}
