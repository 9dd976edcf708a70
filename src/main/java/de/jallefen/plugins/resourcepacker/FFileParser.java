/*
 * Splits a firmware file name of the form name_major.minor.micro_stateBuild.ext into string fields
 * that callers read through the getters after parse. parse stores the file, clears every field,
 * takes the version from the second underscore token and the state and build from the third, then
 * splits the version at its dots. Any field the name does not supply stays an empty string.
 */
package de.jallefen.plugins.resourcepacker;

import de.jallefen.module.deviceserver.resources.resource.FPackageResource;

import java.io.File;
import java.util.StringTokenizer;

/**
 * This class takes a file and parses it into its pieces of information
 * (firmware-file). E.g version, state, file, etc.
 * 
 */
@SuppressWarnings("nls")
public class FFileParser {

	private String mMajor = "";
	private String mMinor = "";
	private String mMicro = "";
	private String mBuild = "";
	private String mState = "";
	private String mVersion = "";

	private File mFile;
	private FPackageResource mResource;

	public FFileParser() {

	}
	
	/**
	 * Takes a given file and parses its name depending on its underscores (_)
	 * and dots (.). The name is expected to look like
	 * name_major.minor.micro_stateBuild.ext
	 **/
	public void parse(File pFile) {
		this.mFile = pFile;
		// Clearing first keeps values from a previously parsed file from surviving when the new
		// name has fewer parts.
		reset();
		String tFileName = pFile.getName();

		setVersionAndState(tFileName);

		String tVersion = null;

		if (getVersion() != null) {
			tVersion = getVersion();
		}

		if (tVersion != null) {
			StringTokenizer tTokenizer = new StringTokenizer(tVersion, ".", false);

			if (tTokenizer.hasMoreTokens()) {
				setMajor(tTokenizer.nextToken().trim());
			}

			if (tTokenizer.hasMoreTokens()) {
				setMinor(tTokenizer.nextToken().trim());
			}

			if (tTokenizer.hasMoreTokens()) {
				setMicro(tTokenizer.nextToken().trim());
			}
		}
	}

	private void reset() {
		setMajor("");
		setVersion("");
		setMicro("");
		setMinor("");
		setState("");
		setBuild("");
	}

	/**
	 * StringTokenizer drops empty tokens, so doubled underscores collapse, and extra underscores
	 * shift the fields: my_fw_1.2_beta4.bin gives version fw and build 1.
	 */
	private void setVersionAndState(String pFileName) {
		StringTokenizer tTokenizer = new StringTokenizer(pFileName, "_",
				false);

		if (tTokenizer.hasMoreTokens()) {
			tTokenizer.nextToken().trim();
		}

		if (tTokenizer.hasMoreTokens()) {
			setVersion(tTokenizer.nextToken().trim());
		}

		if (tTokenizer.hasMoreTokens()) {
			String tStateString = tTokenizer.nextToken().trim();
			// Everything from the first dot on is cut off, so fw_1.2.3_beta45.bin passes beta45
			// on; a third token without any dot sets neither state nor build.
			if (tStateString.indexOf(".") != -1) {
				String tState = tStateString.substring(0, tStateString.indexOf("."));
				parseState(tState);
			}
		}
	}

	/**
	 * The first digit splits the string: beta45 gives state beta and build 45, a leading digit
	 * gives an empty state, and a string with no digit leaves both empty.
	 */
	private void parseState(String pState) {
		if (!pState.equals("")) {
			for (int i = 0; i < pState.length(); i++) {
				if (!Character.isDigit(pState.charAt(i))) {
					continue;
				} else {
					setBuild(pState.substring(i));
					setState(pState.substring(0, i));
					break;
				}
			}
		}
	}

	public synchronized String getMajor() {
		return this.mMajor;
	}

	public synchronized void setMajor(String pMajor) {
		this.mMajor = pMajor;
	}

	public synchronized String getMinor() {
		return this.mMinor;
	}

	public synchronized void setMinor(String pMinor) {
		this.mMinor = pMinor;
	}

	public synchronized String getMicro() {
		return this.mMicro;
	}

	public synchronized void setMicro(String pMicro) {
		this.mMicro = pMicro;
	}

	public synchronized String getState() {
		return this.mState;
	}

	public synchronized void setState(String pState) {
		this.mState = pState;
	}

	public synchronized String getVersion() {
		return this.mVersion;
	}

	public synchronized void setVersion(String pVersion) {
		this.mVersion = pVersion;
	}


	public synchronized String getBuild() {
		return this.mBuild;
	}

	public synchronized void setBuild(String pBuild) {
		this.mBuild = pBuild;
	}

	public synchronized File getFile() {
		return this.mFile;
	}

	public synchronized void setFile(File pFile) {
		this.mFile = pFile;
	}

}
