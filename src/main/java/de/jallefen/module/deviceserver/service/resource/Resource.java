package de.jallefen.module.deviceserver.service.resource;

/**
 * A resource the device server can upload to a device (firmware, configuration, AGPS data, command), as the
 * service layer sees it.
 */
public interface Resource {

	/**
	 * Returns the key of the resource, unique within the server.
	 *
	 * @return the resource key
	 */
	String getResourceKey();

	/**
	 * Returns the name of the resource type.
	 *
	 * @return the resource type or null
	 */
	String getResourceType();

	/**
	 * Returns the name of the device class the resource is meant for.
	 *
	 * @return the device class or null
	 */
	String getDeviceClass();

	/**
	 * Returns the name of the device type the resource is meant for.
	 *
	 * @return the device type or null
	 */
	String getDeviceType();

	/**
	 * Returns the version of the resource.
	 *
	 * @return the version
	 */
	String getVersion();
}
