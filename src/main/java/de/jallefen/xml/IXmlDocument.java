package de.jallefen.xml;

import java.io.File;
import java.io.OutputStream;
import java.io.Writer;

/**
 * XML document with its own encoding that can serialize to streams, writers, files and strings.
 */
public interface IXmlDocument {

	/**
	 * Gets the root-element of this document.
	 *
	 * @return
	 */
	IXmlElement getRoot();

	/**
	 * Gets the encoding of this document.
	 *
	 * @return
	 */
	String getEncoding();

	/**
	 * Sets the encoding for this document.
	 *
	 * @param pEncoding
	 */
	void setEncoding(String pEncoding);

	void setDocumentType(String pPublicID, String pSystemID) throws FXmlException;

	void serialize(OutputStream pOutputStream, boolean pFormatted) throws FXmlException;

	void serialize(Writer pWriter, boolean pFormatted) throws FXmlException;

	/**
	 * The options variant sets only the properties present in pOptions; all others keep the
	 * serializer's defaults.
	 */
	void serialize(Writer pWriter, FXmlSerializeOptions pOptions) throws FXmlException;

	void serialize(File pFile, boolean pFormatted) throws FXmlException;

	/**
	 * Creates a String representation of this XML document.
	 *
	 * @param pOptions set of options to take into account on serialization
	 * @return
	 */
	String toString(FXmlSerializeOptions pOptions);

}
