/*
 * Names the events that drive an upload. The handler's transition annotations use the same event
 * names to decide which states accept each event and where it leads.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.statemachine;

import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploadData;

public interface FileTransferUploadStateMachine {

    public void resume(FileTransferUploadData pUploadData);

    public void requestFileSize(FileTransferUploadData pUploadData);

    public void requestFile(FileTransferUploadData pUploadData);

    public void transferFile(FileTransferUploadData pUploadData);

    public void closeFile(FileTransferUploadData pUploadData);

    public void finish(FileTransferUploadData pUploadData);

    public void abort(FileTransferUploadData pUploadData);

}
