/*
 * Builds a PFAL command that asks the device for its system time, by passing the fixed text
 * Sys.GetTime to FPfalCommand together with the session and the response receiver.
 */
package de.jallefen.module.deviceserver.command.impl;

import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.session.FAbstractSession;

public class GetTimeCommand extends FPfalCommand
{
    private static final String COMMAND          = "Sys.GetTime";
   

    public GetTimeCommand(FAbstractSession pSession, ICommandReceiver pResponseReceiver)
    {
        super(pSession, COMMAND, pResponseReceiver);
    }
   
   
}
