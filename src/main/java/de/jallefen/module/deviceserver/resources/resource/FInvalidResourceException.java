/*
 * Signals a resource that cannot be used or loaded. The message can name a resource, or a package
 * together with a resource type. The type-based constructors need a non-null type, because its
 * value is read while the message is built.
 */
package de.jallefen.module.deviceserver.resources.resource;

import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;

public class FInvalidResourceException extends FResourceException {

	private static final long serialVersionUID = 4325888046901016014L;

	public FInvalidResourceException(String pMessage) {
		super(pMessage);
	}
	
	public FInvalidResourceException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}

	public FInvalidResourceException(String pResourcePackage, EResourceType pResourceType, String pMessage) {
		super("resource package [" + pResourcePackage + "] - resource type [" + pResourceType.getResourceValue() + "]: " + pMessage);
	}
	
	public FInvalidResourceException(String pResourcePackage, EResourceType pResourceType, String pMessage, Throwable pCause) {
		super("resource package [" + pResourcePackage + "] - resource type [" + pResourceType.getResourceValue() + "]: " + pMessage, pCause);
	}
	
	/**
	 * String.valueOf lets a null resource through as "null", which matters because addResource
	 * throws this exception for a null resource.
	 */
	public FInvalidResourceException(FAbstractResource pResource, String pMessage) {
		super(String.valueOf(pResource), pMessage);
	}
	
	public FInvalidResourceException(FAbstractResource pResource, String pMessage, Throwable pCause) {
		super(String.valueOf(pResource), pMessage, pCause);
	}

}
