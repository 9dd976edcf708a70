package de.jallefen.persistence.query;

import de.jallefen.persistence.FPersistenceException;

/**
 * The WHERE (plus GROUP BY, ORDER BY, LIMIT) part of a query. Predicates are joined with AND unless
 * {@link #or()} was called before; all methods return the condition to chain calls. Values are
 * converted to SQL by the connection the condition was created by.
 */
public interface ICondition {

    /**
     * column = value (<code>IS NULL</code> for <code>null</code>)
     *
     * @param pColumn The column
     * @param pValue The value
     * @return this
     * @throws FPersistenceException if the value can not be converted
     */
    ICondition equals(String pColumn, Object pValue) throws FPersistenceException;

    /**
     * column = other column
     *
     * @param pColumn The column
     * @param pOtherColumn The other column
     * @return this
     * @throws FPersistenceException The persistence exception
     */
    ICondition equalsField(String pColumn, String pOtherColumn) throws FPersistenceException;

    /**
     * column &gt;= value
     *
     * @param pColumn The column
     * @param pValue The value
     * @return this
     * @throws FPersistenceException if the value can not be converted
     */
    ICondition greaterEqual(String pColumn, Object pValue) throws FPersistenceException;

    /**
     * column &lt;= value
     *
     * @param pColumn The column
     * @param pValue The value
     * @return this
     * @throws FPersistenceException if the value can not be converted
     */
    ICondition lessEqual(String pColumn, Object pValue) throws FPersistenceException;

    /**
     * column BETWEEN from AND to
     *
     * @param pColumn The column
     * @param pFrom The lower limit
     * @param pTo The upper limit
     * @return this
     * @throws FPersistenceException if a value can not be converted
     */
    ICondition between(String pColumn, Object pFrom, Object pTo) throws FPersistenceException;

    /**
     * column IN (list)
     *
     * @param pColumn The column
     * @param pList SQL text of the list: comma separated values or a sub query
     * @return this
     * @throws FPersistenceException The persistence exception
     */
    ICondition in(String pColumn, String pList) throws FPersistenceException;

    /**
     * (column &amp; value) = value: all bits of the value are set
     *
     * @param pColumn The column
     * @param pValue The bits
     * @return this
     * @throws FPersistenceException if the value can not be converted
     */
    ICondition logicAnd(String pColumn, Object pValue) throws FPersistenceException;

    /**
     * Join the next predicate with AND (the default)
     *
     * @return this
     */
    ICondition and();

    /**
     * Join the next predicate with OR
     *
     * @return this
     */
    ICondition or();

    /**
     * Open <code>NOT (</code>, closed by {@link #notEnd()}
     *
     * @return this
     */
    ICondition not();

    /**
     * Close the group opened by {@link #not()}
     *
     * @return this
     */
    ICondition notEnd();

    /**
     * Sort ascending by a column (calls add up)
     *
     * @param pColumn The column
     * @return this
     */
    ICondition order_asc(String pColumn);

    /**
     * Sort descending by a column (calls add up)
     *
     * @param pColumn The column
     * @return this
     */
    ICondition order_desc(String pColumn);

    /**
     * Group by a column (calls add up)
     *
     * @param pColumn The column
     * @return this
     */
    ICondition groupBy(String pColumn);

    /**
     * Limit the number of rows
     *
     * @param pLimit The number, 0 = no limit
     * @return this
     * @throws FPersistenceException The persistence exception
     */
    ICondition limit(int pLimit) throws FPersistenceException;

    /**
     * Get the limit
     *
     * @return The number of rows, 0 = no limit
     */
    int getLimit();

    /**
     * Get the predicates only (no WHERE, GROUP BY, ORDER BY, LIMIT), e.g. for a JOIN ... ON
     *
     * @return The SQL expression, empty if there is none
     */
    String toExpression();
}
