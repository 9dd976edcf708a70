package de.jallefen.module.deviceserver.server.filetransfer.deviceupload.filehandler;

import java.util.Set;

/**
 * {@link IFileHandler} should be added here
 */
public interface IFileHandlerProvider {

    /**
     * returns a {@link Set} of {@link IFileHandler}
     */
    Set<IFileHandler> getHandler();
}
