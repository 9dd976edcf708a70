/*
 * Builds the SQL tail of a query (WHERE, GROUP BY, ORDER BY, LIMIT) by appending text to separate
 * builders as fluent calls arrive. Value predicates render their values through the connection's
 * toQuery and all go through append, which joins them with AND, or with OR right after or(). not()
 * opens a parenthesis that the caller must close with notEnd(). The clauses are only assembled in
 * completeToString, so grouping, ordering and limit may be set in any order relative to
 * predicates.
 */
package de.jallefen.persistence.database;

import de.jallefen.persistence.FConnection;
import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.query.ICondition;

/**
 * SQL condition: <code> WHERE ... GROUP BY ... ORDER BY ... LIMIT n</code>.
 */
public class FDatabaseCondition implements ICondition {

    /** The connection converting values */
    protected final FConnection mConnection;
    /** The predicates */
    protected final StringBuilder mCondition = new StringBuilder();
    /** The GROUP BY columns */
    protected final StringBuilder mGroupClause = new StringBuilder();
    /** The ORDER BY columns */
    protected final StringBuilder mOrderClause = new StringBuilder();
    /** The limit, 0 = none */
    private int mLimit = 0;
    /** Join the next predicate with OR */
    private boolean mNextOr = false;

    /**
     * Constructor
     *
     * @param pConnection
     *            The connection converting values
     */
    public FDatabaseCondition(FConnection pConnection) {
        mConnection = pConnection;
    }

    /**
     * Append a predicate, joined with AND or OR
     *
     * @param pPredicate
     *            The SQL text
     * @return this
     */
    protected ICondition append(String pPredicate) {
        // No joiner is written when the condition is empty or ends with an open parenthesis from
        // not(), so "NOT (" is followed directly by its first predicate.
        int tLength = mCondition.length();
        if (tLength > 0 && mCondition.charAt(tLength - 1) != '(') {
            mCondition.append(mNextOr ? " OR " : " AND ");
        }
        mCondition.append(pPredicate);
        // The OR flag is one-shot: after or() then two predicates, only the first is joined with
        // OR, the second with AND.
        mNextOr = false;
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public ICondition equals(String pColumn, Object pValue) throws FPersistenceException {
        // A null value becomes IS NULL, since "= NULL" never matches in SQL.
        if (pValue == null) {
            return append(pColumn + " IS NULL");
        }
        return append(pColumn + " = " + mConnection.toQuery(pValue));
    }

    /** {@inheritDoc} */
    @Override
    public ICondition equalsField(String pColumn, String pOtherColumn) throws FPersistenceException {
        // The second column is inserted as raw text, not converted by the connection, so two
        // columns are compared.
        return append(pColumn + " = " + pOtherColumn);
    }

    /** {@inheritDoc} */
    @Override
    public ICondition greaterEqual(String pColumn, Object pValue) throws FPersistenceException {
        return append(pColumn + " >= " + mConnection.toQuery(pValue));
    }

    /** {@inheritDoc} */
    @Override
    public ICondition lessEqual(String pColumn, Object pValue) throws FPersistenceException {
        return append(pColumn + " <= " + mConnection.toQuery(pValue));
    }

    /** {@inheritDoc} */
    @Override
    public ICondition between(String pColumn, Object pFrom, Object pTo) throws FPersistenceException {
        return append(pColumn + " BETWEEN " + mConnection.toQuery(pFrom) + " AND " + mConnection.toQuery(pTo));
    }

    /** {@inheritDoc} */
    @Override
    public ICondition in(String pColumn, String pList) throws FPersistenceException {
        // A null or blank list yields a predicate that is always false, so the condition matches
        // no rows instead of producing an invalid "IN ()".
        if (pList == null || pList.trim().isEmpty()) {
            return append("1 = 0");
        }
        return append(pColumn + " IN (" + pList + ")");
    }

    /** {@inheritDoc} */
    @Override
    public ICondition logicAnd(String pColumn, Object pValue) throws FPersistenceException {
        // The converted value is used twice: the row matches when every bit of the value is set in
        // the column, e.g. column 7 and value 5 give 7 & 5 = 5, a match, while column 4 gives 4 &
        // 5 = 4, no match.
        String tValue = mConnection.toQuery(pValue);
        return append("(" + pColumn + " & " + tValue + ") = " + tValue);
    }

    /** {@inheritDoc} */
    @Override
    public ICondition and() {
        mNextOr = false;
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public ICondition or() {
        mNextOr = true;
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public ICondition not() {
        return append("NOT (");
    }

    /** {@inheritDoc} */
    @Override
    public ICondition notEnd() {
        // The parenthesis is appended directly rather than through append, so no AND or OR is
        // placed before it.
        mCondition.append(')');
        mNextOr = false;
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public ICondition order_asc(String pColumn) {
        return order(pColumn + " ASC");
    }

    /** {@inheritDoc} */
    @Override
    public ICondition order_desc(String pColumn) {
        return order(pColumn + " DESC");
    }

    private ICondition order(String pOrder) {
        // Sort columns are comma-separated in the order the calls were made, so the first call is
        // the primary sort key.
        if (mOrderClause.length() > 0) {
            mOrderClause.append(", ");
        }
        mOrderClause.append(pOrder);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public ICondition groupBy(String pColumn) {
        if (mGroupClause.length() > 0) {
            mGroupClause.append(", ");
        }
        mGroupClause.append(pColumn);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public ICondition limit(int pLimit) throws FPersistenceException {
        // Zero is accepted and means no limit, as completeToString only writes LIMIT for values
        // above zero.
        if (pLimit < 0) {
            throw new FPersistenceException(mConnection, "limit must not be negative");
        }
        setLimit(pLimit);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public int getLimit() {
        return mLimit;
    }

    /**
     * Set the limit
     *
     * @param pLimit
     *            The number of rows, 0 = no limit
     */
    protected void setLimit(int pLimit) {
        mLimit = pLimit;
    }

    /** {@inheritDoc} */
    @Override
    public String toExpression() {
        // Only the predicates are returned, without WHERE, grouping, ordering or limit.
        return mCondition.toString();
    }

    /**
     * Create the SQL text
     *
     * @return The text, starting with a blank (empty if the condition is empty)
     */
    protected String completeToString() {
        // The clause order is fixed here as WHERE, GROUP BY, ORDER BY, LIMIT, whatever order the
        // builder methods were called in.
        StringBuilder tSQLBuilder = new StringBuilder();
        if (mCondition.length() > 0) {
            tSQLBuilder.append(" WHERE ").append(mCondition);
        }
        if (mGroupClause.length() > 0) {
            tSQLBuilder.append(" GROUP BY ").append(mGroupClause);
        }
        if (mOrderClause.length() > 0) {
            tSQLBuilder.append(" ORDER BY ").append(mOrderClause);
        }
        if (mLimit > 0) {
            tSQLBuilder.append(" LIMIT ").append(mLimit);
        }
        return tSQLBuilder.toString();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return completeToString();
    }
}
