package de.jallefen.mapping.persistence.relation.iterator;

/**
 * Iterates the children held in an array.
 *
 * @param <T>
 *            The child type
 */
public class FRelationArrayIterator<T> implements IRelationIterator<T> {

    /** The children */
    private final T[] mArray;
    /** The next index */
    private int mIndex = 0;

    /**
     * Constructor
     *
     * @param pArray
     *            The children
     */
    public FRelationArrayIterator(T[] pArray) {
        mArray = pArray;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasNext() {
        return mIndex < mArray.length;
    }

    /** {@inheritDoc} */
    @Override
    public T next() {
        return mArray[mIndex++];
    }
}
