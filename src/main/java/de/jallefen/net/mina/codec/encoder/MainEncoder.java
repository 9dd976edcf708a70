/*
 * Turns outbound messages into IoBuffers for MINA. An ICommand is sent as its command data, a byte
 * array is wrapped, a String is converted with getBytes, and an IoBuffer is passed on unchanged.
 * Any other type is logged as a warning and not written. The session id for every log line comes
 * from the SessionConfig attached to the session.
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

    private FLogger mLogger;

    public MainEncoder() {

        mLogger = FLoggerFactory.getLogger(getClass());

    }

    @Override
    public void encode(IoSession pSession, Object pMsg, ProtocolEncoderOutput pOut) throws Exception {
        // Every session that writes through this encoder must carry a SessionConfig under CONFIG,
        // because the debug and warning lines dereference it.
        SessionConfig tConfig = (SessionConfig) pSession.getAttribute(SessionConfig.CONFIG);
        if (pMsg instanceof ICommand) {
            ICommand tCmd = (ICommand) pMsg;
            // wrap uses the command's array as the buffer's backing storage instead of copying it.
            IoBuffer tBuffer = IoBuffer.wrap(tCmd.getCommandData());
            pOut.write(tBuffer);
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("[{}] command written to device: {}", tConfig.getSessionId(), tCmd.getCommandString());
            }
        }
        else if (pMsg instanceof byte[]) {
            IoBuffer tBuffer = IoBuffer.wrap((byte[]) pMsg);
            pOut.write(tBuffer);
            if (mLogger.isDebugEnabled()) 
                mLogger.debug("[{}] command written to device: {}", tConfig.getSessionId(), FStringUtils.stripLineBreaks(new String((byte[]) pMsg)));
        }
        else if (pMsg instanceof String) {
            String tCmd = (String) pMsg;
            // getBytes uses the platform default charset, so the bytes sent for non-ASCII text
            // depend on the JVM's setting.
            IoBuffer tBuffer = IoBuffer.wrap(tCmd.getBytes());
            pOut.write(tBuffer);
            if (mLogger.isDebugEnabled()) 
                mLogger.debug("[{}] command written to device: {}", tConfig.getSessionId(), tCmd.toString());}
        else if (pMsg instanceof IoBuffer) {
            // The buffer goes out as is, so its current position and limit decide which bytes are
            // sent.
            pOut.write(pMsg);
            if (mLogger.isDebugEnabled())
                mLogger.debug("[{}] bytebuffer written to device", tConfig.getSessionId());
        }
        else {
            // The message is dropped without an exception: nothing is written to pOut for it.
            mLogger.warn("[{}] Unsupported data format. could not write data to device.", tConfig.getSessionId());
        }
    }

}
