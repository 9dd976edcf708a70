/*
 * Builds the File.StopUpload command text for one file slot, so slot 3 yields "File.StopUpload,3".
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.commands;

public class CloseFileCommand extends FileTransferUploadCommand {

	private static final String COMMAND = "File.StopUpload,";
	
	private final int fileSlot;
	
	public CloseFileCommand(int fileSlot) {
		this.fileSlot = fileSlot;
	}

    @Override
    public String getCommandString() {
        return COMMAND + fileSlot;
    }

}
