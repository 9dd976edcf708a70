/*
 * Drives one file upload from a device through a fixed sequence of states using MINA state machine
 * annotations: Ready, optionally Resumed or NotResumed, then FileSelected, FileReceived,
 * FileTransferred and FileClosed, and back to Ready through finish. Each step sends a command
 * through the upload transmitter or runs the requester or file handlers, and on success reports to
 * every registered listener. A failing step calls failed and uses StateControl.breakAndGotoNext to
 * move to Failed, where a wildcard transition absorbs later events. The handler is itself a
 * listener and fans each callback out to its listener set.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.statemachine;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.filetransfer.FileTransferConstants;
import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploadData;
import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploadPacket;
import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploadTransmitter;
import de.jallefen.module.deviceserver.filetransfer.uploader.filehandler.FileTransferUploadFileHandler;
import de.jallefen.module.deviceserver.filetransfer.uploader.filehandler.FileTransferUploadFileHandlerProvider;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.commands.CloseFileCommand;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.commands.FileTransferUploadResponse;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.commands.RequestFileSizeCommand;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.commands.RequestPacketCommand;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.listener.FileTransferUploadStateMachineListener;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.requester.FileRequesterResult;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.requester.FileTransferUploadFileRequester;
import de.jallefen.module.deviceserver.transmission.filetransfer.FFileTransferFileSizeTransmission;
import de.jallefen.module.deviceserver.transmission.filetransfer.FFileTransferPacketTransmission;
import org.apache.mina.statemachine.StateControl;
import org.apache.mina.statemachine.annotation.Transition;
import org.apache.mina.statemachine.annotation.Transitions;
import org.apache.mina.statemachine.event.Event;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class FileTransferUploadStateMachineHandler extends
        FileTransferUploadStates
    implements FileTransferUploadStateMachineListener {

    private FLogger logger;

    /**
     * Filled through setListeners; as a HashSet it keeps each listener once and notifies them in
     * no fixed order.
     */
    private Set<FileTransferUploadStateMachineListener> listeners;

    @Autowired
    private FileTransferUploadTransmitter transmitter;

    @Autowired
    private FileTransferUploadFileHandlerProvider fileHandlerProvider;

    /**
     * Set by setRequester; requestFile needs it set first.
     */
    private FileTransferUploadFileRequester requester;

    public FileTransferUploadStateMachineHandler() {
        logger = FLoggerFactory.getLogger(getClass());
        listeners = new HashSet<>();
    }

    @Transition(on = "resume", in = "Ready", next = "Resumed")
    public void resume(final FileTransferUploadData pUploadData) {
        logger.info(FileTransferConstants.FILETRANSFER, "[{}] Resuming file transfer for file {}", pUploadData.getImei(), pUploadData.getFileSlot());
        final FileTransferUploadPacket lastPacket = pUploadData.getLastPacket();
        // Re-requests the last packet already received. For example, with 4096 bytes transferred
        // and a 512-byte last packet, the offset is 3584.
        final int offset = pUploadData.getTransferredSize() - lastPacket.getLength();
        final FileTransferUploadResponse response = transmitter.send(pUploadData.getImei(), new RequestPacketCommand(pUploadData.getFileSlot(), offset));
        if (response.isSuccess()) {
            final FFileTransferPacketTransmission transmission = response.getTransmission(FFileTransferPacketTransmission.class);
            if (transmission != null) {
                // Matching CRCs show the device returns the same data at that offset, so the
                // upload goes on from what was already received.
                if (transmission.getPacket().getCrcAsInt() == lastPacket.getCrcAsInt()) {
                    resumed(pUploadData);
                    logger.info(FileTransferConstants.FILETRANSFER, "[{}] Resumed for file {}!", pUploadData.getImei(), pUploadData.getFileSlot());
                    return;
                }
                logger.info(FileTransferConstants.FILETRANSFER, "[{}] Resume for file {} not possible!", pUploadData.getImei(), pUploadData.getFileSlot());
                // On a mismatch, the partial upload is discarded and the machine goes to
                // NotResumed, from where requestFileSize starts over.
                pUploadData.reset();
                notResumed(pUploadData);
                // breakAndGotoNext ends this method by throwing, so the Failed lines below are not
                // reached from here.
                StateControl.breakAndGotoNext("NotResumed");
            }
        }
        // Reached when the response is unsuccessful or carries no packet.
        logger.info(FileTransferConstants.FILETRANSFER, "[{}] Resume for file {} failed!", pUploadData.getImei(), pUploadData.getFileSlot());
        failed(pUploadData);
        StateControl.breakAndGotoNext("Failed");
    }

    /**
     * Also accepted after NotResumed. From Resumed, the same event goes to skip instead, so a
     * resumed upload keeps its known file size.
     */
    @Transitions({ @Transition(on = "requestFileSize", in = "Ready", next = "FileSelected"),
        @Transition(on = "requestFileSize", in = "NotResumed", next = "FileSelected") })
    public void requestFileSize(final FileTransferUploadData pUploadData) {
        logger.info(FileTransferConstants.FILETRANSFER, "[{}] Requesting file size for file {}", pUploadData.getImei(), pUploadData.getFileSlot());
        final FileTransferUploadResponse response = transmitter.send(pUploadData.getImei(), new RequestFileSizeCommand(pUploadData.getFileSlot()));
        if (response.isSuccess()) {
            final FFileTransferFileSizeTransmission transmission = response.getTransmission(FFileTransferFileSizeTransmission.class);
            if (transmission != null) {
                // Stored before listeners are told, so fileSizeReceived sees the new size.
                pUploadData.setFileSize(transmission.getFileSize());
                fileSizeReceived(pUploadData);
                logger.info(FileTransferConstants.FILETRANSFER, "[{}] Requested file size for file {}: {}", pUploadData.getImei(), pUploadData.getFileSlot(), pUploadData.getFileSize());
                return;
            }
        }
        else if (response.isError()) {
            logger.error(FileTransferConstants.FILETRANSFER, "[{}] Request file size for file {} failed with error", pUploadData.getImei(), pUploadData.getFileSlot());
            pUploadData.setError(true);
            failed(pUploadData);
            StateControl.breakAndGotoNext("Failed");
        }
        logger.info(FileTransferConstants.FILETRANSFER, "[{}] Requesting file size for file {} failed!", pUploadData.getImei(), pUploadData.getFileSlot());
        failed(pUploadData);
        StateControl.breakAndGotoNext("Failed");
    }

    @Transition(on = "requestFile", in = "FileSelected", next = "FileReceived")
    public void requestFile(final FileTransferUploadData pUploadData) {
        logger.info(FileTransferConstants.FILETRANSFER, "[{}] Requesting data for file {}", pUploadData.getImei(), pUploadData.getFileSlot());
        // Passes this handler as the listener, so progress reported by the requester reaches every
        // registered listener.
        final FileRequesterResult result = requester.request(pUploadData, this);
        if (result != FileRequesterResult.SUCCESS) {
            failed(pUploadData);
            StateControl.breakAndGotoNext("Failed");
            return;
        }
        fileReceived(pUploadData);
    }

    @Transition(on = "transferFile", in = "FileReceived", next = "FileTransferred")
    public void transferFile(final FileTransferUploadData pUploadData) {
        logger.info(FileTransferConstants.FILETRANSFER, "[{}] Transferring file {}", pUploadData.getImei(), pUploadData.getFileSlot());
        // A one-element array lets the lambda update the result. Using & rather than && means
        // every handler runs, even after one returns false.
        final boolean[] stored = { true };
        // With no provider or no handlers, the file counts as transferred.
        if (fileHandlerProvider != null) {
            fileHandlerProvider.getHandlers().forEach(handler -> stored[0] &= handler.handleData(pUploadData));
        }
        if (!stored[0]) {
            logger.info(FileTransferConstants.FILETRANSFER, "[{}] Transferring file {} failed!", pUploadData.getImei(), pUploadData.getFileSlot());
            failed(pUploadData);
            StateControl.breakAndGotoNext("Failed");
            return;
        }
        fileTransferred(pUploadData);
    }

    @Transition(on = "closeFile", in = "FileTransferred", next = "FileClosed")
    public void closeFile(final FileTransferUploadData pUploadData) {
        logger.info(FileTransferConstants.FILETRANSFER, "[{}] Closing file {}", pUploadData.getImei(), pUploadData.getFileSlot());
        final FileTransferUploadResponse response = transmitter.send(pUploadData.getImei(), new CloseFileCommand(pUploadData.getFileSlot()));
        // Only whether the close command was transmitted is checked, not the device's answer.
        if (response.isTransmitted()) {
            fileClosed(pUploadData);
            logger.info(FileTransferConstants.FILETRANSFER, "[{}] Mark upload completed for file {}", pUploadData.getImei(), pUploadData.getFileSlot());
            // Set after listeners have been notified through fileClosed.
            pUploadData.setComplete(true);
            return;
        }
        logger.info(FileTransferConstants.FILETRANSFER, "[{}] Closing file {} failed!", pUploadData.getImei(), pUploadData.getFileSlot());
        failed(pUploadData);
        StateControl.breakAndGotoNext("Failed");
    }

    /**
     * The only way back to Ready, from a closed, aborted or failed upload.
     */
    @Transitions({ @Transition(on = "finish", in = "FileClosed", next = "Ready"),
        @Transition(on = "finish", in = "Aborted", next = "Ready"),
        @Transition(on = "finish", in = "Failed", next = "Ready") })
    public void finish(final FileTransferUploadData pUploadData) {
        logger.info(FileTransferConstants.FILETRANSFER, "[{}] Finished file transfer for file {}", pUploadData.getImei(), pUploadData.getFileSlot());
        finished(pUploadData);
    }

    /**
     * For a resumed upload, requestFileSize moves to FileSelected without asking the device. In
     * Aborted and Failed, events are consumed here and the state stays the same.
     */
    @Transitions({ @Transition(on = "requestFileSize", in = "Resumed", next = "FileSelected"),
        @Transition(on = "*", in = "Aborted", next = "Aborted"), @Transition(on = "*", in = "Failed", next = "Failed") })
    public void skip(final Event pEvent) {
        logger.debug("State {} skipped.", pEvent.getId());
    }

    /**
     * Adds to the existing listeners rather than replacing them.
     */
    public void setListeners(final Collection<FileTransferUploadStateMachineListener> pListeners) {
        listeners.addAll(pListeners);
    }

    /**
     * Each callback from here down forwards the same data to every listener in the set, and does
     * nothing when the set is empty.
     */
    @Override
    public void fileSizeReceived(final FileTransferUploadData pUploadData) {
        listeners.forEach(listener -> listener.fileSizeReceived(pUploadData));
    }

    @Override
    public void packetReceived(final FileTransferUploadData pUploadData) {
        listeners.forEach(listener -> listener.packetReceived(pUploadData));
    }

    @Override
    public void fileReceived(final FileTransferUploadData pUploadData) {
        listeners.forEach(listener -> listener.fileReceived(pUploadData));
    }

    @Override
    public void resumed(final FileTransferUploadData pUploadData) {
        listeners.forEach(listener -> listener.resumed(pUploadData));
    }

    @Override
    public void notResumed(final FileTransferUploadData pUploadData) {
        listeners.forEach(listener -> listener.notResumed(pUploadData));
    }

    @Override
    public void fileTransferred(final FileTransferUploadData pUploadData) {
        listeners.forEach(listener -> listener.fileTransferred(pUploadData));
    }

    @Override
    public void fileClosed(final FileTransferUploadData pUploadData) {
        listeners.forEach(listener -> listener.fileClosed(pUploadData));
    }

    @Override
    public void finished(final FileTransferUploadData pUploadData) {
        listeners.forEach(listener -> listener.finished(pUploadData));
    }

    @Override
    public void failed(final FileTransferUploadData pUploadData) {
        listeners.forEach(listener -> listener.failed(pUploadData));
    }

    /**
     * Must be called before the first requestFile event.
     */
    public void setRequester(final FileTransferUploadFileRequester pRequester) {
        requester = pRequester;
    }

}
