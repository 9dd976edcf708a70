/*
 * Reads version data from the pom.properties resource under /META-INF/maven/<group>/<artifact>,
 * with the group defaulting to de.jallefen. The constructor reads the resource once and the
 * getters only return the stored strings. getName falls back to the artifact when no name is set,
 * and getCompleteName joins name and version with " - ".
 */
package de.jallefen.app.version;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class FMavenVersion implements IVersion {

	private static final String PATH_PREFIX = "/META-INF/maven/";
	private static final String PATH_POSTFIX = "/pom.properties";
	
	private String mName;
	private String mArtifact;
	
	private String mVersionTimestamp = "";

	private String mVersionNumber = "";

	private String mCompany = "Example Devices Ltd";
	
	public FMavenVersion(String pArtifact) {
		this("de.jallefen", pArtifact);
	}

	public FMavenVersion(String pGroupId, String pArtifact) {
		String tPropertiesPath = 
				PATH_PREFIX + pGroupId + "/" + pArtifact + PATH_POSTFIX;
		// Any failure, such as an absent resource, is swallowed, which leaves the timestamp and
		// version empty while the artifact is already set.
		try {
			mArtifact = pArtifact;
			InputStream tResourceStream = getResourceAsStream(tPropertiesPath);
			LineNumberReader tReader =
					new LineNumberReader(new InputStreamReader(tResourceStream));
			/* skip comment */
			tReader.readLine();
			// The second line is taken as the timestamp, with its first character cut off.
			mVersionTimestamp = tReader.readLine().substring(1);
			String line;
			while (null != (line = tReader.readLine())) {
				// Splits on '=' with optional spaces or tabs around it, so "version = 1.2" gives
				// key version and value 1.2.
				String[] parts = line.split("[ \t]*=[ \t]*");
				if ("version".equals(parts[0])) {
					mVersionNumber = parts[1];
					break;
				}
			}
			tReader.close();			
			tResourceStream.close();
		} catch (Exception ex) {
		}
	}

	@Override
	public String getCompany() {
		return mCompany;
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

	/**
	 * Subclasses can override this to supply the properties from another stream.
	 */
	protected InputStream getResourceAsStream(String pPropertiesPath) {
		return this.getClass().getResourceAsStream(pPropertiesPath);
	}

	public String getArtifact() {
		return mArtifact;
	}

	@Override
	public String getVersion() {
		return mVersionNumber;
	}

	public String getVersionTimestamp() {
		return mVersionTimestamp;
	}

	@Override
	public final String getName() {
		if (mName == null || mName.isEmpty()) {
			return mArtifact;
		} else {
			return mName;
		}
	}

	public final void setName(String pName) {
		mName = pName;
	}
	
}
