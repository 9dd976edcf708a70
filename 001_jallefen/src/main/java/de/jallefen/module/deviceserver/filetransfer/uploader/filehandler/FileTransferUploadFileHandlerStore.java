/*
 * Writes each finished upload to disk as one file, in a folder per device inside a fixed store
 * folder below the working directory. The constructor prepares the store folder once. handleData
 * then finds or creates the device folder, builds a name from IMEI, current time and slot, and
 * writes the whole byte array, returning whether the write worked.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.filehandler;

import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploadData;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferUploadFileHandlerStore implements FileTransferUploadFileHandler {

    private static final String DEFAULT_STOREPATH = "./resource/filetransfer";
    /**
     * The timestamp has second resolution, so two uploads for the same IMEI and slot within one
     * second get the same name, and the second write replaces the first file.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");

    private Logger logger = LoggerFactory.getLogger(getClass());
    private File resourceFolder;

    public FileTransferUploadFileHandlerStore() {
        initResourceFolder();
    }

    private void initResourceFolder() {
        logger.info("Initializing file transfer upload store handler ...");
        logger.info("   setting default resource folder to {}", DEFAULT_STOREPATH);
        /* create resource folder inside application path */
        File resourceFolder = new File(System.getProperty("user.dir"), DEFAULT_STOREPATH);
        if (!resourceFolder.exists()) {
            resourceFolder.mkdirs();
            logger.info("   creating resource folder {}", resourceFolder.getPath());
        }
        logger.info("  using resource folder {}", resourceFolder.getPath());
        // The field is set only after the folder check, from the local variable of the same name.
        this.resourceFolder = resourceFolder;
    }

    @Override
    public boolean handleData(FileTransferUploadData data) {
        File deviceFolder = getDeviceFolder(data.getImei());
        File dataFile = new File(deviceFolder, buildFileName(data));
        // Any exception, including a missing or unwritable folder, is logged and turned into false
        // so the caller can treat this handler as failed.
        try (FileOutputStream out = new FileOutputStream(dataFile)) {
            out.write(data.getFileData());
        } catch (Exception ex) {
            logger.error("Failed to handle upload data", ex);
            return false;
        }
        return true;
    }

    private File getDeviceFolder(long imei) {
        File deviceFolder = new File(resourceFolder, String.valueOf(imei));
        if (!deviceFolder.exists()) {
            deviceFolder.mkdirs();
        }
        return deviceFolder;
    }

    /**
     * Produces names like <imei>-<yyyyMMdd_HHmmss>-SLOT3 for slot 3, with no file extension.
     */
    private String buildFileName(FileTransferUploadData data) {
        StringBuilder deviceName = new StringBuilder();
        deviceName.append(data.getImei());
        deviceName.append("-");
        deviceName.append(DATE_FORMAT.format(new Date()));
        deviceName.append("-SLOT");
        deviceName.append(data.getFileSlot());
        return deviceName.toString();
    }
}
