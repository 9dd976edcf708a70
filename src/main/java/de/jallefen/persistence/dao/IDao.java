package de.jallefen.persistence.dao;

import java.util.List;

/**
 * Data access object of an entity type.
 *
 * @param <T>
 *            The entity type
 * @param <K>
 *            The key type
 */
public interface IDao<T, K> {

    /**
     * Store the entity (insert if new, else update; relations included)
     *
     * @param pEntity
     *            The entity
     * @return TRUE on success
     */
    boolean save(T pEntity);

    /**
     * Find an entity by its key
     *
     * @param pKey
     *            The key
     * @return The entity or <code>null</code>
     */
    T findByKey(K pKey);

    /**
     * Find all entities
     *
     * @return The entities (empty on error)
     */
    List<T> findAll();

    /**
     * Delete the entity (and its relations)
     *
     * @param pEntity
     *            The entity
     * @return TRUE if it was deleted
     */
    boolean delete(T pEntity);

    /**
     * Delete the entity with the key
     *
     * @param pKey
     *            The key
     * @return TRUE if it was deleted
     */
    boolean deleteByKey(K pKey);
}
