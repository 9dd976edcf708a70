/*
 * Completes decoding of an HTTP request on a Simplex connection. It reads each decoded request
 * body as UTF-8 XML and passes the resulting FSimplexTransmission downstream. Empty bodies are
 * skipped, and bodies that fail to parse or lack the expected root are logged as warnings and
 * dropped.
 */
package de.jallefen.module.deviceserver.server.simplex;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.server.simplex.http.DefaultHttpRequest;
import de.jallefen.module.deviceserver.server.simplex.http.HttpRequestDecodingState;
import de.jallefen.xml.FXmlException;
import de.jallefen.xml.FXmlFactory;
import de.jallefen.xml.IXmlDocument;

import java.nio.charset.Charset;
import java.util.List;

import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.statemachine.DecodingState;

public class FSimplexHttpRequestDecodingState extends HttpRequestDecodingState {

	private FLogger mLogger = FLoggerFactory.getLogger(this.getClass());
	/**
	 * Separate named logger that records each raw request body, kept apart from the class logger's
	 * warnings.
	 */
	private FLogger mSimplexLogger = FLoggerFactory.getLogger("SimplexLogger");
	
	public static Charset CHARSET = Charset.forName("UTF-8");

    @Override
    protected DecodingState finishDecode(List<Object> pChildProducts, ProtocolDecoderOutput pOut) throws Exception {
    	for (Object tObject : pChildProducts) {
    		if (tObject instanceof DefaultHttpRequest) {
    			DefaultHttpRequest	tRequest = (DefaultHttpRequest)tObject;
    			// Decoding advances the content buffer's position, so reading the body a second
    			// time would return nothing.
    			String tContent = CHARSET.decode(tRequest.getContent().buf()).toString();
    			// Requests without a body produce no message and no warning.
    			if (tContent != null && !tContent.equals("")) {
    				mSimplexLogger.debug(tContent);
	    			try {
						IXmlDocument	tDocument = FXmlFactory.newInstance().createDocument(tContent);
						FSimplexTransmission tMessage = FSimplexTransmission.createMessage(tDocument);
						// createMessage returns null when the root element is not "stumessages".
						if (tMessage != null) {
							pOut.write(tMessage);
						} else {
							mLogger.warn("Incompatible message received");
						}
					} catch (FXmlException tException) {
						mLogger.warn("Incompatible message received", tException);
					}
    			}
    		}
    	}
    	// Returning itself keeps this state active, so the next request on the connection is
    	// decoded the same way.
    	return this;
    }
}
