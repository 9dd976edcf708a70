package de.jallefen.persistence.database;

import de.jallefen.persistence.FExecutionResult;
import de.jallefen.persistence.FPersistenceException;

/**
 * A prepared statement, executed once per parameter set.
 */
public interface IPreparedStatement {

    /**
     * Set a parameter
     *
     * @param pPosition
     *            The position (1-based)
     * @param pValue
     *            The value (enumerations are set by name)
     * @throws FPersistenceException
     *             The persistence exception
     */
    void setObject(int pPosition, Object pValue) throws FPersistenceException;

    /**
     * Execute with the current parameters
     *
     * @return The execution result (with the generated key if requested)
     * @throws FPersistenceException
     *             The persistence exception
     */
    FExecutionResult executeUpdate() throws FPersistenceException;

    /**
     * Close the statement
     *
     * @throws FPersistenceException
     *             The persistence exception
     */
    void close() throws FPersistenceException;
}
