package de.jallefen.persistence;

import de.jallefen.persistence.query.ICondition;

import java.util.List;

/**
 * Stores and loads mapped objects (classes marked
 * {@link de.jallefen.mapping.persistence.annotations.APersistable}) and their relations.
 */
public interface IPersister {

    /**
     * Load the object by its key fields
     *
     * @param <T> The type
     * @param pObject The object (key fields set)
     * @return TRUE if a row was found
     * @throws FPersistenceException The persistence exception
     */
    <T> boolean load(T pObject) throws FPersistenceException;

    /**
     * Load the first row matching the condition into the object
     *
     * @param <T> The type
     * @param pObject The object
     * @param pCondition The condition
     * @return TRUE if a row was found
     * @throws FPersistenceException The persistence exception
     */
    <T> boolean load(T pObject, ICondition pCondition) throws FPersistenceException;

    /**
     * Load all objects of a class
     *
     * @param <T> The type
     * @param pClass The class
     * @return The objects
     * @throws FPersistenceException The persistence exception
     */
    <T> List<T> load(Class<T> pClass) throws FPersistenceException;

    /**
     * Load the objects matching a condition
     *
     * @param <T> The type
     * @param pClass The class
     * @param pCondition The condition or <code>null</code>
     * @return The objects
     * @throws FPersistenceException The persistence exception
     */
    <T> List<T> load(Class<T> pClass, ICondition pCondition) throws FPersistenceException;

    /**
     * Load the objects from the (remaining) rows of a result
     *
     * @param <T> The type
     * @param pClass The class
     * @param pResult The result
     * @return The objects
     * @throws FPersistenceException The persistence exception
     */
    <T> List<T> load(Class<T> pClass, IResult pResult) throws FPersistenceException;

    /**
     * Load the objects joined with the table of a relation
     *
     * @param <T> The type
     * @param pClass The class
     * @param pRelation The relation name
     * @param pCondition The condition or <code>null</code>
     * @return The objects
     * @throws FPersistenceException The persistence exception
     */
    <T> List<T> load(Class<T> pClass, String pRelation, ICondition pCondition) throws FPersistenceException;

    /**
     * Insert the object and its relations
     *
     * @param <T> The type
     * @param pObject The object
     * @return TRUE on success
     * @throws FPersistenceException The persistence exception
     */
    <T> boolean insert(T pObject) throws FPersistenceException;

    /**
     * Insert the objects of one class with a prepared statement
     *
     * @param <T> The type
     * @param pBatchList The objects
     * @return TRUE on success
     * @throws FPersistenceException The persistence exception
     */
    <T> boolean insertAsBatch(List<T> pBatchList) throws FPersistenceException;

    /**
     * Update the object and its relations (a new object that is not stored yet is inserted)
     *
     * @param <T> The type
     * @param pObject The object
     * @return TRUE on success
     * @throws FPersistenceException The persistence exception
     */
    <T> boolean update(T pObject) throws FPersistenceException;

    /**
     * Replace (insert or overwrite) the object and its relations
     *
     * @param <T> The type
     * @param pObject The object
     * @return TRUE on success
     * @throws FPersistenceException The persistence exception
     */
    <T> boolean replace(T pObject) throws FPersistenceException;

    /**
     * Delete the object and its relations
     *
     * @param <T> The type
     * @param pObject The object
     * @return TRUE if one row was deleted
     * @throws FPersistenceException The persistence exception
     */
    <T> boolean delete(T pObject) throws FPersistenceException;

    /**
     * Delete the rows matching a condition
     *
     * @param <T> The type
     * @param pClass The class
     * @param pCondition The condition
     * @return The number of deleted rows
     * @throws FPersistenceException The persistence exception
     */
    <T> int delete(Class<T> pClass, ICondition pCondition) throws FPersistenceException;
}
