/*
 * Creates uploaders, uploads and the simple and extended downloads by asking the injected bean
 * factory for a named bean, passing the IMEI and any further values as arguments, and casting the
 * result.
 */
package de.jallefen.module.deviceserver.filetransfer;

import de.jallefen.module.deviceserver.filetransfer.downloader.FileTransferDownloader;
import de.jallefen.module.deviceserver.filetransfer.downloader.extended.FileTransferExtendedDownload;
import de.jallefen.module.deviceserver.filetransfer.downloader.simple.FileTransferSimpleDownload;
import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUpload;
import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploader;
import de.jallefen.spring.beans.BeanFactorySingleton;

import org.springframework.beans.factory.annotation.Autowired;

public class FileTransferFactory {

    /**
     * Field injection means the create methods only work on an instance whose fields Spring has
     * filled; on one built with new, beanFactory stays null.
     */
    @Autowired
    private BeanFactorySingleton beanFactory;

    public FileTransferUploader createUploader(long imei) {
        // The bean registered under this name must be a FileTransferUploader, or the cast throws
        // ClassCastException.
        return (FileTransferUploader) beanFactory.getBean("fileTransferUploader", imei);
    }

    /**
     * The IMEI and file slot are passed to the bean factory in that order.
     */
    public FileTransferUpload createUpload(long imei, int fileSlot) {
        return (FileTransferUpload) beanFactory.getBean("fileTransferUpload", imei, fileSlot);
    }

    public FileTransferDownloader createDownloader(long imei) {
        return (FileTransferDownloader) beanFactory.getBean("fileTransferDownloader", imei);
    }

    /**
     * The metadata array is handed over as is, not copied, so the caller should not change it
     * afterwards.
     */
    public FileTransferSimpleDownload createSimpleDownload(long imei, byte[] metaData) {
        return (FileTransferSimpleDownload) beanFactory.getBean("fileTransferSimpleDownload", imei, metaData);
    }

    public FileTransferExtendedDownload createExtendedDownload(long imei, byte[] metaData) {
        return (FileTransferExtendedDownload) beanFactory.getBean("fileTransferExtendedDownload", imei, metaData);
    }

}
