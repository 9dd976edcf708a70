/*
 * Callbacks the upload process invokes at its stages, each receiving the shared upload data. The
 * requesters here call packetReceived after every CRC-checked packet, from worker threads when the
 * parallel requester is used.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.listener;

import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploadData;

public interface FileTransferUploadStateMachineListener {

    void fileSizeReceived(FileTransferUploadData uploadData);    
    void packetReceived(FileTransferUploadData uploadData);	
	void fileReceived(FileTransferUploadData uploadData);
	
	void resumed(FileTransferUploadData uploadData);
	void notResumed(FileTransferUploadData uploadData);

	void fileTransferred(FileTransferUploadData uploadData);
	void fileClosed(FileTransferUploadData uploadData);
	void finished(FileTransferUploadData uploadData);
	void failed(FileTransferUploadData uploadData);
}
