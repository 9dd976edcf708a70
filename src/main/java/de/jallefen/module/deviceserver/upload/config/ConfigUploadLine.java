/*
 * Immutable holder for one configuration line's text, compared by identity.
 */
package de.jallefen.module.deviceserver.upload.config;

public class ConfigUploadLine {
	
	private final String line;

	public ConfigUploadLine(String pLine) {
		line = pLine;
	}

	public String getLine() {
		return line;
	}
	
}
