package de.jallefen.xml;

import de.jallefen.xml.dom.FXmlDomFactory;

import java.io.File;
import java.io.InputStream;

/**
 * Abstract factory for XML-documents. Use {@link #newInstance()} to get the
 * implementation in use (DOM-based).
 */
public abstract class FXmlFactory {

	/**
	 * Gets a new factory of the default implementation.
	 *
	 * @return a DOM-based factory
	 */
	public static FXmlFactory newInstance() {
		return new FXmlDomFactory();
	}

	/**
	 * Creates a new document, parsing the given XML-string.
	 *
	 * @param pXML the XML-data
	 * @return the parsed document
	 * @throws FXmlException if the data can't be parsed
	 */
	public abstract IXmlDocument createDocument(String pXML) throws FXmlException;

	/**
	 * Creates a new document, parsing the XML-data provided by the given stream.
	 *
	 * @param pInputStream stream with the XML-data; it is not closed
	 * @return the parsed document
	 * @throws FXmlException if the data can't be read or parsed
	 */
	public abstract IXmlDocument createDocument(InputStream pInputStream) throws FXmlException;

	/**
	 * Creates a new document, parsing the XML-data provided by the given file.
	 *
	 * @param pFile file with the XML-data
	 * @return the parsed document
	 * @throws FXmlException if the file can't be read or parsed
	 */
	public abstract IXmlDocument createDocument(File pFile) throws FXmlException;

	/**
	 * Creates a new, empty document with a root-element of the given name.
	 *
	 * @param pRoot name of the root-element
	 * @return the new document
	 * @throws FXmlException if the document can't be created
	 */
	public abstract IXmlDocument newDocument(String pRoot) throws FXmlException;

}
