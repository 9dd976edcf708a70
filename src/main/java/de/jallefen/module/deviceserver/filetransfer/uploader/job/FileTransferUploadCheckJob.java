/*
 * Scans a device's three file slots once, on its own thread, and queues for upload any slot that
 * holds data but is not yet queued. For each slot from 2 down to 0, it sends a file size request
 * and waits up to 30 seconds for the answer. In the uploader's queue bit mask, slot i sits at bit
 * i + 1.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.job;

import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.transmitter.FTransmitter;
import de.jallefen.module.deviceserver.filetransfer.FileTransferMgr;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.commands.FileTransferUploadResponse;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.commands.RequestFileSizeCommand;
import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;
import de.jallefen.module.deviceserver.transmission.filetransfer.FFileTransferFileSizeTransmission;
import de.jallefen.module.deviceserver.utils.BitMask;

import org.springframework.beans.factory.annotation.Autowired;

public class FileTransferUploadCheckJob implements Runnable {

    @Autowired
    private FServerSessionManager sessionManager;

    @Autowired
    private FTransmitter transmitter;

    @Autowired
    private FileTransferMgr fileTransferMgr;

    private long imei;

    /**
     * Sets the device for this run and starts a new thread; the autowired fields must already be
     * injected.
     */
    public void start(final long pImei) {
        imei = pImei;
        new Thread(this).start();
    }

    @Override
    public void run() {
        final FAbstractSession session = sessionManager.getServerSession(imei);
        if (session == null) {
            return;
        }
        // Slots are checked one after another, so a full scan can spend up to 90 seconds waiting.
        for (int i = 2; i >= 0; i--) {
            final FPfalCommand pfalCommand = new FPfalCommand(session, new RequestFileSizeCommand(i).getCommandString(), transmitter);
            final FileTransferUploadResponse response = new FileTransferUploadResponse(transmitter.sendAndWait(session, pfalCommand, 30000));
            if (response.isSuccess()) {
                final FFileTransferFileSizeTransmission transmission = response.getTransmission(FFileTransferFileSizeTransmission.class);
                if (transmission != null && transmission.getFileSize() > 0 && !fileTransferMgr.getUploader(imei).getQueuedUploads().testBit(i + 1)) {
                    // File found and not queued for upload, queue for upload now
                    final BitMask bitMask = BitMask.emptyBitMask().setBit(i + 1);
                    // Example: a non-empty slot 0 sets bit 1, and slot 2 sets bit 3.
                    fileTransferMgr.getUploader(imei).addUploads(bitMask);
                }
            }
        }
    }

}
