package de.jallefen.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterator over a list of XML-elements, e.g. the child elements of an
 * {@link IXmlElement}.
 */
public class FXmlIterator implements Iterator<IXmlElement> {

	private final List<IXmlElement> mElements;
	private int mIndex = 0;

	/**
	 * Creates an iterator over the given elements.
	 *
	 * @param pElements the elements to iterate; the list is copied
	 */
	public FXmlIterator(List<IXmlElement> pElements) {
		mElements = new ArrayList<IXmlElement>(pElements);
	}

	/**
	 * Is there another element?
	 */
	@Override
	public boolean hasNext() {
		return mIndex < mElements.size();
	}

	/**
	 * Gets the next element.
	 *
	 * @throws NoSuchElementException if there are no more elements
	 */
	@Override
	public IXmlElement next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return mElements.get(mIndex++);
	}

	/**
	 * Gets the first element, regardless of the iteration position.
	 *
	 * @return the first element, or <code>null</code> if there is none
	 */
	public IXmlElement first() {
		return mElements.isEmpty() ? null : mElements.get(0);
	}

	/**
	 * Gets the number of elements of this iterator, regardless of the iteration position.
	 *
	 * @return the number of elements
	 */
	public int getSize() {
		return mElements.size();
	}

}
