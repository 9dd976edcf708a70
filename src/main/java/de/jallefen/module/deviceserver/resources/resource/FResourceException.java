/*
 * Base exception for resource failures. Two constructors prefix the message with the affected
 * resource's name.
 */
package de.jallefen.module.deviceserver.resources.resource;

import de.jallefen.module.deviceserver.FDeviceServerException;

public class FResourceException extends FDeviceServerException {

	private static final long serialVersionUID = 2759086627762733040L;

	public FResourceException(String pMessage) {
		super(pMessage);
	}
	
	public FResourceException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}
	
	/**
	 * Produces messages such as "resource [x]:failed", with no space after the colon.
	 */
	public FResourceException(String pResource, String pMessage) {
		super("resource [" + pResource + "]:" + pMessage);
	}
	
	public FResourceException(String pResource, String pMessage, Throwable pCause) {
		super("resource [" + pResource + "]:" + pMessage, pCause);
	}

}
