package de.jallefen.entity.persistence;

import de.jallefen.persistence.FConnection;
import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.IResult;
import de.jallefen.persistence.query.ICondition;

/**
 * An object stored through the persistence framework.
 */
public interface IPersistableEntity {

    /**
     * Load the object (with its relations) by its key fields
     *
     * @param pConnection
     *            The connection
     * @return TRUE if a row was found
     * @throws FPersistenceException
     *             The persistence exception
     */
    boolean load(FConnection pConnection) throws FPersistenceException;

    /**
     * Load the first row matching the condition (with its relations) into the object
     *
     * @param pConnection
     *            The connection
     * @param pCondition
     *            The condition
     * @return TRUE if a row was found
     * @throws FPersistenceException
     *             The persistence exception
     */
    boolean load(FConnection pConnection, ICondition pCondition) throws FPersistenceException;

    /**
     * Set the mapped fields from the current row of a result (relations are not loaded)
     *
     * @param pResult
     *            The result
     * @return TRUE on success
     * @throws FPersistenceException
     *             The persistence exception
     */
    boolean load(IResult pResult) throws FPersistenceException;
}
