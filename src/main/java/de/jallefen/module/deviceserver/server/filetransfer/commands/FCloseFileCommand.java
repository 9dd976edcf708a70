/*
 * Builds the device command that stops a file upload: a text command sent through the given
 * session, with replies routed to the given receiver.
 */
package de.jallefen.module.deviceserver.server.filetransfer.commands;

import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.session.FAbstractSession;

/**
 * close file command
 * 
 */
public class FCloseFileCommand extends FPfalCommand implements IFileTransferCommand
{
    /** command string */
    private static final String COMMAND = "File.StopUpload,";
    
    
    /**
     * constructor
     * 
     * @param pFile
     * @param pSession
     * @param pReceiver
     */
    public FCloseFileCommand(int pFile, FAbstractSession pSession, ICommandReceiver pReceiver)
    {
        // The file number follows the comma, so file 3 gives "File.StopUpload,3".
        super(pSession, COMMAND + pFile, pReceiver);
    }
}
