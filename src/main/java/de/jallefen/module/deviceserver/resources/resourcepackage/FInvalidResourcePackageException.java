/*
 * Signals that a resource package, or a resource inside it, cannot be used. The constructors
 * prefix the message with the package's name and, when one is given, the resource's name.
 */
package de.jallefen.module.deviceserver.resources.resourcepackage;

import de.jallefen.module.deviceserver.resources.resource.FAbstractResource;

public class FInvalidResourcePackageException extends FResourcePackageException {

	private static final long serialVersionUID = 2759086627762733040L;

	public FInvalidResourcePackageException(String pMessage) {
		super(pMessage);
	}

    public FInvalidResourcePackageException(String pMessage, Throwable pCause) {
    	super(pMessage, pCause);
    }

    /**
     * Reads the name from the package object itself, so the package argument must be non-null.
     */
    public FInvalidResourcePackageException(FResourcePackage pResourcePackage, String pMessage) {
		super("resource package [" + pResourcePackage.getPackageName() + "]: " + pMessage);
	}
	
    public FInvalidResourcePackageException(FResourcePackage pResourcePackage, String pMessage, Throwable pCause) {
    	super("resource package [" + pResourcePackage.getPackageName() + "]: " + pMessage, pCause);
    }

    /**
     * With package a.zip, a resource named fw and the message bad, the message becomes "resource
     * package [a.zip] - resource [fw]: bad".
     */
    public FInvalidResourcePackageException(FResourcePackage pResourcePackage, FAbstractResource pResource, String pMessage) {
		super("resource package [" + pResourcePackage.getPackageName() + "] - resource [" +  pResource.getName() + "]: " + pMessage);
	}

    public FInvalidResourcePackageException(FResourcePackage pResourcePackage, FAbstractResource pResource, String pMessage, Throwable pCause) {
    	super("resource package [" + pResourcePackage.getPackageName() + "] - resource [" + pResource.getName() + "]: " + pMessage, pCause);
    }
}
