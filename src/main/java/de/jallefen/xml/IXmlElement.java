package de.jallefen.xml;

/**
 * An element of an {@link IXmlDocument}.
 */
public interface IXmlElement {

	/**
	 * Gets the name (tag) of this element.
	 *
	 * @return the element name
	 */
	String getName();

	/**
	 * Gets the value of the given attribute.
	 *
	 * @param pName name of the attribute
	 * @return the attribute value, or <code>null</code> if this element has no such attribute
	 */
	String getAttribute(String pName);

	/**
	 * Sets (creates or overwrites) the given attribute.
	 *
	 * @param pName name of the attribute
	 * @param pValue value of the attribute
	 */
	void setAttribute(String pName, String pValue);

	/**
	 * Does this element have the given attribute?
	 *
	 * @param pName name of the attribute
	 * @return <code>true</code> if the attribute is present
	 */
	boolean hasAttribute(String pName);

	/**
	 * Gets the text value of this element.
	 *
	 * @return the text of this element, or <code>null</code> if it has no text
	 */
	String getValue();

	/**
	 * Sets the text value of this element, replacing its text.
	 *
	 * @param pValue the new text; <code>null</code> removes the text
	 */
	void setValue(String pValue);

	/**
	 * Appends a new child element with the given name.
	 *
	 * @param pName name of the new element
	 * @return the new child element
	 */
	IXmlElement addChild(String pName);

	/**
	 * Gets all child elements of this element, in document order.
	 *
	 * @return iterator over the child elements
	 */
	FXmlIterator getChildElements();

	/**
	 * Gets the child elements with the given name, in document order.
	 *
	 * @param pName name of the child elements
	 * @return iterator over the matching child elements
	 */
	FXmlIterator getChildElements(String pName);

	/**
	 * Does this element have at least one child element with the given name?
	 *
	 * @param pName name of the child element
	 * @return <code>true</code> if there is such a child element
	 */
	boolean hasChildElement(String pName);

}
