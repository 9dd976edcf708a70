package de.jallefen.module.deviceserver.resources.resource;

import de.jallefen.module.deviceserver.resources.data.FResourceData;
import de.jallefen.module.deviceserver.resources.data.FResourceDataReader;
import de.jallefen.module.deviceserver.resources.resource.descriptor.FResourceDescriptor;
import de.jallefen.module.deviceserver.resources.resourcepackage.FResourcePackage;

import java.util.UUID;

/**
 * Represents a resource within a resourcepackage.
 * This objects holds merely a descriptor for this package,
 * the actual data is read into memory only when retrieved with getter.
 */
public class FPackageResource extends FAbstractResource {

	/**
	 * Represents the resource package containing this resource entry.
	 */
	private FResourcePackage mResourcePackage;

	/**
	 * Describes meta data for this resource.
	 */
	private FResourceDescriptor mResourceDescriptor;

	/**
	 * Indentifies the matching resource entry inside the package.
	 * Usually this is the same as the package file entry name.
	 */
	private String mResourceEntry;

	/**
	 * Contains a reference checksum over this resource data.
	 */
	private String mCrc;

	/**
	 * <p>
	 * Creates resourcekey as name based UUID of:
	 * </p>
	 * <p>
	 * resourcepackage-absolute-path + '#' +
	 * resourceentry + '#' +
	 * crc
	 * </p>
	 */
	@Override
	public String getResourceKey() {
		// The key depends on the package file's absolute path, the entry name and the crc. The
		// same three values always give the same key, while moving the file or changing the crc
		// gives a new key. Requires the package to be set; a null entry or crc is appended as
		// "null".
		StringBuilder tKey = new StringBuilder(64);
		tKey.append(mResourcePackage.getResourcePackage().getAbsolutePath());
		tKey.append('#');
		tKey.append(mResourceEntry);
		tKey.append('#');
		tKey.append(mCrc);

		// A name-based UUID gives a fixed-length key. The bytes use the platform default charset.
		return UUID.nameUUIDFromBytes(tKey.toString().getBytes()).toString();
	}

	/**
	 * Loads resource data via dataReader.
	 *
	 * @throws FInvalidResourceException
	 * @see de.jallefen.module.deviceserver.resources.resource.FAbstractResource#createResourceData()
	 */
	@Override
	public FResourceData createResourceData() throws FInvalidResourceException {
		// A new reader loads the data from the package on every call.
		FResourceDataReader tDataReader = new FResourceDataReader();

		FResourceData tResourceData = null;
		try {
			tResourceData = tDataReader.read(this);
		}
		catch (FResourceException tException) {
			// Reader failures are rethrown as FInvalidResourceException carrying this resource.
			throw new FInvalidResourceException(this, "failed to load resource data from resource", tException);
		}

		return tResourceData;
	}

	@Override
	public String getSimpleName() {
		// The simple name is the entry name inside the package.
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
