/*
 * Loads one packaged resource from its ZIP archive into an FResourceData. read looks up the entry
 * and streams it once to compare its MD5 checksum with the value the resource expects. It then
 * reopens the entry and copies its bytes into memory, and closes the archive. For GZIP-format
 * resources it checks the header before passing the bytes to setData, flagged packed or plain by
 * the declared format. Close helpers log close errors instead of throwing them.
 */
package de.jallefen.module.deviceserver.resources.data;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.resources.resource.FInvalidResourceException;
import de.jallefen.module.deviceserver.resources.resource.FPackageResource;
import de.jallefen.module.deviceserver.resources.resource.FResourceException;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceFormat;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;
import de.jallefen.util.FMD5Checksum;
import de.jallefen.util.FStreamUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class is responsible for reading the data of a given resource.
 */
public class FResourceDataReader {

    private FLogger mLogger = FLoggerFactory.getLogger(getClass());

    /**
     * Reads data from a given resource.
     *
     * @param pResource The <code>FPackageResource</code> to be extracted.
     * @return The <code>FResourceData</code> containing the data.
     */
    public FResourceData read(FPackageResource pResource) throws FResourceException {

        BufferedInputStream tIn = null;
        EResourceFormat tFormat = pResource.getFormat();
        EResourceType tType = pResource.getResourceInfo().getResourceType();

        FResourceData tData = new FResourceData();
        // The type is set before the data, so that computePacketCount can later pick the plain or
        // packed length.
        tData.setResourceType(tType);

        ZipFile tZipFile = pResource.getResourcePackage().openZip();
        ZipEntry tZipEntry = tZipFile.getEntry(pResource.getResourceEntry());

        // A missing entry or a directory entry is rejected before any stream is opened.
        if (tZipEntry == null)
            throw new FInvalidResourceException("Resource not found in given archive.");

        if (tZipEntry.isDirectory())
            throw new FInvalidResourceException("Resource must point to a valid file.");

        // Check MD5 CRC
        try {
            // Computing the checksum reads this stream to its end, so it cannot be reused for the
            // data.
            tIn = new BufferedInputStream(tZipFile.getInputStream(tZipEntry));
            try {
                mLogger.debug("Required MD5 checksum is   {}.", pResource.getCrc());
                if (!FMD5Checksum.getBufferMD5Checksum(tIn).equals(pResource.getCrc())) {
                    throw new FInvalidResourceException("Resource has wrong CRC.");
                }
            } catch (FInvalidResourceException tEx) {
                closeInputStream(tIn);
                closeZip(tZipFile);
                throw tEx;
            } catch (Exception tEx) {
                closeInputStream(tIn);
                closeZip(tZipFile);
                throw new FInvalidResourceException("Error while computing resource checksum.", tEx);
            }
        } catch (IOException e) {
            closeZip(tZipFile);
            throw new FInvalidResourceException("Error while opening resource stream", e);
        }
        closeInputStream(tIn);

        // Read resource stream
        ByteArrayOutputStream tStream = null;
        byte[] tBytes = null;

        // Read stream again
        try {
            // A second stream over the same entry, because the checksum pass consumed the first
            // one.
            tIn = new BufferedInputStream(tZipFile.getInputStream(tZipEntry));
        } catch (IOException e) {
            closeZip(tZipFile);
            closeInputStream(tIn);
            throw new FInvalidResourceException("Error while opening resource stream", e);
        }

        // Read raw data
        try {
            tStream = new ByteArrayOutputStream();
            FStreamUtils.writeStream(tIn, tStream);
            tBytes = tStream.toByteArray();
        } catch (IOException e) {
            closeZip(tZipFile);
            closeInputStream(tIn);
            closeOutputStream(tStream);
            throw new FInvalidResourceException("Error while reading resource stream", e);
        } finally {
            // Runs on success too: the archive and streams are closed here, and only the in-memory
            // tBytes is used afterwards.
            closeZip(tZipFile);
            closeInputStream(tIn);
            closeOutputStream(tStream);
        }

        // Compressed file is no GZIP format
        if (tFormat == EResourceFormat.GZIP) {
            // Only GZIP resources are checked this way; FLAT bytes are taken as they are.
            if (!isValidGZip(tBytes)) {
                throw new FInvalidResourceException("Resource has wrong format.");
            }
        }

        // Put raw bytes into data object
        switch (tFormat) {
            case GZIP:
                // The packed path makes setData decompress the bytes once to measure their plain
                // length, so a corrupt body fails there.
                tData.setData(tBytes, true);
                break;
            case FLAT:
                tData.setData(tBytes, false);
                break;
            // Any other format value is refused instead of being stored without a packed flag.
            default:
                throw new FInvalidResourceException("Resource has wrong format.");
        }

        return tData;
    }

    private boolean isValidGZip(byte[] pData) {
        // The length check lets both indexes be read safely. The two bytes are compared with the
        // standard GZIP magic number.
        return (pData != null && pData.length > 1
                && pData[0] == (byte) 0x1f && pData[1] == (byte) 0x8b);
    }

    /**
     * Logs a failed close instead of throwing, so the exception that led to cleanup is not
     * replaced.
     */
    private void closeZip(ZipFile pZip) {
        if (pZip != null) {
            try {
                pZip.close();
            } catch (IOException tEx) {
                mLogger.error("Error occured while closing a stream.", tEx);
            }
        }
    }

    private void closeInputStream(InputStream pStream) {
        if (pStream != null) {
            try {
                pStream.close();
            } catch (IOException e) {
                mLogger.error("Error occured while closing a stream.", e);
            }
        }
    }

    /**
     * Flushes before closing; errors are only logged.
     */
    private void closeOutputStream(OutputStream pStream) {
        if (pStream != null) {
            try {
                pStream.flush();
                pStream.close();
            } catch (IOException e) {
                mLogger.error("Error occured while closing a stream.", e);
            }
        }
    }
}
