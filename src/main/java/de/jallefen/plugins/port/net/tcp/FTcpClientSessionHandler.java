package de.jallefen.plugins.port.net.tcp;

import de.jallefen.plugins.port.net.FNetSessionHandler;

/**
 * Session handler of a TCP client port: hands the received bytes to the port's up link.
 */
public class FTcpClientSessionHandler extends FNetSessionHandler {

	/**
	 * @param pPort the TCP client port
	 */
	public FTcpClientSessionHandler(FTcpClientPort pPort) {
		super(pPort);
	}
}
