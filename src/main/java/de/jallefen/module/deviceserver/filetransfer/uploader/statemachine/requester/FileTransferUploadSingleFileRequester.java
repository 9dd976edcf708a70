/*
 * Fetches a file packet by packet on the calling thread. Each request asks for the position equal
 * to the byte count already stored on the upload data. A packet must pass a CRC16 check before it
 * is added and listeners are notified. The first bad packet, error response or other unsuccessful
 * reply ends the transfer.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.requester;

import de.jallefen.module.deviceserver.filetransfer.FileTransferConstants;
import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploadData;
import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploadPacket;
import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploadTransmitter;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.commands.FileTransferUploadResponse;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.commands.RequestPacketCommand;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.listener.FileTransferUploadStateMachineListener;
import de.jallefen.module.deviceserver.transmission.filetransfer.FFileTransferPacketTransmission;
import de.jallefen.module.deviceserver.utils.CrcUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class FileTransferUploadSingleFileRequester implements FileTransferUploadFileRequester {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private FileTransferUploadTransmitter transmitter;

    @Override
    public FileRequesterResult request(FileTransferUploadData uploadData, FileTransferUploadStateMachineListener listener) {

	// Progress relies on addUploadPacket raising getTransferredSize. If the upload data already
	// holds bytes, fetching resumes from there, and a file size of zero returns SUCCESS without
	// sending any request.
	while (uploadData.getTransferredSize() < uploadData.getFileSize()) {

	    FileTransferUploadResponse response = transmitter.send(uploadData.getImei(), new RequestPacketCommand(uploadData.getFileSlot(), uploadData.getTransferredSize()));

	    if (response.isSuccess()) {

		FFileTransferPacketTransmission transmission = response.getTransmission(FFileTransferPacketTransmission.class);

		if (transmission != null) {

		    FileTransferUploadPacket packet = transmission.getPacket();

		    if (CrcUtil.validateCRC16(packet.getData(), packet.getCrcAsInt())) {

			uploadData.addUploadPacket(packet);
			listener.packetReceived(uploadData);
			continue;
		    } else {
			// CRC failure
			logger.info(FileTransferConstants.FILETRANSFER, "[{}] CRC validation for file {} failed!", uploadData.getImei(), uploadData.getFileSlot());
			// A CRC mismatch is reported as FAILED here, whereas the parallel requester reports
			// CRC_FAILED.
			return FileRequesterResult.FAILED;
		    }
		}
	    } else if (response.isError()) {

		logger.error(FileTransferConstants.FILETRANSFER, "[{}] Error for file {} received!", uploadData.getImei(), uploadData.getFileSlot());
		uploadData.setError(true);
		return FileRequesterResult.ERROR;
	    }

	    // Reached on a timeout, another non-error result, or a success without a packet
	    // transmission; there is no retry on this path.
	    logger.info(FileTransferConstants.FILETRANSFER, "[{}] Requesting data for file {} failed!", uploadData.getImei(), uploadData.getFileSlot());
	    return FileRequesterResult.FAILED;
	}

	return FileRequesterResult.SUCCESS;
    }
}
