package de.jallefen.plugins.port.net;

/**
 * A network port can't be opened: wrong settings or the connection failed.
 */
public class FNetPortException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param pMessage what went wrong, shown to the user
	 */
	public FNetPortException(String pMessage) {
		super(pMessage);
	}
}
