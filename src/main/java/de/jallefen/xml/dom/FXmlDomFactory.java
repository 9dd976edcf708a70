/*
 * Builds FXmlDomDocument instances by parsing XML from a string, stream or file, or by creating an
 * empty document with a named root element. Each path obtains a freshly configured DocumentBuilder
 * from getDocumentBuilder, which is package-visible so FXmlDomDocument can reach a
 * DOMImplementation through the same configuration. The file variant opens a stream and delegates
 * to the stream variant, and parse and I/O failures are wrapped in FXmlException.
 */
package de.jallefen.xml.dom;

import de.jallefen.xml.FXmlException;
import de.jallefen.xml.FXmlFactory;
import de.jallefen.xml.IXmlDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Factory to create new XML-documents based on DOM-model.
 */
public class FXmlDomFactory extends FXmlFactory {

	@Override
	public IXmlDocument createDocument(String pXML) throws FXmlException {
		try {
			DocumentBuilder tBuilder = getDocumentBuilder();
			// The string is read as characters through a StringReader, so an encoding declared
			// inside it plays no part in decoding; a null pXML raises NullPointerException, which
			// the broad catch below wraps like a parse error.
			Document tDocument = tBuilder.parse(new InputSource(new StringReader(pXML)));
			return new FXmlDomDocument(tDocument);
		} catch (Exception tException) {
			// Catching Exception also turns unchecked failures from builder setup or parsing into
			// FXmlException.
			throw new FXmlException("failed to parse xml-string", tException);
		}
	}

	/**
	 * Creates a new xml document with the given root-element.
	 */
	@Override
	public IXmlDocument newDocument(String pRoot) throws FXmlException {
		DocumentBuilder tBuilder = getDocumentBuilder();
		Document tDocument = tBuilder.newDocument();
		// An illegal element name makes createElement throw a DOMException, which is unchecked and
		// not wrapped here.
		Element tRootElement = tDocument.createElement(pRoot);
		// Appending makes this element the document element that FXmlDomDocument.getRoot returns.
		tDocument.appendChild(tRootElement);
		return new FXmlDomDocument(tDocument);
	}

	/**
	 * Creates a new document, parsing the XML-data provided by the given data.
	 */
	@Override
	public IXmlDocument createDocument(InputStream pInputStream) throws FXmlException {
		try {
			DocumentBuilder tBuilder = getDocumentBuilder();
			Document tDocument = tBuilder.parse(pInputStream);
			return new FXmlDomDocument(tDocument);
		} catch (SAXException tException) {
			// Malformed or invalid XML and read errors are reported with distinct messages.
			throw new FXmlException("failed to parse xml-data", tException);
		} catch (IOException tException) {
			throw new FXmlException("failed read xml-stream", tException);
		}
	}

	/**
	 * Creates a new document, parsing the XML-data provided by the given file.
	 */
	@Override
	public IXmlDocument createDocument(File pFile) throws FXmlException {
		try {
			InputStream tInputStream = new FileInputStream(pFile);
			IXmlDocument tDocument = createDocument(tInputStream);
			// The stream is closed only once parsing has finished and the document is built.
			tInputStream.close();
			return tDocument;
		} catch (IOException tException) {
			throw new FXmlException("failed to load xml-file", tException);
		}
	}

	// --------------------------------------------------------------------------
	// Creates and initializes a new XML-documentbuilder. This builder
	// may be used for deserializing.
	// --------------------------------------------------------------------------
	static DocumentBuilder getDocumentBuilder() throws FXmlException {
		try {
			// A new factory and builder are made on each call, so no builder instance is shared
			// between callers.
			DocumentBuilderFactory tFactory = DocumentBuilderFactory.newInstance();

			// XXE - Security für DOM
			tFactory.setAttribute("http://apache.org/xml/properties/security-manager", "org.apache.xerces.util.SecurityManager");
			// Validation is on, so parsing checks documents against their DTD, and with the schema
			// features below also against XML Schema.
			tFactory.setFeature("http://xml.org/sax/features/validation", true);
			tFactory.setFeature("http://xml.org/sax/features/namespaces", true);
			tFactory.setFeature("http://apache.org/xml/features/validation/schema", true);
			tFactory.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);


			// Externe Entitäten werden nicht aufgelöst, externe DTDs werden für die Validierung geladen:
			tFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			tFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			tFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", true);
			// With XInclude off, xi:include elements stay in the tree as ordinary elements.
			tFactory.setXIncludeAware(false);
			// Entity references remain EntityReference nodes in the tree instead of being replaced
			// by their content.
			tFactory.setExpandEntityReferences(false);

			// Matches the namespaces feature set above; both make the builder produce
			// namespace-aware nodes.
			tFactory.setNamespaceAware(true);
			return tFactory.newDocumentBuilder();
		} catch (ParserConfigurationException tException) {
			// A feature the platform's parser does not support raises this exception, which is
			// reported as FXmlException.
			throw new FXmlException("failed to get DOM document builder", tException);
		}
	}
}
