/*
 * Models a command as a resource with no data. Its key and simple name are the fixed prefix
 * followed by the command text, and its version is the bare command text. The resource manager
 * builds these on demand from prefixed keys instead of storing them.
 */
package de.jallefen.module.deviceserver.resources.resource;

import de.jallefen.module.deviceserver.resources.data.FResourceData;
import de.jallefen.module.deviceserver.resources.resource.info.FResourceInfo;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;

import org.springframework.util.Assert;

/**
 * Resource that encapsulates a command.
 * The resource key must be distinct enough to prevent it from being used for other purposes.
 */
public class CommandResource extends FAbstractResource{

	/**
	 * getResourceKey and getSimpleName both prepend this, so the command 'reboot' gets the key
	 * '<COMMAND>:reboot'.
	 */
	public static final String RESOURCE_KEY_PREFIX = "<COMMAND>:";

	static final String MSG_COMMAND_NOT_NULL = "Command must not be null nor empty.";

	private final String command;

	public CommandResource(String command) {
		Assert.hasLength(command, MSG_COMMAND_NOT_NULL);
		this.command = command;
		this.setResourceInfo(new FResourceInfo(EResourceType.COMMAND));
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY_PREFIX + command;
	}

	@Override
	public FResourceData createResourceData() throws FInvalidResourceException {
		// Returns null, since a command carries no payload.
		return null;
	}

	@Override
	public String getSimpleName() {
		return RESOURCE_KEY_PREFIX + command;
	}

	@Override
	public String getVersion() {
		return command;
	}

}
