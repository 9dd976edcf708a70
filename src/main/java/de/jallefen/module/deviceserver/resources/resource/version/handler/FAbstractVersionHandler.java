package de.jallefen.module.deviceserver.resources.resource.version.handler;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.resources.resource.info.FResourceInfo;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;
import de.jallefen.module.deviceserver.resources.resource.version.FInvalidVersionPropertyException;
import de.jallefen.module.deviceserver.resources.resource.version.FResourceVersion;

import java.util.Properties;

/**
 * Base for handlers that fill an FResourceVersion from version properties and render it as a
 * string. Obtain a subclass through getVersionHandler rather than constructing one directly.
 */
public abstract class FAbstractVersionHandler {
	
	/**
	 * Created with getClass(), so the logger is named after the concrete handler subclass.
	 */
	protected FLogger mLogger = FLoggerFactory.getLogger(getClass());
	
	public static final String	VERSION_PROPERTY_STRING		= "version";
	public static final String	VERSION_PROPERTY_MAJOR 		= "major";
	public static final String	VERSION_PROPERTY_MINOR 		= "minor";
	public static final String	VERSION_PROPERTY_MICRO 		= "micro";
	public static final String	VERSION_PROPERTY_BUILD		= "build";
	public static final String	VERSION_PROPERTY_STATE		= "state";
	public static final String	VERSION_PROPERTY_STATENO	= "stateno";
	public static final String	VERSION_PROPERTY_VARIANT	= "variant";
	
	/**
	 * Returns a version handler for a certain resource type.
	 * @param pResourceType valid resource type
	 * @return resource type specific version handler
	 */
	public static final FAbstractVersionHandler getVersionHandler(EResourceType pResourceType) {
		// Only FIRMWARE and BIOS get their own handler. Every other type, UNKNOWN included, uses
		// the simple handler that reads the single "version" property. A null type throws
		// NullPointerException at this switch.
		switch (pResourceType) {
		case FIRMWARE:
			return new FFirmwareVersionHandler();
		case BIOS:
			return new FBiosVersionHandler();
		default:
			return new FSimpleVersionHandler();
		}
	}

	/**
	 * Returns an resource type specific version handler for a given resource.
	 * @param pResourceInfo specific version handler of type pResourceInfo.getResourceType()
	 * @return resource type specific version handler
	 */
	public static final FAbstractVersionHandler getVersionHandler(FResourceInfo pResourceInfo) {
		// Null resource info is treated like UNKNOWN, which yields the simple handler.
		if (pResourceInfo == null) {
			return FAbstractVersionHandler.getVersionHandler(EResourceType.UNKNOWN);
		}
		return FAbstractVersionHandler.getVersionHandler(pResourceInfo.getResourceType());
	}
	
	abstract public void setVersionProperties(FResourceVersion pVersion, Properties pVersionProperties) throws FInvalidVersionPropertyException;
	
	abstract public String getVersion(FResourceVersion pVersion);
}
