/*
 * Sends the payload through the generic upload machinery instead of a single command. run() wraps
 * the bytes in a FileTransferExtendedDownloadResource and hands it to an FUpload over TCP, with
 * this object as the upload observer. The observer callbacks turn the upload's result into the
 * inherited download outcomes: aborted and failed both become errorReceived, and succeeded becomes
 * success. If there is no session, the result is notConnected and no upload is built. Start and
 * completion are only logged, and the packet, progress, state and message hooks are empty, so
 * listeners get nothing but the final outcome.
 */
package de.jallefen.module.deviceserver.filetransfer.downloader.extended;

import de.jallefen.module.deviceserver.command.transmitter.ETransmissionMode;
import de.jallefen.module.deviceserver.filetransfer.downloader.FileTransferDownload;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.upload.FUpload;
import de.jallefen.module.deviceserver.upload.FUploadConfig;
import de.jallefen.module.deviceserver.upload.job.EUploadState;
import de.jallefen.module.deviceserver.upload.observer.IUploadObserver;
import de.jallefen.module.deviceserver.upload.observer.message.EUserResponse;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;

public class FileTransferExtendedDownload extends FileTransferDownload implements
                                                                       IUploadObserver {

    public FileTransferExtendedDownload(long imei, byte[] data) {
        super(imei, data);
    }

    @Override
    public void run() {
        // The session is looked up on the download thread when run() starts, not when the download
        // is created.
        FAbstractServerSession tSession = getDeviceSession();

        if (tSession == null) {
            notConnected(getImei());
            return;
        }

        // The resource is created anew for each run, and it carries the payload that FUpload reads
        // back through createResourceData.
        FileTransferExtendedDownloadResource tResource = FileTransferExtendedDownloadResource.createResource(getData());

        // The config is built fresh on each run from fixed values, so every extended download uses
        // the same settings.
        FUploadConfig tUploadConfig = new FUploadConfig((byte) 1,         // 1
                                               2048,          // 2
                                               60000,
                                               (byte) 2,      // 2
                                               false);
        FUpload upload = new FUpload(this, tSession, tUploadConfig);
        // run() checks no result here; listeners learn the outcome only through the observer
        // callbacks below.
        upload.startUpload(tResource, ETransmissionMode.TCP);
    }

    @Override
    public void onUploadStarted() {
        mLogger.debug("[{}]: file transfer extended downloader started", getImei());
    }

    @Override
    public void onUploadAborted() {
        mLogger.warn("[{}]: file transfer extended downloader aborted", getImei());
        errorReceived(getImei());
    }

    @Override
    public void onUploadFailed() {
        mLogger.warn("[{}]: file transfer extended downloader failed", getImei());
        errorReceived(getImei());
    }

    @Override
    public void onUploadSucceed() {
        mLogger.debug("[{}]: file transfer extended downloader succeed", getImei());
        success(getImei());
    }

    /**
     * Only logs, because the outcome has already gone out through onUploadSucceed, onUploadFailed
     * or onUploadAborted; notifying here as well would report twice.
     */
    @Override
    public void onUploadCompleted() {
        mLogger.debug("[{}]: file transfer extended downloader finished", getImei());
    }

    @Override
    public void setPackets(int[] pPackets) {}

    @Override
    public void setPacket(int pPacketNo, int pState) {}

    @Override
    public void onStateChange(EUploadState pState) {}

    @Override
    public void onProgress(FUploadMessage pMessage, double pProgress) {}

    @Override
    public void onMessage(FUploadMessage pMessage) {}

    /**
     * Every request from the upload is answered with UNDEFINED, so no option from pResponses is
     * ever picked.
     */
    @Override
    public EUserResponse onRequest(FUploadMessage pMessage, EUserResponse[] pResponses) {
        return EUserResponse.UNDEFINED;
    }
}
