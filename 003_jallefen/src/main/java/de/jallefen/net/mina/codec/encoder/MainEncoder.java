/*
 * Turns outgoing messages into raw bytes for a MINA session. ICommand objects, byte arrays,
 * Strings and IoBuffers are each handed to the output as a buffer, and any other type is only
 * logged as a warning and never sent. The session's SessionConfig attribute is read first so that
 * every log line can carry the session id.
 */
package de.jallefen.net.mina.codec.encoder;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.command.ICommand;
import de.jallefen.net.mina.common.SessionConfig;
import de.jallefen.util.FStringUtils;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class MainEncoder extends ProtocolEncoderAdapter {
    
    private FLogger mLogger = FLoggerFactory.getLogger(getClass());
        

    /**
     * @see org.apache.mina.filter.codec.ProtocolEncoderAdapter#encode(org.apache.mina.core.session.IoSession, java.lang.Object, org.apache.mina.filter.codec.ProtocolEncoderOutput)
     */
    @Override
    public void encode(IoSession pSession, Object pMsg, ProtocolEncoderOutput pOut) throws Exception {

        SessionConfig tConfig = (SessionConfig) pSession.getAttribute(SessionConfig.CONFIG);               
        
        // command objects
        if (pMsg instanceof ICommand) {
            ICommand tCmd = (ICommand) pMsg;
            // The command's byte form is sent, while its string form is used only for the debug
            // log.
            IoBuffer tBuffer = IoBuffer.wrap(tCmd.getCommandData());
            pOut.write(tBuffer);
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("[{}] Command written to device: {}", tConfig.getSessionId(), FStringUtils.stripLineBreaks(tCmd.getCommandString()));
            }

        // byte-array
        } else if (pMsg instanceof byte[]) { 
            IoBuffer tBuffer = IoBuffer.wrap((byte[]) pMsg);
            pOut.write(tBuffer);
            if (mLogger.isDebugEnabled()) {
                // new String(byte[]) decodes with the platform default charset, so the logged text
                // can differ from the bytes sent when they are not plain ASCII.
                mLogger.debug("[{}] Command written to device: {}", tConfig.getSessionId(), FStringUtils.stripLineBreaks(new String((byte[]) pMsg)));
            }
        
        // strings
        } else if (pMsg instanceof String) {
            String tText = (String) pMsg;
            // getBytes() with no argument encodes with the platform default charset.
            IoBuffer tBuffer = IoBuffer.wrap(tText.getBytes());
            pOut.write(tBuffer);
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("[{}] Command written to device: {}", tConfig.getSessionId(), FStringUtils.stripLineBreaks(tText));
            }

        // byte buffers
        } else if (pMsg instanceof IoBuffer) {
            // An IoBuffer is passed through as is, without wrapping, so its position and limit
            // decide what gets written.
            pOut.write(pMsg);
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("[{}] Bytebuffer written to device", tConfig.getSessionId());
            }
            
        } else {
            // Nothing is written to the output here, so an unsupported message is dropped after
            // the warning.
            mLogger.warn("[{}] Unsupported data format. could not write data to device.", tConfig.getSessionId());
        }
    }

}
