/*
 * Base exception for resource package errors, a kind of FResourceException. The two-string
 * constructors put the package name in brackets before the message, so package p.zip and message
 * broken give "resource package [p.zip]: broken".
 */
package de.jallefen.module.deviceserver.resources.resourcepackage;

import de.jallefen.module.deviceserver.resources.resource.FResourceException;

public class FResourcePackageException extends FResourceException {

	private static final long serialVersionUID = 2759086627762733040L;

	public FResourcePackageException(String pMessage) {
		super(pMessage);
	}

    public FResourcePackageException(String pMessage, Throwable pCause) {
    	super(pMessage, pCause);
    }

    public FResourcePackageException(String pResourcePackage, String pMessage) {
		super("resource package [" + pResourcePackage + "]: " + pMessage);
	}
	
    public FResourcePackageException(String pResourcePackage, String pMessage, Throwable pCause) {
    	super("resource package [" + pResourcePackage + "]: " + pMessage, pCause);
    }
}
