/*
 * Builds a secure command with the same command byte 0x0F as DisableServiceModeCommand but the
 * single data byte 0. SecureCommand does the encoding and framing.
 */
package de.jallefen.module.deviceserver.command.secure;

import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.session.FAbstractSession;

public class EnableServiceModeCommand extends SecureCommand
{
    public EnableServiceModeCommand(FAbstractSession pSession, ICommandReceiver pReceiver)
    {
        super(pSession, pReceiver, (byte) 0x0F, new byte[] {0});
    }

    @Override
    public String getClassName()
    {
        return "EnableServiceModeCommand";
    }

}
