/*
 * Builds a PFAL command that sets the device clock to the server's current UTC time and then runs
 * GPS.Nav.SaveLastValid, both sent as one command string.
 */
package de.jallefen.module.deviceserver.command.impl;

import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.session.FAbstractSession;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class SetCurrentTimeCommand extends FPfalCommand
{
    /**
     * The %s is filled with the date and the time joined by a comma, laid out as
     * day.month.year,hour:minute:second in 24-hour form.
     */
    private static final String COMMAND = "Sys.SetTime,%s;GPS.Nav.SaveLastValid";
    
    /**
     * The timestamp is read once, here in the constructor, so a command that is built now and sent
     * later carries the earlier time.
     */
    public SetCurrentTimeCommand(FAbstractSession pSession, ICommandReceiver pResponseReceiver)
    {
        // the device time is set to the current UTC time
        super(pSession,String.format(COMMAND, ZonedDateTime.now(ZoneId.of("UTC")).format(DateTimeFormatter.ofPattern("dd.MM.yyyy,HH:mm:ss"))), pResponseReceiver);
    }
}
