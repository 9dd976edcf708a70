/*
 * Holds the upload file handlers that the transfer step runs. It is a HashSet, so a handler
 * instance added twice is kept once.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.filehandler;

import java.util.Collection;
import java.util.HashSet;

public final class FileTransferUploadFileHandlerProvider {

    private final Collection<FileTransferUploadFileHandler> handlers = new HashSet<>();

    public void addHandler(FileTransferUploadFileHandler pHandler) {
        this.handlers.add(pHandler);
    }

    public Collection<FileTransferUploadFileHandler> getHandlers() {
        return this.handlers;
    }

    /**
     * Adds to the current handlers rather than replacing them.
     */
    public void setHandlers(
            Collection<FileTransferUploadFileHandler> pHandlers) {
        this.handlers.addAll(pHandlers);
    }

}
