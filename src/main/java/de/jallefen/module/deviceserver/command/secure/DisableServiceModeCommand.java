/*
 * Builds a secure command with command byte 0x0F and the single data byte 1. SecureCommand does
 * the encoding and framing, and getClassName returns a fixed name.
 */
package de.jallefen.module.deviceserver.command.secure;

import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.session.FAbstractSession;

public class DisableServiceModeCommand extends SecureCommand
{
    public DisableServiceModeCommand(FAbstractSession pSession, ICommandReceiver pReceiver)
    {
        super(pSession, pReceiver, (byte) 0x0F, new byte[] {1});
    }

    @Override
    public String getClassName()
    {
        return "DisableServiceModeCommand";
    }

}
