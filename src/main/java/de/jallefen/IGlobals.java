package de.jallefen;

/**
 * Constants used throughout the application.
 */
public interface IGlobals {

	/**
	 * Carriage return and line feed as bytes.
	 */
	byte[] CRLF = { '\r', '\n' };

	/**
	 * Carriage return and line feed as string.
	 */
	String CRLF_STRING = "\r\n";

	/**
	 * Control character CTRL-C (ETX, 0x03) as bytes.
	 */
	byte[] CTRL_C = { 0x03 };

	/**
	 * Control character CTRL-Z (SUB, 0x1A) as bytes.
	 */
	byte[] CTRL_Z = { 0x1A };

}
