/*
 * Builds the version of a BIOS resource from three required numeric properties, major, minor and
 * micro, and renders it as dotted text. setVersionProperties parses each number onto the given
 * FResourceVersion and then calls getVersion, so after a successful call the stored version string
 * matches the parsed numbers.
 */
package de.jallefen.module.deviceserver.resources.resource.version.handler;

import de.jallefen.module.deviceserver.resources.resource.version.FInvalidVersionPropertyException;
import de.jallefen.module.deviceserver.resources.resource.version.FResourceVersion;

import java.util.Properties;

public class FBiosVersionHandler extends FAbstractVersionHandler {
	
	@Override
    public String getVersion(FResourceVersion pVersion) {
        StringBuilder tVersion = new StringBuilder();
        tVersion.append(pVersion.getMajor());
        tVersion.append(".");
        tVersion.append(pVersion.getMinor());
        tVersion.append(".");
        tVersion.append(pVersion.getMicro());
        
        return tVersion.toString();
	}
	
	@Override
	public void setVersionProperties(FResourceVersion pVersion, Properties pVersionProperties) throws FInvalidVersionPropertyException {
		String tMajorValue = pVersionProperties.getProperty(VERSION_PROPERTY_MAJOR);
		if ((tMajorValue == null) || (tMajorValue.length() == 0)) {
			throw new FInvalidVersionPropertyException(VERSION_PROPERTY_MAJOR, "property not found or empty");
		}
		try {
			pVersion.setMajor(Integer.parseInt(tMajorValue));
		} catch (NumberFormatException tException) {
			throw new FInvalidVersionPropertyException(VERSION_PROPERTY_MAJOR, "invalid value " + tMajorValue, tException);
		}

		String tMinorValue = pVersionProperties.getProperty(VERSION_PROPERTY_MINOR);
		if ((tMinorValue == null) || (tMinorValue.length() == 0)) {
			throw new FInvalidVersionPropertyException(VERSION_PROPERTY_MINOR, "property not found or empty");
		}
		try {
			pVersion.setMinor(Integer.parseInt(tMinorValue));
		} catch (NumberFormatException tException) {
			throw new FInvalidVersionPropertyException(VERSION_PROPERTY_MINOR, "invalid value " + tMinorValue, tException);
		}

		String tMicroValue = pVersionProperties.getProperty(VERSION_PROPERTY_MICRO);
		if ((tMicroValue == null) || (tMicroValue.length() == 0)) {
			throw new FInvalidVersionPropertyException(VERSION_PROPERTY_MICRO, "property not found or empty");
		}
		try {
			pVersion.setMicro(Integer.parseInt(tMicroValue));
		} catch (NumberFormatException tException) {
			throw new FInvalidVersionPropertyException(VERSION_PROPERTY_MICRO, "invalid value " + tMicroValue, tException);
		}
		
		// Runs last, once all three numbers are set, so the composed string reflects the values
		// from this call.
		pVersion.setVersion(getVersion(pVersion));
	}
}
