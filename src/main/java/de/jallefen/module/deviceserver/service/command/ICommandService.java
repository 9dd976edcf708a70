/*
 * Checks whether a device has a session, and sends raw or PFAL command text to it.
 */
package de.jallefen.module.deviceserver.service.command;

import de.jallefen.module.deviceserver.command.IResponse;

public interface ICommandService {

	public boolean isReachable(long pImei);

	public boolean sendCommand(long pImei, String pCommand);

	public IResponse sendPfalCommand(long pImei, String pCommand);

}
