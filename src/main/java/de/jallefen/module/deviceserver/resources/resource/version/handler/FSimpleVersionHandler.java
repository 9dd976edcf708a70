/*
 * Treats a version as one opaque string: setVersionProperties copies the required version property
 * into FResourceVersion unchanged, and getVersion returns whatever string is stored there.
 */
package de.jallefen.module.deviceserver.resources.resource.version.handler;

import de.jallefen.module.deviceserver.resources.resource.version.FInvalidVersionPropertyException;
import de.jallefen.module.deviceserver.resources.resource.version.FResourceVersion;

import java.util.Properties;

public class FSimpleVersionHandler extends FAbstractVersionHandler {
	
	@Override
    public String getVersion(FResourceVersion pVersion) {
		return pVersion.getVersion();
	}

	@Override
	public void setVersionProperties(FResourceVersion pVersion, Properties pVersionProperties) throws FInvalidVersionPropertyException {

		String tVersion = pVersionProperties.getProperty(VERSION_PROPERTY_STRING);
		// Only an absent or empty value is rejected; no format is checked, so any non-empty text
		// is accepted.
		if ((tVersion == null) || (tVersion.length() == 0)) {
			throw new FInvalidVersionPropertyException(VERSION_PROPERTY_STRING, "property not found or empty");
		}
		
		pVersion.setVersion(tVersion);
	}
}
