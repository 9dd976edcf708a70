package de.jallefen.plugins.port.net.udp;

import de.jallefen.plugins.port.net.FNetSessionHandler;

/**
 * Session handler of a UDP client port: hands the received datagrams to the port's up link.
 */
public class FUdpClientSessionHandler extends FNetSessionHandler {

	/**
	 * @param pPort the UDP client port
	 */
	public FUdpClientSessionHandler(FUdpClientPort pPort) {
		super(pPort);
	}
}
