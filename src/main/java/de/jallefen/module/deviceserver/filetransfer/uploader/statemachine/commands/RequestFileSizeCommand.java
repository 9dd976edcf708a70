/*
 * Builds the File.GetSize command text for one file slot, so slot 2 yields "File.GetSize,2".
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.commands;

public class RequestFileSizeCommand extends FileTransferUploadCommand {

	private static final String COMMAND = "File.GetSize,";
	
	private final int fileSlot;
	
	public RequestFileSizeCommand(int fileSlot) {
		this.fileSlot = fileSlot;
	}

    @Override
    public String getCommandString() {
        return COMMAND + fileSlot;
    }

}
