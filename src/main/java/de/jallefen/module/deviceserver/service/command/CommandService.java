/*
 * Sends device commands singly, in batches, as an asynchronous job identified by a returned
 * number, or as service-mode switches.
 */
package de.jallefen.module.deviceserver.service.command;

import java.util.Collection;

public interface CommandService {

	CommandResponse sendCommand(Command command);

	Collection<CommandResponse> sendCommands(Collection<Command> commands);

	long sendCommand(String imei, Collection<String> commands);

	CommandResponse sendSecureServiceModeOnCommand(long imei);

	CommandResponse sendSecureServiceModeOffCommand(long imei);

}
