/*
 * Stores a received upload as a file on local disk, under the JVM temp directory, with one
 * subfolder per device. The constructor creates the base folder once. handleData then creates the
 * device folder if needed, builds a timestamped name and writes the whole byte array. The handler
 * starts inactive, and while inactive it reports success without writing, so it never makes the
 * transfer step fail. Setup and write errors are logged and become a false result rather than an
 * exception.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.filehandler;

import de.jallefen.module.deviceserver.filetransfer.FileTransferConstants;
import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploadData;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferUploadFileHandlerStore
    implements FileTransferUploadFileHandler {

    /**
     * Relative to java.io.tmpdir, not to the working directory.
     */
    final static String DEFAULT_STOREPATH = "jallefen/filetransfer";

    private final static DateFormat DATE_FORMAT =  new SimpleDateFormat("yyyyMMdd_hhmmss");

    private Logger logger;

    private Path storeFolder;

    /**
     * Defaults to false, so nothing is stored until setActive(true) is called.
     */
    private boolean active;

    public FileTransferUploadFileHandlerStore() {
        logger = LoggerFactory.getLogger(getClass());
        // Runs in the constructor, so by the time any upload arrives the folder either exists or
        // storeFolder is null.
        initResourceFolder();
    }

    private void initResourceFolder() {
        logger.info(FileTransferConstants.FILETRANSFER,
                    "Initializing file transfer upload store handler ...");
        logger.info(FileTransferConstants.FILETRANSFER,
                    "   setting store folder to {}", DEFAULT_STOREPATH);
        try {
            final String tmpdir = System.getProperty("java.io.tmpdir");
            storeFolder = Paths.get(tmpdir, DEFAULT_STOREPATH);
            logger.info(FileTransferConstants.FILETRANSFER,
                        "   creating store folder {}", storeFolder);
            // createDirectories also succeeds when the folder already exists, and returns the path
            // used from here on.
            storeFolder = Files.createDirectories(storeFolder);
            logger.info(FileTransferConstants.FILETRANSFER,
                        "  using store folder {}", storeFolder);
        }
        catch (final Exception ex) {
            logger.error(FileTransferConstants.FILETRANSFER,
                         "Failed to create store folder at {}", DEFAULT_STOREPATH, ex);
            // Null marks a failed setup; while active, handleData checks it and refuses every
            // upload.
            storeFolder = null;
        }
    }

    @Override
    public boolean handleData(FileTransferUploadData pData) {
        // An inactive handler opts out: returning true leaves the handlers' combined result
        // unaffected.
        if (!isActive()) {
            return true;
        }
        if (storeFolder == null) {
            logger.error(FileTransferConstants.FILETRANSFER,
                         "[{}] failed to handle upload data, store folder not initialized",
                         pData.getImei());
            return false;
        }
        if (pData.getFileData() == null) {
            logger.error(FileTransferConstants.FILETRANSFER,
                         "[{}] failed to handle upload data, no file data",
                         pData.getImei());
            return false;
        }
        final Path deviceStoreFolder = getDeviceFolder(pData.getImei());
        if (deviceStoreFolder == null) {
            logger.error(FileTransferConstants.FILETRANSFER,
                         "[{}] failed to handle upload data, device store folder not initialized",
                         pData.getImei());
            return false;
        }
        // The name depends on device, current time to the second, and slot; see buildFileName.
        final Path dataStoreFile = deviceStoreFolder
                .resolve(buildFileName(pData));
        // Files.newOutputStream with no options creates the file, or truncates an existing file of
        // the same name.
        try (final OutputStream out =
                Files.newOutputStream(dataStoreFile)) {
            out.write(pData.getFileData());
            out.close();
            return true;
        }
        catch (final Exception ex) {
            logger.error(FileTransferConstants.FILETRANSFER,
                         "[{}] failed to handle upload data", pData.getImei(),
                         ex);
            return false;
        }
    }

    /**
     * Called for each upload; createDirectories is a no-op for an existing folder. Null is
     * returned on failure, so the caller can log and return false.
     */
    private Path getDeviceFolder(final long pImei) {
        final Path deviceFolder = storeFolder.resolve(String.valueOf(pImei));
        try {
            return Files.createDirectories(deviceFolder);
        }
        catch (final Exception ex) {
            logger.error(FileTransferConstants.FILETRANSFER,
                         "[{}] failed to create device store folder {}",
                         pImei, deviceFolder, ex);
            return null;
        }
    }

    /**
     * Gives <imei>-<timestamp>-SLOT<slot>. For example, device 42 uploading slot 1 gives
     * 42-<timestamp>-SLOT1, with the timestamp formatted by DATE_FORMAT at the moment of storing.
     */
    private String buildFileName(final FileTransferUploadData pData) {
        final StringBuilder deviceName = new StringBuilder();
        deviceName.append(pData.getImei());
        deviceName.append("-");
        deviceName.append(DATE_FORMAT.format(new Date()));
        deviceName.append("-");
        deviceName.append("SLOT");
        deviceName.append(pData.getFileSlot());
        return deviceName.toString();
    }

    /**
     * Null when the folder could not be created.
     */
    public Path getStoreFolder() {
        return storeFolder;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Takes effect from the next handleData call, and every change is logged.
     */
    public void setActive(boolean pActive) {
        active = pActive;
        logger.info(FileTransferConstants.FILETRANSFER,
                    "File transfer upload store handler active: {}", pActive);
    }

}
