package de.jallefen.persistence.query;

/**
 * Dialect dependent parts of a query.
 */
public interface IQuerySyntax {

    /**
     * Column qualified by its table
     *
     * @param pTable
     *            The table
     * @param pColumn
     *            The column
     * @return <code>table.column</code>
     */
    String qualifiedName(String pTable, String pColumn);

    /**
     * All columns of a source
     *
     * @param pSource
     *            The table
     * @return <code>table.*</code>
     */
    String allFromSource(String pSource);

    /**
     * Distinct values of a column
     *
     * @param pColumn
     *            The column
     * @return <code>DISTINCT column</code>
     */
    String distinct(String pColumn);
}
