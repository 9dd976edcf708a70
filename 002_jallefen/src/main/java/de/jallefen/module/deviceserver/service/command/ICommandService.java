/*
 * Contract for sending text commands to a connected device identified by its IMEI.
 */
package de.jallefen.module.deviceserver.service.command;

import de.jallefen.module.deviceserver.command.IResponse;

public interface ICommandService
{
    boolean sendCommand(long pImei, String pCommand);
    IResponse sendPfalCommand(long pImei, String pCommand);
}
