/*
 * Turns outgoing messages into MINA byte buffers for the device connection. encode reads the
 * session's SessionConfig to tag debug log lines with the session id, then dispatches on the
 * message type. ICommand, byte array, String and IoBuffer messages are written; anything else is
 * only logged as a warning and nothing is sent.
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
	private FLogger mLogger = FLoggerFactory.getLogger(this.getClass());

	@Override
	public void encode(
			final IoSession pSession, final Object pMsg, final ProtocolEncoderOutput pOut) throws Exception {
		// The config is looked up under SessionConfig.CONFIG and is used only to supply the
		// session id for log messages.
		SessionConfig tConfig = (SessionConfig)pSession.getAttribute(SessionConfig.CONFIG);

		if (pMsg instanceof ICommand) {
			final ICommand tCmd = (ICommand)pMsg;
			// The command's raw data is what gets sent; getCommandString is used only for the log
			// line.
			final IoBuffer tBuffer = IoBuffer.wrap(tCmd.getCommandData());

			pOut.write(tBuffer);

			if (this.mLogger.isDebugEnabled()) {
				this.mLogger.debug("[{}] Command written to device: {}",
						tConfig.getSessionId(),
						FStringUtils.stripLineBreaks(tCmd.getCommandString()));
			}
		}
		else if (pMsg instanceof byte[]) {
			final IoBuffer tBuffer = IoBuffer.wrap((byte[])pMsg);

			pOut.write(tBuffer);

			if (this.mLogger.isDebugEnabled()) {
				this.mLogger.debug("[{}] Command written to device: {}",
						tConfig.getSessionId(),
						FStringUtils.stripLineBreaks(new String((byte[])pMsg)));
			}
		}
		else if (pMsg instanceof String) {
			final String tCmd = (String)pMsg;
			// getBytes() uses the platform default charset, so the bytes sent for non-ASCII
			// command text depend on the JVM setting.
			final IoBuffer tBuffer = IoBuffer.wrap(tCmd.getBytes());

			pOut.write(tBuffer);

			if (this.mLogger.isDebugEnabled()) {
				this.mLogger.debug("[{}] Command written to device: {}",
						tConfig.getSessionId(),
						FStringUtils.stripLineBreaks(tCmd));
			}
		}
		else if (pMsg instanceof IoBuffer) {
			// An IoBuffer is passed on unchanged, without being wrapped again.
			pOut.write(pMsg);

			if (this.mLogger.isDebugEnabled()) {
				this.mLogger.debug("[{}] Bytebuffer written to device",
						tConfig.getSessionId());
			}
		}
		else {
			this.mLogger.warn("[{}] Unsupported data format. could not write data to device.",
					tConfig.getSessionId());
		}
	}
}
