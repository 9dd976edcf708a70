/*
 * Sends a small payload in one command. run() puts the whole payload into one text command on the
 * device's session and blocks for up to 30000 ms waiting for the answer. The result is mapped onto
 * the inherited outcomes: SUCCESS becomes success, TIMEOUT becomes timeoutReceived, and any other
 * result becomes errorReceived. A missing session gives notConnected and sends nothing.
 */
package de.jallefen.module.deviceserver.filetransfer.downloader.simple;

import de.jallefen.module.deviceserver.command.ICommand;
import de.jallefen.module.deviceserver.command.transmitter.FTransmissionResponse;
import de.jallefen.module.deviceserver.command.transmitter.FTransmitter;
import de.jallefen.module.deviceserver.filetransfer.downloader.FileTransferDownload;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;

public class FileTransferSimpleDownload extends FileTransferDownload {

    public FileTransferSimpleDownload(long imei, byte[] data) {
        super(imei, data);
    }

    @Override
    public void run() {
        FAbstractServerSession tSession = getDeviceSession();

        if (tSession == null) {
            notConnected(getImei());
            return;
        }

        // A new transmitter for each run. It is also the command's receiver below, so the object
        // that waits is the one the command reports back to.
        FTransmitter tTransmitter = new FTransmitter();

        ICommand tCommand = new FileTransferSimpleDownloadCommand(getData(),
                                                                  tSession,
                                                                  tTransmitter);

        FTransmissionResponse tResponse = tTransmitter.sendAndWait(tSession,
                                                                   tCommand,
                                                                   30000);

        switch (tResponse.getResult()) {
            case SUCCESS:
                success(getImei());
                break;

            case TIMEOUT:
                timeoutReceived(getImei());
                break;

            // Every result other than SUCCESS and TIMEOUT is treated the same way, as an error.
            default:
                errorReceived(getImei());
                break;
        }
    }
}
