package de.jallefen.module.deviceserver.server.filetransfer.deviceupload.filehandler;

import java.util.HashSet;
import java.util.Set;

/**
 * simple implementation for a {@link IFileHandlerProvider}
 */
public class FFileHandlerProvider implements IFileHandlerProvider {

    /**
     * A HashSet keeps one entry per equal handler, and its iteration order is not defined.
     */
    private Set<IFileHandler> mHandler = new HashSet<IFileHandler>();

    /**
     * Adds a {@link IFileHandler} to the provider
     * 
     * @param pHandler
     */
    public void addHandler(IFileHandler pHandler) {
        mHandler.add(pHandler);
    }

    @Override
    public Set<IFileHandler> getHandler() {
        // This returns the field itself, so callers see and can change the live set.
        return mHandler;
    }
}
