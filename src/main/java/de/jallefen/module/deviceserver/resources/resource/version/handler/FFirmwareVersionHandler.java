/*
 * Reads a firmware version from properties and renders it as text. Major, minor and micro are
 * required integers, while build, state and state number are optional and applied only when their
 * keys are present. setVersionProperties writes each parsed value onto the given FResourceVersion
 * and finally stores the text that getVersion builds from those values.
 */
package de.jallefen.module.deviceserver.resources.resource.version.handler;

import de.jallefen.module.deviceserver.resources.resource.types.EResourceState;
import de.jallefen.module.deviceserver.resources.resource.version.FInvalidVersionPropertyException;
import de.jallefen.module.deviceserver.resources.resource.version.FResourceVersion;

import java.util.Properties;

public class FFirmwareVersionHandler extends FAbstractVersionHandler {
	
	@Override
    public String getVersion(FResourceVersion pVersion) {
        StringBuilder tVersion = new StringBuilder();
        tVersion.append(pVersion.getMajor());
        tVersion.append(".");
        tVersion.append(pVersion.getMinor());
        tVersion.append(".");
        tVersion.append(pVersion.getMicro());
        
        if (pVersion.getState() != null) {
        	tVersion.append(" ");
        	tVersion.append(pVersion.getState().name());
        	if (pVersion.getStateNo() > 0) { 
            	tVersion.append(pVersion.getStateNo());
        	}
        }
        
        if (pVersion.getBuild() > 0) { 
        	tVersion.append(" ");
        	tVersion.append(pVersion.getBuild());
        }
        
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

		// A build key with an empty value is ignored rather than rejected, and the build is parsed
		// as a long, unlike the int fields.
		if (pVersionProperties.containsKey(VERSION_PROPERTY_BUILD)) {
			String tBuildValue = pVersionProperties.getProperty(VERSION_PROPERTY_BUILD);
			if ((tBuildValue != null) && (tBuildValue.length() > 0)) {
				try {
					pVersion.setBuild(Long.parseLong(tBuildValue));
				} catch (NumberFormatException tException) {
					throw new FInvalidVersionPropertyException(VERSION_PROPERTY_BUILD, "invalid value " + tBuildValue, tException);
				}
			}
		}


		if (pVersionProperties.containsKey(VERSION_PROPERTY_STATE)) {
			String tStateValue = pVersionProperties.getProperty(VERSION_PROPERTY_STATE);
			// Any state text that getSoftwareState maps to UNKNOWN is rejected.
			EResourceState tState = EResourceState.getSoftwareState(tStateValue);
			if (tState == EResourceState.UNKNOWN) {
				throw new FInvalidVersionPropertyException(VERSION_PROPERTY_STATE, "invalid value " + tStateValue);
			} else {
				pVersion.setState(tState);
				// The characters after the first getStateValue().length() characters are parsed as
				// the state number. For a four-character state value and a six-character property,
				// the last two characters must be digits, or the call throws.
				if (tStateValue.length() > tState.getStateValue().length()) {
					String tStateNoValue = tStateValue.substring(tState.getStateValue().length());
					try {
						pVersion.setStateNo(Integer.parseInt(tStateNoValue));
					} catch (NumberFormatException tException) {
						throw new FInvalidVersionPropertyException(VERSION_PROPERTY_STATE, "invalid value for stateno " + tStateNoValue + " attached to state");
					}
				}
			}
		}

		// Handled after the state so that an explicit stateno overrides any number attached to the
		// state text. An empty value fails Integer.parseInt and throws.
		if (pVersionProperties.containsKey(VERSION_PROPERTY_STATENO)) {
			String tStateNoValue = pVersionProperties.getProperty(VERSION_PROPERTY_STATENO);
			try {
				pVersion.setStateNo(Integer.parseInt(tStateNoValue));
			} catch (NumberFormatException tException) {
				throw new FInvalidVersionPropertyException(VERSION_PROPERTY_STATENO, "invalid value " + tStateNoValue);
			}
		}
		
		// Stores the composed text only after every optional field has been applied.
		pVersion.setVersion(getVersion(pVersion));
	}
}
