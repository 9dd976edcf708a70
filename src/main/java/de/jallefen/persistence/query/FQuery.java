package de.jallefen.persistence.query;

import de.jallefen.persistence.FPersistenceException;

import java.util.List;
import java.util.Map;

/**
 * A query built from parts; {@link #toString()} gives its SQL text. Create it with
 * <code>FConnection.createQuery(EQueryType)</code>.
 */
public abstract class FQuery {

    /**
     * Get the query type
     *
     * @return The type
     */
    public abstract EQueryType getQueryType();

    /**
     * Create a source for a table and use it as the source of this query
     *
     * @param pTable
     *            The table (or a sub query in brackets with alias)
     * @return The source, to add joins
     */
    public abstract FSource newSource(String pTable);

    /**
     * Set the source
     *
     * @param pSource
     *            The source
     */
    public abstract void setSource(FSource pSource);

    /**
     * Add a column (SELECT, INSERTBATCH)
     *
     * @param pColumn
     *            The column or SQL expression
     * @return this
     */
    public abstract FQuery addColumn(String pColumn);

    /**
     * Set the columns (SELECT, INSERTBATCH)
     *
     * @param pColumns
     *            The columns
     */
    public abstract void setColumns(List<String> pColumns);

    /**
     * Add a value (INSERT, UPDATE, REPLACE)
     *
     * @param pColumn
     *            The column
     * @param pValue
     *            The value, converted to SQL
     * @return this
     * @throws FPersistenceException
     *             if the value can not be converted
     */
    public abstract FQuery addValue(String pColumn, Object pValue) throws FPersistenceException;

    /**
     * Set the values (INSERT, UPDATE, REPLACE)
     *
     * @param pValues
     *            The values by column
     * @throws FPersistenceException
     *             if a value can not be converted
     */
    public abstract void setValues(Map<String, Object> pValues) throws FPersistenceException;

    /**
     * Add an assignment of an SQL expression (UPDATE)
     *
     * @param pColumn
     *            The column
     * @param pExpression
     *            The SQL text assigned
     * @return this
     */
    public abstract FQuery addAssignment(String pColumn, String pExpression);

    /**
     * Get the condition of the query
     *
     * @return The condition
     */
    public abstract ICondition getCondition();

    /**
     * Set the condition of the query
     *
     * @param pCondition
     *            The condition
     */
    public abstract void setCondition(ICondition pCondition);

    /**
     * Create a new condition (not used by this query, e.g. for joins)
     *
     * @return The condition
     */
    public abstract ICondition newCondition();

    /**
     * Get the query syntax of the dialect
     *
     * @return The syntax
     */
    public abstract IQuerySyntax getQuerySyntax();
}
