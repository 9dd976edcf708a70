/*
 * Callbacks through which a FileTransferUpload reports its start and its end, finished or aborted,
 * each passing the upload itself.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader;

public interface FileTransferUploadListener {
    
    void uploadStarted(FileTransferUpload upload);
    
    void uploadFinished(FileTransferUpload upload);
    
    void uploadAborted(FileTransferUpload upload);

}
