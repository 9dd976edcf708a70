package de.jallefen.module.deviceserver.server.filetransfer.deviceupload.filehandler;

import java.io.File;

/**
 * simple implementation for the FileSystem
 */
public class FFileSystemFileHandler implements IFileHandler {

    /** folder for all uploaded files */
    private File mFolder = new File(System.getProperty("user.dir"), "./resource/filetransfer");

    @Override
    public boolean handleData(long pImei, byte[] pData) {
        checkFolder();


        return false;
    }

    /**
     * check if upload folder exists, and if not generate
     */
    private void checkFolder() {
        // The folder is resolved against the working directory; mkdirs also creates missing
        // parents, and a failure throws IllegalStateException.
        if (!mFolder.exists()) {
            if (!mFolder.mkdirs()) {
                throw new IllegalStateException("");
            }
        }
    }
}
