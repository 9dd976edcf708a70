/*
 * Builds the File.GetPacket command, which asks for a file slot's data starting at a byte offset.
 * Slot 1 at offset 2501 yields "File.GetPacket,1,2501", and the getters expose both values.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.commands;

public class RequestPacketCommand extends FileTransferUploadCommand {

	private static final String COMMAND = "File.GetPacket,";
	
	private final int fileSlot;
	private final int offset;
	
	public RequestPacketCommand(int fileSlot, int offset) {
		this.fileSlot = fileSlot;
		this.offset = offset;
	}

    @Override
    public String getCommandString() {
        return COMMAND + fileSlot + "," + offset;
    }

    public int getFileSlot() {
		return fileSlot;
	}

	public int getOffset() {
		return offset;
	}
	
}
