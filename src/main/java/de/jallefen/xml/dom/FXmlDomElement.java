/*
 * Wraps one DOM element of an FXmlDomDocument to read and write its attributes, its text content
 * and its direct child elements. New text and element nodes are created through the owning
 * document's DOM document. Child lookups wrap each matching child in a new wrapper and hand the
 * list to an FXmlIterator.
 */
package de.jallefen.xml.dom;

import de.jallefen.xml.FXmlIterator;
import de.jallefen.xml.IXmlElement;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Element-implementation for DOM-based data, wrapping a DOM {@link Element}
 * of a {@link FXmlDomDocument}.
 */
public class FXmlDomElement implements IXmlElement {

	// --------------------------------------------------------------------------
	// Members
	// --------------------------------------------------------------------------

	private final Element mElement;
	/**
	 * The owning document is passed on to every child wrapper and serves as the factory for new
	 * nodes.
	 */
	private final FXmlDomDocument mDocument;

	// --------------------------------------------------------------------------
	// Construction
	// --------------------------------------------------------------------------

	FXmlDomElement(Element pElement, FXmlDomDocument pDocument) {
		this.mElement = pElement;
		this.mDocument = pDocument;
	}

	// --------------------------------------------------------------------------
	// Implementation of IXmlElement
	// --------------------------------------------------------------------------
	@Override
	public String getName() {
		return mElement.getTagName();
	}

	@Override
	public String getAttribute(String pName) {
		// DOM returns an empty string for a missing attribute, so this check keeps an absent
		// attribute (null) apart from an empty one.
		if (!mElement.hasAttribute(pName)) {
			return null;
		}
		return mElement.getAttribute(pName);
	}

	@Override
	public void setAttribute(String pName, String pValue) {
		mElement.setAttribute(pName, pValue);
	}

	@Override
	public boolean hasAttribute(String pName) {
		return mElement.hasAttribute(pName);
	}

	@Override
	public String getValue() {
		// Stays null until a text or CDATA child turns up, so an element without text yields null,
		// not "". Several text children, e.g. text split around a comment, are joined in document
		// order.
		StringBuilder tValue = null;
		NodeList tChildren = mElement.getChildNodes();
		for (int tIndex = 0; tIndex < tChildren.getLength(); tIndex++) {
			Node tChild = tChildren.item(tIndex);
			if (tChild.getNodeType() == Node.TEXT_NODE || tChild.getNodeType() == Node.CDATA_SECTION_NODE) {
				if (tValue == null) {
					tValue = new StringBuilder();
				}
				tValue.append(tChild.getNodeValue());
			}
		}
		return tValue == null ? null : tValue.toString();
	}

	@Override
	public void setValue(String pValue) {
		NodeList tChildren = mElement.getChildNodes();
		// Walks backwards because the NodeList is live: each removal shifts later indexes, and a
		// forward loop would skip the node after each removed one.
		for (int tIndex = tChildren.getLength() - 1; tIndex >= 0; tIndex--) {
			Node tChild = tChildren.item(tIndex);
			if (tChild.getNodeType() == Node.TEXT_NODE || tChild.getNodeType() == Node.CDATA_SECTION_NODE) {
				mElement.removeChild(tChild);
			}
		}
		// A null value only removes the text and leaves the child elements in place.
		if (pValue != null) {
			mElement.appendChild(mDocument.getDOMDocument().createTextNode(pValue));
		}
	}

	@Override
	public IXmlElement addChild(String pName) {
		Element tChild = mDocument.getDOMDocument().createElement(pName);
		mElement.appendChild(tChild);
		return new FXmlDomElement(tChild, mDocument);
	}

	@Override
	public FXmlIterator getChildElements() {
		return new FXmlIterator(collectChildElements(null));
	}

	@Override
	public FXmlIterator getChildElements(String pName) {
		return new FXmlIterator(collectChildElements(pName));
	}

	@Override
	public boolean hasChildElement(String pName) {
		return !collectChildElements(pName).isEmpty();
	}

	// --------------------------------------------------------------------------
	// Collects the direct child elements with the given name (all, if pName
	// is null), in document order.
	// --------------------------------------------------------------------------
	private List<IXmlElement> collectChildElements(String pName) {
		List<IXmlElement> tElements = new ArrayList<IXmlElement>();
		NodeList tChildren = mElement.getChildNodes();
		for (int tIndex = 0; tIndex < tChildren.getLength(); tIndex++) {
			Node tChild = tChildren.item(tIndex);
			if (tChild.getNodeType() == Node.ELEMENT_NODE
					&& (pName == null || pName.equals(((Element) tChild).getTagName()))) {
				// Each call creates new wrappers, so two lookups of the same DOM element give
				// distinct objects over the same node.
				tElements.add(new FXmlDomElement((Element) tChild, mDocument));
			}
		}
		return tElements;
	}

}
