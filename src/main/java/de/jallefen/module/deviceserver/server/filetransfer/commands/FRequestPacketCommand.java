/*
 * Builds the device command that asks for one packet of a file at a given offset, sent through the
 * session, with the reply going to the receiver.
 */
package de.jallefen.module.deviceserver.server.filetransfer.commands;

import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.session.FAbstractSession;

/**
 * request packet command
 * 
 */
public class FRequestPacketCommand extends FPfalCommand implements IFileTransferCommand
{
    /** command string */
    private static final String COMMAND = "File.GetPacket,";
    
    
    /**
     * constructor
     * 
     * @param pFile
     * @param pOffset
     * @param pSession
     * @param pReceiver
     */
    public FRequestPacketCommand(int pFile, int pOffset, FAbstractSession pSession, ICommandReceiver pReceiver)
    {
        // File and offset become two comma-separated fields, so file 2 at offset 512 gives
        // "File.GetPacket,2,512".
        super(pSession, COMMAND + pFile + "," + pOffset, pReceiver);
    }
}
