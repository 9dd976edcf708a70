/*
 * Contract for fetching a whole file from a device into the upload data. Implementations report
 * progress to the listener and return one outcome code.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.requester;

import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploadData;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.listener.FileTransferUploadStateMachineListener;

public interface FileTransferUploadFileRequester {

    final String READ_ERROR = "read failure @ offset";

    FileRequesterResult request(FileTransferUploadData uploadData, FileTransferUploadStateMachineListener listener);

}
