/*
 * Builds the single device command for a small payload. The payload bytes are hex-encoded with
 * FBytes.bytesToHex and placed between the opening quote at the end of COMMAND and a closing
 * quote. The whole payload travels as text inside one command string, and the session and receiver
 * are passed straight on to FPfalCommand.
 */
package de.jallefen.module.deviceserver.filetransfer.downloader.simple;

import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.server.filetransfer.commands.IFileTransferCommand;
import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.util.FBytes;

public class FileTransferSimpleDownloadCommand extends FPfalCommand implements
                                                             IFileTransferCommand {

    private static final String COMMAND = "File.DownloadTiny,\"";

    public FileTransferSimpleDownloadCommand(byte[] data, FAbstractSession session,
                                             ICommandReceiver receiver) {
        super(session, COMMAND + FBytes.bytesToHex(data) + "\"", receiver);
    }
}
