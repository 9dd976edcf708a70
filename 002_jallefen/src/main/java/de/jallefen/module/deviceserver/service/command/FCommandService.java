/*
 * Forwards commands to a device that is currently connected, found by IMEI through the session
 * manager, using a transmitter fetched fresh from the factory for each call. Raw commands are sent
 * without waiting and report only whether sending worked. PFAL commands block for up to one minute
 * and then return whatever response the command object holds. Both setters have to be called
 * before any send, because neither method checks its collaborators for null.
 */
package de.jallefen.module.deviceserver.service.command;

import de.jallefen.module.deviceserver.command.FNoSessionResponse;
import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.FRawCommand;
import de.jallefen.module.deviceserver.command.IResponse;
import de.jallefen.module.deviceserver.command.transmitter.FTransmitter;
import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.ObjectFactory;

public class FCommandService
    implements
        ICommandService
{
    private ObjectFactory<FTransmitter>     mTransmitterFactory;
    private FServerSessionManager           mServerSessionManager;
    
    @Override
    public boolean sendCommand(long pImei, String pCommand)
    {
        FAbstractSession        tSession;
        FTransmitter            tTransmitter;
        
        // No session means the device is not connected; the method reports false and does not
        // build a command.
        tSession = mServerSessionManager.getServerSession(pImei);
        
        if (tSession == null)
            return false;
        
        // The same transmitter instance is handed to the command as well, so each command is
        // paired with the transmitter that sends it.
        tTransmitter = mTransmitterFactory.getObject();
        
        return tTransmitter.send(
            tSession,
            new FRawCommand(
                tSession,
                pCommand,
                tTransmitter));
    }

    @Override
    public IResponse sendPfalCommand(long pImei, String pCommand)
    {
        FAbstractSession        tSession;
        FPfalCommand            tCommand;
        FTransmitter            tTransmitter;

        tSession = mServerSessionManager.getServerSession(pImei);

        // A dedicated response object lets callers tell a missing session apart from a command
        // result without checking for null.
        if (tSession == null)
            return new FNoSessionResponse();
        
        tTransmitter = mTransmitterFactory.getObject();
        
        tCommand = new FPfalCommand(
            tSession,
            pCommand,
            tTransmitter);
        
        // Waits at most 60000 ms (one minute converted to milliseconds, which fits in an int); the
        // result is then read from the command, not from this call.
        tTransmitter.sendAndWait(
            tSession,
            tCommand,
            (int)TimeUnit.MINUTES.toMillis(1));
        
        return tCommand.getResponse();
    }

    public void setTransmitterFactory(ObjectFactory<FTransmitter> pTransmitterFactory)
    {
        mTransmitterFactory = pTransmitterFactory;
    }

    public void setServerSessionManager(FServerSessionManager pServerSessionManager)
    {
        mServerSessionManager = pServerSessionManager;
    }
}
