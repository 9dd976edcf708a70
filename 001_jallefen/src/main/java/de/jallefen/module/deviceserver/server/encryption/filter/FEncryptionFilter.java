/*
 * Decrypts incoming byte buffers and encrypts outgoing ones on a MINA filter chain. It uses the
 * SessionConfig stored under the session attribute "CONFIG", and that config's encryption provider
 * does the actual work. When the config reports no encryption, or the message is not an IoBuffer,
 * messages pass through untouched in both directions. An outgoing buffer is replaced by wrapping
 * the original write request, so the next filter sees the ciphertext while everything else about
 * the request still comes from the original.
 */
package de.jallefen.module.deviceserver.server.encryption.filter;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.server.encryption.provider.IEncryptionProvider;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.core.write.WriteRequestWrapper;

public class FEncryptionFilter extends IoFilterAdapter {	
	private FLogger mLogger = FLoggerFactory.getLogger(getClass());
	
	@Override
	public void messageReceived(IoFilter.NextFilter pNextFilter, IoSession pSession,
			Object pMessage) throws Exception {
		// The "CONFIG" attribute must be set before any message arrives; without it, isEncrypted()
		// throws a NullPointerException.
		SessionConfig tConfig = (SessionConfig)pSession.getAttribute("CONFIG");
		
		if (!tConfig.isEncrypted()) {
			pNextFilter.messageReceived(pSession, pMessage);
			return;
		}
		
		if (pMessage instanceof IoBuffer) {
			mLogger.trace("[{}]: Encryption filter encrypted message received", 
					tConfig.getSessionId());
			IEncryptionProvider tEncryptionProvider = tConfig.getEncryptionProvider();
		
			// The provider reads the buffer's remaining bytes and hands on a fresh buffer holding
			// the plaintext, not the received buffer.
			pNextFilter.messageReceived(pSession, 
					tEncryptionProvider.decrypt((IoBuffer) pMessage));
		} else
			pNextFilter.messageReceived(pSession, pMessage);
	}
	
    @Override
    public void filterWrite(IoFilter.NextFilter pNextFilter, IoSession pSession,
            WriteRequest pWriteRequest) throws Exception {
    	SessionConfig tConfig = (SessionConfig)pSession.getAttribute("CONFIG");        
        
    	if (!tConfig.isEncrypted()) {
    		pNextFilter.filterWrite(pSession, pWriteRequest);
    		return;
    	}
    	
    	if (pWriteRequest.getMessage() instanceof IoBuffer) {
    		// If there is no remaining data, pass the request on unchanged.
    		if (!((IoBuffer) pWriteRequest.getMessage()).hasRemaining()) {
    			// Encrypting an empty buffer would give zero bytes anyway, because encrypt rounds
    			// an empty input up to zero blocks.
    			pNextFilter.filterWrite(pSession, pWriteRequest);
    			return;
    		}
    		
   			mLogger.trace("[{}]: Encryption filter encrypted message write", 
   					tConfig.getSessionId());
   			IEncryptionProvider tEncryptionProvider = tConfig.getEncryptionProvider();
    		
   			// Create a new request as we have to put an encrypted replacement message!
   			WriteRequest tEncryptedWriteRequest = new EncryptedWriteRequest(pWriteRequest, 
   					tEncryptionProvider.encrypt((IoBuffer) pWriteRequest.getMessage()));
    			
    		pNextFilter.filterWrite(pSession, tEncryptedWriteRequest);
    	} else
    		pNextFilter.filterWrite(pSession, pWriteRequest);
    }
	
	/**
	 * Only getMessage is overridden; WriteRequestWrapper delegates every other call to the wrapped
	 * request.
	 */
	private static class EncryptedWriteRequest extends WriteRequestWrapper {
		private final IoBuffer mEncryptedMessage;
		public EncryptedWriteRequest(WriteRequest pParentRequest, IoBuffer pEncryptedMessage) {
			super(pParentRequest);
			this.mEncryptedMessage = pEncryptedMessage;
		}
			
		@Override
		public Object getMessage() {
			return mEncryptedMessage;
		}
	}
}
