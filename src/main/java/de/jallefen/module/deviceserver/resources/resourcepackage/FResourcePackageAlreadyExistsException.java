/*
 * Reports that a resource package of the given name already exists, with the message "resource
 * package [name]: already exists".
 */
package de.jallefen.module.deviceserver.resources.resourcepackage;

public class FResourcePackageAlreadyExistsException extends FResourcePackageException {

	private static final long serialVersionUID = -3820234695256992795L;

	public FResourcePackageAlreadyExistsException(String pResourcePackage) {
		super(pResourcePackage, "already exists");
	}
}
