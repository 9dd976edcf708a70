package de.jallefen.app.version;

/**
 * The default version of an application, used until the application sets its
 * own (e.g. a {@link FMavenVersion}). The version number is taken from the
 * manifest of the jar holding this class, if there is one.
 */
public class FVersion implements IVersion {

	private static final String DEFAULT_NAME = "Jallefen";
	private static final String DEFAULT_VERSION = "unknown";

	private String mName = DEFAULT_NAME;

	private String mVersionNumber = DEFAULT_VERSION;

	private String mCompany = "Example Devices Inc.";

	/**
	 * Creates the default version.
	 */
	public FVersion() {
		Package tPackage = getClass().getPackage();
		if (tPackage != null) {
			if (tPackage.getImplementationTitle() != null) {
				mName = tPackage.getImplementationTitle();
			}
			if (tPackage.getImplementationVersion() != null) {
				mVersionNumber = tPackage.getImplementationVersion();
			}
		}
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getCompany() {
		return mCompany;
	}

	@Override
	public String getVersion() {
		return mVersionNumber;
	}

	@Override
	public String getCompleteVersion() {
		return mVersionNumber;
	}

	@Override
	public String getCompleteName() {
		StringBuilder tName = new StringBuilder();
		tName.append(getName());
		tName.append(" - ");
		tName.append(getVersion());
		return tName.toString();
	}

}
