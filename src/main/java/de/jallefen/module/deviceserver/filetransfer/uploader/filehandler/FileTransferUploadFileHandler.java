/*
 * Contract for consuming a received upload: handleData returns true when this handler dealt with
 * the data.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.filehandler;

import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploadData;

public interface FileTransferUploadFileHandler {

    public boolean handleData(FileTransferUploadData pData);

}
