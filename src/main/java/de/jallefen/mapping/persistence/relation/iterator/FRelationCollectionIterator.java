package de.jallefen.mapping.persistence.relation.iterator;

import java.util.Collection;
import java.util.Iterator;

/**
 * Iterates the children held in a collection.
 *
 * @param <T>
 *            The child type
 */
public class FRelationCollectionIterator<T> implements IRelationIterator<T> {

    /**
     * Create an iterator over a collection
     *
     * @param <T>
     *            The child type
     * @param pCollection
     *            The children
     * @return The iterator
     */
    public static <T> IRelationIterator<T> createIterator(Collection<T> pCollection) {
        return new FRelationCollectionIterator<>(pCollection.iterator());
    }

    /** The iterator */
    private final Iterator<T> mIterator;

    private FRelationCollectionIterator(Iterator<T> pIterator) {
        mIterator = pIterator;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasNext() {
        return mIterator.hasNext();
    }

    /** {@inheritDoc} */
    @Override
    public T next() {
        return mIterator.next();
    }
}
