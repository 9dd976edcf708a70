/*
 * Wraps a DOM Document together with an encoding name and writes it out through a JAXP identity
 * Transformer. Each serialize path builds a fresh Transformer, sets the encoding as an output
 * property, copies any doctype identifiers into DOCTYPE output properties and transforms the whole
 * Document. The File variant delegates to the OutputStream one, toString() to the formatted Writer
 * variant, and toString(options) to the options-driven Writer variant through createTransformer.
 * Failures surface as FXmlException, except in the two toString methods, which log and return
 * whatever text was written.
 */
package de.jallefen.xml.dom;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.xml.FXmlException;
import de.jallefen.xml.FXmlSerializeOptions;
import de.jallefen.xml.IXmlDocument;
import de.jallefen.xml.IXmlElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;

/**
 * Document-implementation for DOM-based data.<br>
 * The main difference to plain DOM is, that this document-implementation
 * has a document-encoding.
 */
public class FXmlDomDocument implements IXmlDocument {

	/**
	 * Used only by the toString methods, which log serialization failures instead of throwing
	 * them.
	 */
	private final FLogger mLogger = FLoggerFactory.getLogger(getClass());

	// --------------------------------------------------------------------------
	// Constants
	// --------------------------------------------------------------------------

	/**
	 * The default-encoding for new XML-documents.
	 */
	private static final String DEFAULT_ENCODING = "UTF-8";

	// --------------------------------------------------------------------------
	// Members
	// --------------------------------------------------------------------------

	private Document mDocument = null;
	/**
	 * Read at the moment of each serialization, so a later setEncoding call changes every
	 * following output.
	 */
	private String mEncoding = DEFAULT_ENCODING;

	// --------------------------------------------------------------------------
	// Construction
	// --------------------------------------------------------------------------

	FXmlDomDocument(Document pDocument) {
		this.mDocument = pDocument;
		// Every wrapped document starts at UTF-8, so an encoding declared in parsed XML is not
		// carried into mEncoding; callers use setEncoding to change it.
		this.mEncoding = DEFAULT_ENCODING;
	}

	// --------------------------------------------------------------------------
	// Implementation of IXmlDocument
	// --------------------------------------------------------------------------
	@Override
	public IXmlElement getRoot() {
		Element tRoot = mDocument.getDocumentElement();
		// A new FXmlDomElement wrapper with a back-reference to this document is made on each
		// call, so two calls return distinct objects over the same DOM element.
		return new FXmlDomElement(tRoot, this);
	}

	/**
	 * Returns the live internal Document, so DOM edits made through it show up in later
	 * serializations.
	 */
	public Document getDOMDocument() {
		return mDocument;
	}

	@Override
	public String getEncoding() {
		return mEncoding;
	}

	@Override
	public void setEncoding(String pEncoding) {
		this.mEncoding = pEncoding;
	}

	@Override
	public void setDocumentType(String pPublicID, String pSystemID) throws FXmlException {

		// The factory's builder is used only to reach its DOMImplementation, which is needed to
		// create a DocumentType node.
		DocumentBuilder tDocumentBuilder = FXmlDomFactory.getDocumentBuilder();
		DOMImplementation tDomImplementation = tDocumentBuilder.getDOMImplementation();

		IXmlElement tRootElement = getRoot();

		// The doctype takes the current root element's name, so the root must already exist when
		// this is called.
		DocumentType tDocumentType =
				tDomImplementation.createDocumentType(tRootElement.getName(), pPublicID, pSystemID);

		// Inserting before the document element keeps the DOM prolog order, doctype ahead of root.
		mDocument.insertBefore(tDocumentType, mDocument.getDocumentElement());
	}

	@Override
	public void serialize(OutputStream pOutputStream, boolean pFormatted) throws FXmlException {
		TransformerFactory tTransformerFactory = TransformerFactory.newInstance();
		try {
			Transformer tTransformer = tTransformerFactory.newTransformer();
			tTransformer.setOutputProperty(OutputKeys.ENCODING, getEncoding());
			// The boolean maps to the transformer's yes or no INDENT property.
			tTransformer.setOutputProperty(OutputKeys.INDENT, pFormatted ? "yes" : "no");

			DocumentType tDocumentType = mDocument.getDoctype();
			if (tDocumentType != null) {
				// The doctype identifiers are handed over as output properties so the transformer
				// writes a DOCTYPE declaration carrying them.
				tTransformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, tDocumentType.getPublicId());
				tTransformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, tDocumentType.getSystemId());
			}

			Source tSource = new DOMSource(mDocument);
			// pOutputStream stays owned by the caller; nothing here closes it.
			Result tResult = new StreamResult(pOutputStream);
			tTransformer.transform(tSource, tResult);
		} catch (TransformerConfigurationException tException) {
			// Both transformer exception types are wrapped with the same message, keeping the
			// cause.
			throw new FXmlException("failed to serialize this document", tException);
		} catch (TransformerException tException) {
			throw new FXmlException("failed to serialize this document", tException);
		}
	}

	@Override
	public void serialize(Writer pWriter, boolean pFormatted) throws FXmlException {
		TransformerFactory tTransformerFactory = TransformerFactory.newInstance();
		try {
			Transformer tTransformer = tTransformerFactory.newTransformer();
			tTransformer.setOutputProperty(OutputKeys.ENCODING, getEncoding());
			tTransformer.setOutputProperty(OutputKeys.INDENT, pFormatted ? "yes" : "no");
			// Unlike the OutputStream variant, writer output always omits the XML declaration, so
			// toString() yields text without an <?xml ...?> header.
			tTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

			DocumentType tDocumentType = mDocument.getDoctype();
			if (tDocumentType != null) {
				tTransformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, tDocumentType.getPublicId());
				tTransformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, tDocumentType.getSystemId());
			}

			Source tSource = new DOMSource(mDocument);
			Result tResult = new StreamResult(pWriter);
			tTransformer.transform(tSource, tResult);
		} catch (TransformerConfigurationException tException) {
			throw new FXmlException("failed to serialize this document", tException);
		} catch (TransformerException tException) {
			throw new FXmlException("failed to serialize this document", tException);
		}
	}

	@Override
	public void serialize(Writer pWriter, FXmlSerializeOptions pOptions) throws FXmlException {
		// The options decide indentation and declaration; a key absent from pOptions leaves the
		// transformer's default for that property.
		Transformer tTransformer = createTransformer(pOptions, mDocument.getDoctype());
		Source tSource = new DOMSource(mDocument);
		Result tResult = new StreamResult(pWriter);
		try {
			tTransformer.transform(tSource, tResult);
		} catch (TransformerException tException) {
			throw new FXmlException("failed to serialize this document", tException);
		}
	}

	@Override
	public void serialize(File pFile, boolean pFormatted) throws FXmlException {
		try {
			// The stream is opened here, so this method owns it and closes it after writing; an
			// existing file is truncated.
			OutputStream tOutputStream = new FileOutputStream(pFile);
			serialize(tOutputStream, pFormatted);
			tOutputStream.close();
		} catch (IOException tException) {
			// A FileNotFoundException from opening pFile lands here as well, since it is an
			// IOException; FXmlException from the delegate passes through unchanged.
			throw new FXmlException("failed to serialize this document", tException);
		}
	}

	private Transformer createTransformer(final FXmlSerializeOptions pOptions,
			final DocumentType pDocumentType) throws FXmlException {
		// pOptions must not be null, since hasOption is called on it unconditionally.
		TransformerFactory tTransformerFactory = TransformerFactory.newInstance();
		try {
			Transformer tTransformer = tTransformerFactory.newTransformer();
			tTransformer.setOutputProperty(OutputKeys.ENCODING, getEncoding());

			// Option values go verbatim into output properties, e.g. setOption(INDENT, "yes")
			// becomes OutputKeys.INDENT set to "yes".
			if (pOptions.hasOption(FXmlSerializeOptions.INDENT)){
				tTransformer.setOutputProperty(OutputKeys.INDENT, pOptions.getOption(
						FXmlSerializeOptions.INDENT));
			}
			if (pOptions.hasOption(FXmlSerializeOptions.OMIT_XML_DECLARATION)) {
				tTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, pOptions.getOption(
						FXmlSerializeOptions.OMIT_XML_DECLARATION));
			}

			// Same doctype handling as the boolean serialize variants.
			if (pDocumentType != null) {
				tTransformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, pDocumentType.getPublicId());
				tTransformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, pDocumentType.getSystemId());
			}
			return tTransformer;
		} catch (TransformerConfigurationException tException) {
			// Only configuration failures arise here; errors during transform are wrapped by the
			// calling serialize.
			throw new FXmlException("failed to serialize this document", tException);
		}
	}

	@Override
	public String toString() {
		StringWriter tStringWriter = new StringWriter();
		try {
			// Formatted output without an XML declaration, through the Writer variant.
			serialize(tStringWriter, true);
		} catch (FXmlException tException) {
			// On failure the error is logged and the partially written or empty text is returned
			// instead of an exception.
			mLogger.error("error converting xml to string", tException);
		}
		return tStringWriter.toString();
	}

	@Override
	public String toString(FXmlSerializeOptions pOptions) {
		StringWriter tStringWriter = new StringWriter();
		try {
			// Same log-and-return behaviour as toString(), but driven by pOptions.
			serialize(tStringWriter, pOptions);
		} catch (FXmlException tException) {
			mLogger.error("error converting xml to string", tException);
		}
		return tStringWriter.toString();
	}

}
