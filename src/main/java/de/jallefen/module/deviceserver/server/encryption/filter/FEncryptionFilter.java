/*
 * Acts as a MINA filter that decrypts incoming buffers and encrypts outgoing buffers on sessions
 * whose SessionConfig says they are encrypted. Both directions read the config and the Encrypter
 * from the session. Other sessions, and messages that are not IoBuffers, pass through unchanged.
 */
package de.jallefen.module.deviceserver.server.encryption.filter;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.server.encryption.encrypter.Encrypter;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.core.write.WriteRequestWrapper;

/**
 * FEncryptionFilter is a MINA IoFilter which does the en-/decryption if the connection
 * is enabled for encryption
 *
 */
public class FEncryptionFilter extends IoFilterAdapter {

    private FLogger mLogger = FLoggerFactory.getLogger(getClass());

    @Override
    public void messageReceived(IoFilter.NextFilter pNextFilter, IoSession pSession, Object pMessage) throws Exception {
        // Precondition: the session must hold a SessionConfig under "CONFIG" before any message
        // arrives, because the cast and the isEncrypted call depend on it.
        SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");

        if(!tConfig.isEncrypted()) {
            // Connection is not encrypted → do not do anything
            pNextFilter.messageReceived(pSession, pMessage);
            return;
        }

        if((pMessage instanceof IoBuffer)) {
            mLogger.trace("[{}]: Encryption filter encrypted message received", tConfig.getSessionId());
            Encrypter encrypter = tConfig.getEncrypter();
            // Later filters receive a new buffer that holds the decrypted bytes, not the buffer
            // that came off the wire.
            pNextFilter.messageReceived(pSession, encrypter.decrypt((IoBuffer) pMessage));
        } else {
            pNextFilter.messageReceived(pSession, pMessage);
        }
    }

    @Override
    public void filterWrite(IoFilter.NextFilter pNextFilter, IoSession pSession, WriteRequest pWriteRequest) throws Exception {
        SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");

        if(!tConfig.isEncrypted()) {
            // Connection is not encrypted → do not do anything
            pNextFilter.filterWrite(pSession, pWriteRequest);
            return;
        }

        if(pWriteRequest.getMessage() instanceof IoBuffer) {

            // An empty buffer is passed on as the original request, so nothing is encrypted for
            // it.
            if(!((IoBuffer) pWriteRequest.getMessage()).hasRemaining()) {
                pNextFilter.filterWrite(pSession, pWriteRequest);
            } else {
                mLogger.trace("[{}]: Encryption filter encrypted message write", tConfig.getSessionId());
                Encrypter encrypter = tConfig.getEncrypter();
                // The wrapper keeps the original request for the rest of the chain but offers the
                // encrypted copy as its message.
                WriteRequest tEncryptedWriteRequest = new EncryptedWriteRequest(pWriteRequest, encrypter.encrypt((IoBuffer) pWriteRequest.getMessage()));
                // MINA resets the written message to its mark once it is sent; the head filter marks only the encrypted copy
                ((IoBuffer) pWriteRequest.getMessage()).mark();
                pNextFilter.filterWrite(pSession, tEncryptedWriteRequest);
            }
        } else {
            pNextFilter.filterWrite(pSession, pWriteRequest);
        }
    }

    /**
     * Delegates everything to the wrapped request except getMessage, which returns the encrypted
     * buffer.
     */
    private static class EncryptedWriteRequest extends WriteRequestWrapper {

        private final IoBuffer mEncryptedMessage;

        public EncryptedWriteRequest(WriteRequest pParentRequest, IoBuffer pEncryptedMessage) {
            super(pParentRequest);
            mEncryptedMessage = pEncryptedMessage;
        }

        @Override
        public Object getMessage() {
            return mEncryptedMessage;
        }
    }

}
