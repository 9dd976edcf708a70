/*
 * Holds one resource's bytes in either raw or GZIP-compressed form and works out the other form's
 * size. setData stores the given array as the primary form. It then runs the GZIP helpers once to
 * learn the other form's length and its count of 65536-byte sectors, and drops that computed
 * array. getPackedData and getPlainData rebuild the missing form on first request and keep it.
 * computePacketCount splits the transmitted length into packets that never cross a sector
 * boundary.
 */
package de.jallefen.module.deviceserver.resources.data;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.resources.resource.FInvalidResourceException;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Represents the plain and packed data of a given resource.
 */
public class FResourceData {

    private FLogger mLogger = FLoggerFactory.getLogger(FResourceData.class);
    /**
     * Read by computePacketCount to choose between the plain and the packed length, so it should
     * be set before packets are counted.
     */
    private EResourceType mResourceType;

    /**
     * Sector counts are in 65536-byte units, rounded up as shown in setData.
     */
    private int mPlainSectors;
    private int mPackedSectors;
    private int mPlainLength;
    private int mPackedLength;

    private byte[] mPlainData;
    private byte[] mPackedData;

    /**
     * Records which form setData received; the lazy getters only rebuild the opposite form, never
     * the stored one.
     */
    private boolean mIsPacked = false;

    public FResourceData() {
        mPlainSectors = 0;
        mPlainLength = 0;
        mPlainData = null;

        mPackedSectors = 0;
        mPackedLength = 0;
        mPackedData = null;
    }

    public void setData(byte[] pData, boolean pPacked)
            throws FInvalidResourceException {

        // A null chunk is rejected before any field changes, so the previous state survives the
        // exception.
        if (pData == null) {
            throw new FInvalidResourceException("The given data chunk is NULL.");
        }

        mIsPacked = pPacked;

        if (pPacked) {
            mPackedData = pData;
            mPlainData = null;
            // Size of packed data
            mPackedLength = pData.length;
            // Rounds up to whole 65536-byte sectors. 65536 bytes gives ((65535 >> 16) + 1) = 1,
            // and 65537 gives 2. An empty array gives (-1 >> 16) + 1 = 0.
            mPackedSectors = ((mPackedLength - 1) >> 16) + 1;
            // Compute size of plain data
            byte[] tBytes = computePlainData(pData);
            mPlainLength = tBytes.length;
            mPlainSectors = ((mPlainLength - 1) >> 16) + 1;

        } else {
            mPlainData = pData;
            mPackedData = null;
            // Size of plain data
            mPlainLength = pData.length;
            mPlainSectors = ((mPlainLength - 1) >> 16) + 1;
            // Compute packed data
            byte[] tBytes = computePackedData(pData);
            mPackedLength = tBytes.length;
            mPackedSectors = ((mPackedLength - 1) >> 16) + 1;
        }
    }

    public byte[] getPackedData() throws FInvalidResourceException {
        // Lazy rebuild from the stored plain array; the result is cached for later calls.
        if (!mIsPacked && (mPackedData == null)) {
            mPackedData = computePackedData(mPlainData);
        }
        return mPackedData;
    }

    public byte[] getPlainData() throws FInvalidResourceException {
        if (mIsPacked && (mPlainData == null)) {
            mPlainData = computePlainData(mPackedData);
        }
        return mPlainData;
    }

    public int getPlainSectors() {
        return mPlainSectors;
    }

    public int getPackedSectors() {
        return mPackedSectors;
    }

    public int getPackedLength() {
        return mPackedLength;
    }

    public int getPlainLength() {
        return mPlainLength;
    }

    public final synchronized boolean isPacked() {
        return mIsPacked;
    }

    public final synchronized EResourceType getResourceType() {
        return mResourceType;
    }

    public final synchronized void setResourceType(EResourceType pResourceType) {
        mResourceType = pResourceType;
    }

    /**
     * Packs the given resource data into an compressed GZIP stream.
     * 
     * @param pPlainData
     *            The resource data to be compressed.
     * @return The compressed GZIP stream
     * @throws FInvalidResourceException
     *             When compression fails.
     */
    private byte[] computePackedData(byte[] pPlainData)
            throws FInvalidResourceException {

        GZIPOutputStream tZOut = null;
        ByteArrayOutputStream tBOut = null;
        try {
            // Init stream with size of plain data
            tBOut = new ByteArrayOutputStream(pPlainData.length);
            tZOut = new GZIPOutputStream(tBOut);
            tZOut.write(pPlainData);

            // The GZIP stream must be closed before toByteArray so that its trailer is written.
            // Otherwise the returned bytes would be an incomplete GZIP stream.
            closeOutputStream(tZOut);
            byte[] tBytes = tBOut.toByteArray();
            closeOutputStream(tBOut);
            return tBytes;

        } catch (IOException e) {
            closeOutputStream(tZOut);
            closeOutputStream(tBOut);
            throw new FInvalidResourceException("Error while packing raw data.", e);
        }
    }

    /**
     * Extracts the given resource data to its plain data.
     * 
     * @param pPackedData
     *            GZIP stream to be extracted.
     * @return The plain data.
     * @throws FInvalidResourceException
     *             When extraction fails.
     */
    private byte[] computePlainData(byte[] pPackedData)
            throws FInvalidResourceException {

        ByteArrayInputStream tBIn = null;
        GZIPInputStream tZIn = null;
        try {

            tBIn = new ByteArrayInputStream(pPackedData);
            tZIn = new GZIPInputStream(tBIn);

            // Skips bytes and returns the number of skipped bytes
            int tLen = (int) tZIn.skip(Integer.MAX_VALUE);

            closeInputStream(tZIn);
            closeInputStream(tBIn);

            // Read decompressed stream
            byte[] tBytes = new byte[tLen];
            // The first pass consumed the stream, so a fresh one is opened to read the bytes into
            // an array of exactly tLen.
            tBIn = new ByteArrayInputStream(pPackedData);
            tZIn = new GZIPInputStream(tBIn);

            // A single read may return fewer bytes than requested
            int tOffset = 0;
            while (tOffset < tLen) {
                int tRead = tZIn.read(tBytes, tOffset, tLen - tOffset);
                // If the stream ends before tLen bytes, the loop stops and the rest of tBytes
                // stays zero.
                if (tRead < 0) {
                    break;
                }
                tOffset += tRead;
            }

            closeInputStream(tZIn);
            closeInputStream(tBIn);

            return tBytes;

        } catch (IOException e) {
            closeInputStream(tZIn);
            closeInputStream(tBIn);
            throw new FInvalidResourceException("Error while unpacking raw data.", e);
        }
    }

    /**
     * Flushes, then closes. An IOException is only logged, so a caller's own result or exception
     * is not replaced.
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
     * Computes the number of packets to be sent of a given package size.
     */
    public int computePacketCount(int pPacketSize) throws Exception {
        // Sizes above one 65536-byte sector are rejected, because packets are laid out per sector.
        if (pPacketSize == 0) {
            throw new Exception("Invalid size! Size must be greater than 0.");
        } else if (pPacketSize > 65536) {
            throw new Exception("Invalid size! Size exceeds maximum size of a 64K sector.");
        }

        // AGPS resources are sent in plain form
        int tSize = (getResourceType() == EResourceType.AGPS) ? getPlainLength() : getPackedLength();
        // Packets per full sector, rounded up. A packet size of 1000 gives 65 + 1 = 66, where the
        // last packet of each sector is only 536 bytes.
        int tMaxPacketsPerSector = (65536 % pPacketSize == 0) ? 65536 / pPacketSize : (65536 / pPacketSize) + 1;
        // The same as tSize % 65536. For example, 150000 bytes gives 150000 - 2 * 65536 = 18928.
        int tLastSectorSize = tSize - 65536 * (tSize / 65536);
        if (tLastSectorSize == 0) {
            return tMaxPacketsPerSector * (tSize / 65536);

        } else {
            // Full sectors times packets per sector, plus the rounded-up packets of the partial
            // sector. With 150000 bytes and 1000-byte packets: 2 * 66 + 19 = 151.
            return tMaxPacketsPerSector * (tSize / 65536) +
                    ((tLastSectorSize % pPacketSize == 0) ? tLastSectorSize / pPacketSize : (tLastSectorSize / pPacketSize) + 1);
        }
    }
}
