/*
 * Drives the upload of one device file through an Apache MINA annotated state machine. Each
 * transition method sends a command through the shared transmitter, checks the reply, updates the
 * upload data and notifies listeners. The normal path runs Ready, FileSelected, FileReceived,
 * FileTransferred, FileClosed and back to Ready through finish. resume leads either to Resumed,
 * which skips the file-size request, or to NotResumed, which starts over. A failure notifies
 * failed and jumps to Failed, where later events are held until finish. The class is itself a
 * listener and passes each callback on to its registered set.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.statemachine;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploadData;
import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploadPacket;
import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploadTransmitter;
import de.jallefen.module.deviceserver.filetransfer.uploader.filehandler.FileTransferUploadFileHandlerProvider;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.commands.CloseFileCommand;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.commands.FileTransferUploadResponse;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.commands.RequestFileSizeCommand;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.commands.RequestPacketCommand;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.listener.FileTransferUploadStateMachineListener;
import de.jallefen.module.deviceserver.transmission.filetransfer.FFileTransferFileSizeTransmission;
import de.jallefen.module.deviceserver.transmission.filetransfer.FFileTransferPacketTransmission;
import de.jallefen.module.deviceserver.utils.CrcUtil;
import org.apache.mina.statemachine.StateControl;
import org.apache.mina.statemachine.annotation.Transition;
import org.apache.mina.statemachine.annotation.Transitions;
import org.apache.mina.statemachine.event.Event;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class FileTransferUploadStateMachineHandler extends FileTransferUploadStates implements FileTransferUploadStateMachineListener {

    /**
     * Text searched for in error replies: when it is present, the device cannot read the file and
     * the upload is marked complete with error, not only failed.
     */
    private static final String READ_ERROR = "read failure @ offset";

    private FLogger logger = FLoggerFactory.getLogger(getClass());
    /**
     * This is a set, so a listener added twice is notified once, and HashSet gives no fixed
     * notification order.
     */
    private Set<FileTransferUploadStateMachineListener> listeners = new HashSet<>();

    /**
     * Spring injects this field, and it is used without a null check, so the handler has to come
     * from the container.
     */
    @Autowired
    private FileTransferUploadTransmitter transmitter;

    /**
     * Null is allowed here: with no provider, transferFile stores nothing and still counts as
     * success.
     */
    @Autowired
    private FileTransferUploadFileHandlerProvider fileHandlerProvider;

    @Transition(
            on = "resume",
            in = "Ready",
            next = "Resumed"
    )
    public void resume(FileTransferUploadData uploadData) {
        this.logger.debug("[{}] Resuming file transfer for file {}", uploadData.getImei(), uploadData.getFileSlot());
        /* request the last packet again from the device */
        FileTransferUploadPacket lastPacket = uploadData.getLastPacket();
        // This is the start of the last packet already received: with 1024 bytes transferred and a
        // last packet of 256 bytes, the device is asked again for offset 768.
        int offset = uploadData.getTransferredSize() - lastPacket.getLength();
        FileTransferUploadResponse response = this.transmitter.send(uploadData.getImei(), new RequestPacketCommand(uploadData.getFileSlot(), offset));
        if (response.isSuccess()) {
            FFileTransferPacketTransmission transmission = (FFileTransferPacketTransmission) response.getTransmission();
            if (transmission != null) {
                /* compare CRC values to resume upload */
                if (transmission.getPacket().getCrcAsInt() == lastPacket.getCrcAsInt()) {
                    /* resume after latest transmitted packet */
                    resumed(uploadData);
                    this.logger.info("[{}] Resumed for file {}!", uploadData.getImei(), uploadData.getFileSlot());
                    return;
                } else {
                    /* resumed failed, start at beginning */
                    this.logger.info("[{}] Resume for file {} not possible!", uploadData.getImei(), uploadData.getFileSlot());
                    // The data is reset before notResumed so that the next requestFileSize,
                    // allowed from NotResumed, starts the file over.
                    uploadData.reset();
                    notResumed(uploadData);
                    // breakAndGotoNext ends the method by throwing, so the failure steps below are
                    // not reached on this path.
                    StateControl.breakAndGotoNext("NotResumed");
                }
            }
        }
        // Reached when the reply was not a success or carried no packet.
        this.logger.info("[{}] Resume for file {} failed!", uploadData.getImei(), uploadData.getFileSlot());
        failed(uploadData);
        StateControl.breakAndGotoNext("Failed");
    }
    
    @Transitions({
        @Transition(
                on = "requestFileSize",
                in = "Ready",
                next = "FileSelected"
        ),
        @Transition(
                on = "requestFileSize",
                in = "NotResumed",
                next = "FileSelected"
        )
        })
    public void requestFileSize(FileTransferUploadData uploadData) {
        logger.debug("[{}] Requesting file size for file {}", uploadData.getImei(), uploadData.getFileSlot());
        FileTransferUploadResponse response = this.transmitter.send(uploadData.getImei(), new RequestFileSizeCommand(uploadData.getFileSlot()));
        if (response.isSuccess()) {
            FFileTransferFileSizeTransmission transmission = (FFileTransferFileSizeTransmission) response.getTransmission();
            if (transmission != null) {
                // The size set here is the loop limit in requestFile.
                uploadData.setFileSize(transmission.getFileSize());
                fileSizeReceived(uploadData);
                return;
            }
        }
        this.logger.info("[{}] Requesting file size for file {} failed!", uploadData.getImei(), uploadData.getFileSlot());
        failed(uploadData);
        StateControl.breakAndGotoNext("Failed");
    }

    @Transition(
            on = "requestFile",
            in = "FileSelected",
            next = "FileReceived"
    )
    public void requestFile(FileTransferUploadData uploadData) {
        /* request file packets */
        this.logger.debug("[{}] Requesting data for file {}", uploadData.getImei(), uploadData.getFileSlot());
        /* download file packets if no error occured */
        while (uploadData.getTransferredSize() < uploadData.getFileSize()) {
            FileTransferUploadResponse response = this.transmitter.send(uploadData.getImei(),
                    new RequestPacketCommand(uploadData.getFileSlot(), uploadData.getTransferredSize()));
            if (response.isSuccess()) {
                FFileTransferPacketTransmission transmission = (FFileTransferPacketTransmission) response.getTransmission();
                if (transmission != null) {
                    FileTransferUploadPacket packet = transmission.getPacket();
                    // Only packets whose CRC16 matches their data are kept; a mismatch falls
                    // through to the failure steps with no second request.
                    if (CrcUtil.validateCRC16(packet.getData(), packet.getCrcAsInt())) {
                        uploadData.addUploadPacket(packet);
                        packetReceived(uploadData);
                        // continue skips the failure steps, so good packets keep the loop going
                        // while any bad reply ends the whole transfer.
                        continue;
                    }
                    /* CRC validation failed */
                    this.logger.info("[{}] CRC validation for file {} failed!", uploadData.getImei(), uploadData.getFileSlot());
                }
            } else if (response.isError()) {
                /* the device did not return the packet */
                if (response.contains(READ_ERROR)) {
                    /* device cannot read the file, mark transfer as complete with error */
                    this.logger.error("[{}] Error for file {} received!", uploadData.getImei(), uploadData.getFileSlot());
                    // The upload is marked as finished with error but still goes to Failed below.
                    uploadData.setComplete(true);
                    uploadData.setError(true);
                }
            }
            // Every path that does not continue ends here: a failed send, an empty reply, a CRC
            // mismatch, or an error reply with or without the read-failure text.
            this.logger.info("[{}] Requesting data for file {} failed!", uploadData.getImei(), uploadData.getFileSlot());
            failed(uploadData);
            StateControl.breakAndGotoNext("Failed");
            return;
        }
        // Returning without a break leaves the machine in FileReceived.
        fileReceived(uploadData);
    }

    @Transition(
            on = "transferFile",
            in = "FileReceived",
            next = "FileTransferred"
    )
    public void transferFile(FileTransferUploadData uploadData) {
        this.logger.debug("[{}] Transferring file {}", uploadData.getImei(), uploadData.getFileSlot());
        // A one-element array lets the lambda record a failure; it starts as true, so an empty
        // handler list or a missing provider counts as stored.
        final boolean[] stored = {true};
        if (this.fileHandlerProvider != null) {
            this.fileHandlerProvider.getHandlers().forEach(handler -> {
                // Every handler runs even after one fails, and any single false marks the whole
                // transfer as failed.
                if (!handler.handleData(uploadData)) {
                    stored[0] = false;
                }
            });
        }
        if (!stored[0]) {
            this.logger.info("[{}] Transferring file {} failed!", uploadData.getImei(), uploadData.getFileSlot());
            failed(uploadData);
            StateControl.breakAndGotoNext("Failed");
            return;
        }
        fileTransferred(uploadData);
    }

    @Transition(
            on = "closeFile",
            in = "FileTransferred",
            next = "FileClosed"
    )
    public void closeFile(FileTransferUploadData uploadData) {
        this.logger.debug("[{}] Closing file {}", uploadData.getImei(), uploadData.getFileSlot());
        FileTransferUploadResponse response = this.transmitter.send(uploadData.getImei(), new CloseFileCommand(uploadData.getFileSlot()));
        // Only that the close command was sent is checked, not a success reply from the device.
        if (response.isTransmitted()) {
            fileClosed(uploadData);
            this.logger.debug("[{}] Mark upload completed for file {}", uploadData.getImei(), uploadData.getFileSlot());
            // Listeners have already been told fileClosed when this flag is set, so they see the
            // upload as not yet complete.
            uploadData.setComplete(true);
        } else {
            this.logger.info("[{}] Closing file {} failed!", uploadData.getImei(), uploadData.getFileSlot());
            failed(uploadData);
            StateControl.breakAndGotoNext("Failed");
        }
    }

    @Transitions ( {
        @Transition(
                on = "finish",
                in = "FileClosed",
                next = "Ready"
        ),
        @Transition(
                on = "finish",
                in = "Aborted",
                next = "Ready"
        ),
        @Transition(
                on = "finish",
                in = "Failed",
                next = "Ready"
        )
        } )
    public void finish(FileTransferUploadData uploadData) {
        this.logger.debug("[{}] Finished file transfer for file {}", uploadData.getImei(), uploadData.getFileSlot());
        // Listeners hear finished after success, abort and failure alike, so they must check the
        // upload data to tell these apart.
        finished(uploadData);
    }
    
    /**
     * This moves Resumed to FileSelected without asking the device for the size again, and holds
     * Aborted and Failed in place for incoming events, so later steps of a failed run do nothing.
     */
    @Transitions ( {
        @Transition(
                on = "requestFileSize",
                in = "Resumed",
                next = "FileSelected"
        ),
        @Transition(
                on = "*",
                in = "Aborted",
                next = "Aborted"
        ),
        @Transition(
                on = "*",
                in = "Failed",
                next = "Failed"
        )
        } )
    public void skip(Event pEvent) {
        this.logger.debug("State {} skipped.", pEvent.getId());
    }

    /**
     * Adds to the existing set and does not replace it, so calling it twice merges both
     * collections.
     */
    public void setListeners(Collection<FileTransferUploadStateMachineListener> listeners) {
        this.listeners.addAll(listeners);
    }

    /**
     * Each callback from here on passes the event unchanged to every registered listener and has
     * no logic of its own.
     */
    @Override
    public void fileSizeReceived(FileTransferUploadData uploadData) {
        this.listeners.forEach(listener -> listener.fileSizeReceived(uploadData));
    }

    @Override
    public void packetReceived(FileTransferUploadData uploadData) {
        this.listeners.forEach(listener -> listener.packetReceived(uploadData));
    }

    @Override
    public void fileReceived(FileTransferUploadData uploadData) {
        this.listeners.forEach(listener -> listener.fileReceived(uploadData));
    }

    @Override
    public void resumed(FileTransferUploadData uploadData) {
        this.listeners.forEach(listener -> listener.resumed(uploadData));
    }
    
    @Override
    public void notResumed(FileTransferUploadData uploadData) {
        this.listeners.forEach(listener -> listener.notResumed(uploadData));
    }

    @Override
    public void fileTransferred(FileTransferUploadData uploadData) {
        this.listeners.forEach(listener -> listener.fileTransferred(uploadData));
    }

    @Override
    public void fileClosed(FileTransferUploadData uploadData) {
        this.listeners.forEach(listener -> listener.fileClosed(uploadData));
    }

    @Override
    public void finished(FileTransferUploadData uploadData) {
        this.listeners.forEach(listener -> listener.finished(uploadData));
    }

    @Override
    public void failed(FileTransferUploadData uploadData) {
        this.listeners.forEach(listener -> listener.failed(uploadData));
    }
}
