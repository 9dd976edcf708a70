/*
 * Builds the device command that asks for a file's size: a text command sent through the given
 * session, with the reply routed to the given receiver.
 */
package de.jallefen.module.deviceserver.server.filetransfer.commands;

import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.session.FAbstractSession;

/**
 * request file size command
 * 
 */
public class FRequestFileSizeCommand extends FPfalCommand implements IFileTransferCommand
{
    /** command string */
    private static final String COMMAND = "File.GetSize,";
    
    
    /**
     * constructor
     * 
     * @param pFile
     * @param pSession
     * @param pReceiver
     */
    public FRequestFileSizeCommand(int pFile, FAbstractSession pSession, ICommandReceiver pReceiver)
    {
        // The file number follows the comma, so file 7 gives "File.GetSize,7".
        super(pSession, COMMAND + pFile, pReceiver);
    }
}
