package de.jallefen.mapping.persistence.relation.iterator;

/**
 * Iterates the children of a to-many relation.
 *
 * @param <T>
 *            The child type
 */
public interface IRelationIterator<T> {

    /**
     * Check for a next child
     *
     * @return TRUE if there is one
     */
    boolean hasNext();

    /**
     * Get the next child
     *
     * @return The child
     */
    T next();
}
