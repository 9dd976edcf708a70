package de.jallefen.persistence;

/**
 * The rows returned by a select. Release it with {@link #close()}.
 */
public interface IResult {

    /**
     * Get the name of the result (unique per connection)
     *
     * @return The name
     */
    String getName();

    /**
     * Move to the next row
     *
     * @return TRUE if there is a row, else FALSE
     * @throws FPersistenceException
     *             The persistence exception
     */
    boolean next() throws FPersistenceException;

    /**
     * Move to the first row
     *
     * @return TRUE if there is a row, else FALSE
     * @throws FPersistenceException
     *             The persistence exception
     */
    boolean first() throws FPersistenceException;

    /**
     * Get a column of the current row as string
     *
     * @param pColumn
     *            The column (label)
     * @return The value or <code>null</code>
     * @throws FPersistenceException
     *             The persistence exception
     */
    String getString(String pColumn) throws FPersistenceException;

    /**
     * Get a column of the current row as long (<code>null</code> gives 0)
     *
     * @param pColumn
     *            The column (label)
     * @return The value
     * @throws FPersistenceException
     *             The persistence exception
     */
    long getLong(String pColumn) throws FPersistenceException;

    /**
     * Get a column of the current row converted to the given type
     *
     * @param <T>
     *            The type
     * @param pType
     *            The type (primitive types give their default for <code>null</code>)
     * @param pColumn
     *            The column (label)
     * @return The value
     * @throws FPersistenceException
     *             The persistence exception
     */
    <T> T getValue(Class<T> pType, String pColumn) throws FPersistenceException;

    /**
     * Close the result
     *
     * @throws FPersistenceException
     *             The persistence exception
     */
    void close() throws FPersistenceException;
}
