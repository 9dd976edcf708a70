package de.jallefen.module.deviceserver.command;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

import java.util.List;

/**
 * This interface defines the methods all response objects have to implement.
 * The interface specifies type safe returns and the setter/getter methods
 * for the response message.
 */
public interface IResponse {	
	/**
	 * Is this command timed out?
	 * @return True if state of the command is TIMEOUT, false in all other cases.
	 */
	boolean isTimeout ();

	/**
	 * Is this command successful?
	 * @return True if state of the command is SUCCESS, false in all other cases.
	 */
	boolean isSuccess ();

	/**
	 * Is the session lost?
	 * @return True if state of the command is SESSION_LOST, false in all other 
	 * cases.
	 */
	boolean isSessionLost ();

	/**
	 * Get a list of all lines, received as answer to the command transmitted.
	 * @return A list of all lines, received as answer to the command transmitted.
	 */
	public List<String> getResponseData ();

	/**
	 * Save all lines, received as answer to the command transmitted.
	 * @param pData The list of lines, received as answer to the command transmitted.
	 */
	public void setResponseData (List<String> pData);

	/**
	 * Get the full transmission message, received as answer to the command 
	 * transmitted.
	 * @return The full transmission message, received as answer to the command 
	 * transmitted
	 */
	public FCommandTransmission getResponseTransmission ();

	/**
	 * Save the full transmission message, received as answer to the command 
	 * transmitted.
	 * @param pMsg The full transmission message, received as answer to the 
	 * command transmitted.
	 */
	public void setResponseTransmission (FCommandTransmission pMsg);	
}
