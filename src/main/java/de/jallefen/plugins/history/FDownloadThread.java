/*
 * Downloads the device's GPS history over the link in the format chosen in the history view, then
 * saves or converts it. doRun first sends SetRead with the timespan to learn the size, then
 * repeats the read command until a reply reports the readout completed. Text formats arrive as
 * command replies that are appended to the download file. Binary formats arrive as length-prefixed
 * blocks that handleByte gathers, after handleString switches into binary mode on a line naming
 * the read command. Progress, errors, cancel and completion go to the view's callbacks, and the
 * parser is detached from the link when run ends.
 */
package de.jallefen.plugins.history;

import de.jallefen.com.FLink;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.pfal.FCmdObject;
import de.jallefen.plugins.FCommandHandlerModule;
import de.jallefen.project.workbench.util.FWorkerThread;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class FDownloadThread extends FWorkerThread
{
    private final FLogger mLogger = FLoggerFactory.getLogger(getClass());   
    /**
     * Current step of the byte parser: ASCII ignores bytes, BYTE1 and BYTE2 read a two-byte size,
     * and CONTENT collects that many bytes. It is accessed only through the synchronized getter
     * and setter.
     */
    private EDataMode mDataMode;
    private FHistoryControl mOwner;
    private FCommandHandlerModule mCommandHandler;
    private FLink mLink;
    private String mTimespan;
    /**
     * Buffer for the block in progress; it stays set after a block completes and is replaced when
     * the next size is read.
     */
    private byte[] mBinInput;
    /**
     * The whole binary download, sized from the SetRead estimate and filled block by block in
     * BINARY format.
     */
    private byte[] mBinDownloaded;

    private int mContentSize;
    private int mBytePtr;
    private String mWriteError;

    private enum EDataMode
    {
        ASCII, BYTE1, BYTE2, CONTENT
    }

    /**
     * Offset in mBinDownloaded where the next block goes; it is also the value sent to the
     * progress bar.
     */
    private int mDownloadPosition = 0;

    public FDownloadThread(final FHistoryControl pOwner, final FLink pLink, final String pTimespan, final FCommandHandlerModule pCommandHandler)
    {
        super();
        setDataMode(EDataMode.ASCII);
        this.mOwner          = pOwner;
        this.mTimespan       = pTimespan;
        this.mCommandHandler = pCommandHandler;
        this.mLink           = pLink;

        this.mLink.addConsumer(getParser());
    }

    protected synchronized boolean handleByte(final byte pByte)
    {
        switch (getDataMode())
        {
            case ASCII:
                return false;
            case BYTE1:                                                    
                // Big-endian size: the bytes 0x01 then 0x2C give (1 << 8) | 44 = 300 content
                // bytes.
                this.mContentSize = (pByte & 0xFF) << 8;
                setDataMode(EDataMode.BYTE2);
                mLogger.debug("Hist Download Thread Binary setDataMode( EDataMode.BYTE2 ) {} ", this.mContentSize);

                return true;
            case BYTE2:
                this.mContentSize |= pByte & 0xFF;

                // A size of zero returns straight to ASCII without a CONTENT step.
                setDataMode((this.mContentSize > 0) ? EDataMode.CONTENT : EDataMode.ASCII);
                this.mBinInput = new byte[this.mContentSize];
                mLogger.debug("Hist Download Thread Binary contentSize {} ", this.mContentSize);

                return true;
            case CONTENT:
                if (this.mBinInput == null)
                {
                    this.mBinInput = new byte[this.mContentSize];
                }

                // Bytes beyond the announced size are dropped; once the pointer reaches the size,
                // the block is dispatched by format.
                if (this.mBytePtr < this.mContentSize)
                {
                    this.mBinInput[(this.mBytePtr++)] = pByte;
                }

                if (this.mBytePtr >= this.mContentSize)
                {                                    
                    final FHistoryView tView = (FHistoryView) this.mOwner.getView();

                    if (tView.getDownloadType() == EDownloadFormat.BIN_CONVERT)
                    {
                        this.mOwner.decode(this.mBinInput);
                    }

                    if (tView.getDownloadType() == EDownloadFormat.KML)
                    {
                        this.mOwner.createKML(this.mBinInput);
                    }

                    if (tView.getDownloadType() == EDownloadFormat.BINARY)
                    {
                       // A block that runs past the size estimated by SetRead makes arraycopy
                       // throw an IndexOutOfBoundsException.
                       System.arraycopy(this.mBinInput, 0, this.mBinDownloaded, mDownloadPosition, this.mBinInput.length);
                    }                    
                                                             
                    setDataMode(EDataMode.ASCII);

                    this.mDownloadPosition = this.mDownloadPosition + this.mBinInput.length;                                        
                    reset();
                }

                return true;
        } 

        return false;
    } 

    protected synchronized boolean handleString(final String pString)
    {
        final FHistoryView tView = (FHistoryView) this.mOwner.getView();
        this.mCommandHandler.parseAsciiData(pString);

        // Only the formats that carry binary data switch to BYTE1, so the next two bytes after
        // such a line are read as the block size; text formats stay in ASCII.
        if ((pString.toLowerCase().trim()).contains("gps.history.read"))
        {
            if ((tView.getDownloadType() == EDownloadFormat.BIN_CONVERT) || (tView.getDownloadType() == EDownloadFormat.BINARY) || (tView.getDownloadType() == EDownloadFormat.KML))
            {
                setDataMode(EDataMode.BYTE1);
            }
           
        }



        return true;
    }

    public void run()
    {
        try
        {
            doRun();
        }
        finally
        {
            this.mLink.removeConsumer(getParser());
        }
    }

    private void doRun()
    {
        final FHistoryView tView = (FHistoryView) this.mOwner.getView();

        // setRead
        FCmdObject tResponse = this.mCommandHandler.writeCommand(this.mLink, "$PFAL,GPS.History.SetRead," + this.mTimespan, true);
        String tMessage = tResponse.getDataAsString();

        // Cancel is checked once SetRead returns and again at the top of each read round.
        if (isCancel())
        {
            tView.cbDownloadCanceled();
            return;
        }

        if (tResponse.mSuccess != 1)
        {
            tView.cbDownloadError(tMessage);
            return;
        }

        // Matches an estimate of zero, optionally after one non-digit prefix character, such as
        // "X0 Bytes (0 KB) estimated"; nothing is read in that case.
        if (tMessage.trim().matches("(?s)\\D?0 Bytes \\(0 KB\\) estimated.*"))
        {
            tView.cbDownloadEmpty(tMessage);
            return;
        }

        try
        {
            // Skips the first character and takes the number before the first space, so "X1234
            // Bytes ..." gives 1234, which becomes the progress maximum and the binary buffer
            // size. Any parse failure is reported as a download error.
            String tProgressMax = tMessage.trim().substring(1, tMessage.indexOf(' '));
            tView.setProgressMaximum(Integer.parseInt(tProgressMax));
            this.mBinDownloaded = new byte[Integer.parseInt(tProgressMax)];
        }
        catch (Exception e)
        {
            tView.cbDownloadError(tMessage);
            return;
        }

        for (;;)
        {
            // Cancel
            if (isCancel())
            {
                tView.cbDownloadCanceled();
                return;
            }

            // Read

            mLogger.debug("Hist Download Thread getDownloadType() {} ", tView.getDownloadType());

            // BINARY, BIN_CONVERT and KML all request the binary format and differ only in what
            // handleByte does with each block.
            switch (tView.getDownloadType())
            {
                case BINARY:
                {
                    tResponse = this.mCommandHandler.writeCommand(this.mLink, "$PFAL,gps.history.read,fmt=bin", true);
                    break;
                }
                case BIN_CONVERT:
                {
                    tResponse = this.mCommandHandler.writeCommand(this.mLink, "$PFAL,gps.history.read,fmt=bin", true);
                    break;
                }
                case RMC:
                {
                    tResponse = this.mCommandHandler.writeCommand(this.mLink, "$PFAL,gps.history.read,fmt=rmc", true);
                    break;
                }
                case KML:
                {
                    tResponse = this.mCommandHandler.writeCommand(this.mLink, "$PFAL,gps.history.read,fmt=bin", true);
                    break;
                }
                case TEXT:
                {
                    tResponse = this.mCommandHandler.writeCommand(this.mLink, "$PFAL,gps.history.read,fmt=txt", true);
                    break;
                }
                case USER:
                {
                    tResponse = this.mCommandHandler.writeCommand(this.mLink, "$PFAL,gps.history.read,fmt=user", true);
                    break;
                }
            }

            tMessage = tResponse.getDataAsString();
            mLogger.debug("Hist Download Thread {} ", tResponse.getDataAsString());
           
            if (tResponse.mSuccess != 1)
            {
                tView.cbDownloadError(tMessage);                
                return;
            }

            // Text formats append each reply to the download file as it arrives.
            if ((tView.getDownloadType() == EDownloadFormat.RMC)
                    || (tView.getDownloadType() == EDownloadFormat.TEXT)
                    || (tView.getDownloadType() == EDownloadFormat.USER))
            {
                writeToFile(tMessage);
            }           

            // Appends the latest block to the file; writeBinary later overwrites the file with the
            // full buffer.
            if ((tView.getDownloadType() == EDownloadFormat.BINARY) && (this.mBinInput != null))
            {                
                writeBinaryPart();                                
            }

            // mDownloadPosition advances only in the binary formats, so for text formats the
            // progress stays at zero.
            tView.setProgressCurrent(this.mDownloadPosition);
            // Check completed
            if (tMessage.contains("$readout completed"))
            {                
                break;
            }
        }

        // Write File
        if (tView.getDownloadType() == EDownloadFormat.BINARY)
        {
            this.mWriteError = null;
            writeBinary();
            if (this.mWriteError != null)
            {
                tView.cbDownloadError(this.mWriteError);
                return;
            }
        }

        tView.cbDownloadCompleted(tMessage);
    }

    /**
     * Opens in append mode; I/O failures are only printed and do not stop the download.
     */
    private void writeBinaryPart()
    {
        try
        {
            final FileOutputStream tFos = new FileOutputStream(this.mOwner.getDownloadFile(), true);
            try
            {
                tFos.write(this.mBinInput);
                tFos.close();                
            }
            catch (final IOException tEx)
            {
                tEx.printStackTrace();
            }
        }
        catch (final FileNotFoundException tEx)
        {
            tEx.printStackTrace();
        }
    }

    /**
     * Appends the text; any failure is printed to standard error and otherwise ignored.
     */
    private void writeToFile(String pMessage)
    {
        try
        {
            FileWriter fstream = new FileWriter(this.mOwner.getDownloadFile(), true);
            BufferedWriter out = new BufferedWriter(fstream);
            out.write(pMessage);
            // Close the output stream

            out.close();
            fstream.close();
        }
        catch (Exception e)
        {
            System.err.println("Error: " + e.getMessage());
        }
    }

    /**
     * Opens without append, replacing whatever the file held; errors are kept in mWriteError for
     * doRun to report.
     */
    private void writeBinary()
    {
        try
        {
            final FileOutputStream tFos = new FileOutputStream(this.mOwner.getDownloadFile());
            try
            {
                tFos.write(this.mBinDownloaded);
                tFos.close();
            }
            catch (final IOException tEx)
            {
                tEx.printStackTrace();
                this.mWriteError = tEx.toString();
            }
        }
        catch (final FileNotFoundException tEx)
        {
            tEx.printStackTrace();
            this.mWriteError = tEx.toString();
        }
    }

    private synchronized final EDataMode getDataMode()
    {
        return this.mDataMode;
    }

    private synchronized final void setDataMode(final EDataMode pDataMode)
    {
        this.mDataMode = pDataMode;
    }

    private void reset()
    {
        // Only the counters are cleared; mBinInput is left in place, which doRun checks before
        // writing a part, and the next BYTE2 step allocates a fresh buffer.
        this.mBytePtr = 0;
        this.mContentSize = 0;
    }
}
