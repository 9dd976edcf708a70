/*
 * A resource stored as one entry inside a resource package file. Its key is derived from the
 * package file path, the entry name and a CRC, and its data is loaded by a resource data reader.
 */
package de.jallefen.module.deviceserver.resources.resource;

import de.jallefen.module.deviceserver.resources.data.FResourceData;
import de.jallefen.module.deviceserver.resources.data.FResourceDataReader;
import de.jallefen.module.deviceserver.resources.resource.descriptor.FResourceDescriptor;
import de.jallefen.module.deviceserver.resources.resourcepackage.FResourcePackage;
import de.jallefen.util.FBase64Coder;

public class FPackageResource extends FAbstractResource {

	private FResourcePackage mResourcePackage;
	
	private FResourceDescriptor mResourceDescriptor;
	
	private String mResourceEntry;
	
	private String mCrc;

	/**
	 * Builds "absolutePath#entry#crc", for example "/srv/res/a.zip#img/icon.png#1a2b", and
	 * Base64-encodes it. Equal path, entry and CRC give equal keys. The package must be set first,
	 * or the call fails. A null entry or CRC is appended as "null".
	 */
	@Override
	public String getResourceKey() {
		StringBuilder tKey = new StringBuilder(64);
		tKey.append(mResourcePackage.getResourcePackage().getAbsolutePath());
		tKey.append('#');
		tKey.append(mResourceEntry);
		tKey.append('#');
		tKey.append(mCrc);
		return FBase64Coder.encodeString(tKey.toString());
	}
	
	/**
	 * Reads fresh data on each call and rewraps any reader failure as an invalid-resource
	 * exception that carries this resource.
	 */
	@Override
	public FResourceData createResourceData() throws FInvalidResourceException {
		FResourceDataReader tDataReader = new FResourceDataReader();
		
		FResourceData tResourceData = null;
		try {
			tResourceData = tDataReader.read(this);
		} catch (FResourceException tException) {
			throw new FInvalidResourceException(this, "failed to load resource data from resource", tException);
		}
		
		return tResourceData;
	}
	
	@Override
	public String getSimpleName() {
		return mResourceEntry;
	}

	public FResourcePackage getResourcePackage() {
		return mResourcePackage;
	}

	public void setResourcePackage(FResourcePackage pResourcePackage) {
		mResourcePackage = pResourcePackage;
	}

	public final FResourceDescriptor getResourceDescriptor() {
		return mResourceDescriptor;
	}

	public final void setResourceDescriptor(FResourceDescriptor pResourceDescriptor) {
		mResourceDescriptor = pResourceDescriptor;
	}

	public final String getResourceEntry() {
		return mResourceEntry;
	}

	public final void setResourceEntry(String pResourceEntry) {
		mResourceEntry = pResourceEntry;
	}

	public final String getCrc() {
		return mCrc;
	}

	public final void setCrc(String pCrc) {
		mCrc = pCrc;
	}

}
