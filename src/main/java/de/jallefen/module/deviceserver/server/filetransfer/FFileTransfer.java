package de.jallefen.module.deviceserver.server.filetransfer;

import de.jallefen.module.deviceserver.session.FAbstractServerSession;

import java.util.Collection;

/**
 * A file transfer of the older line (created by
 * {@link de.jallefen.module.deviceserver.server.filetransfer.factory.FFileTransferFactory} as the prototype
 * <code>fileTransfer</code>): the files a device offers and its session.
 */
public class FFileTransfer
{

    /** the file slots to transfer */
    private final Collection<Integer> mFiles;

    /** the session of the device */
    private final FAbstractServerSession mSession;

    /**
     * @param pFiles the file slots to transfer
     * @param pSession the session of the device
     */
    public FFileTransfer(Collection<Integer> pFiles, FAbstractServerSession pSession)
    {
        mFiles = pFiles;
        mSession = pSession;
    }
}
