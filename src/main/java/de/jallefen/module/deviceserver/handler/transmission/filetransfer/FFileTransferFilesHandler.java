/*
 * Handles a device's file transfer request. When the transmission's file bit mask has any bits
 * set, it logs the requested file numbers and fills an info event with subtype
 * "filetransfer.init", stamped with the transmission time. It then queues those files on the
 * uploader that the file transfer manager keeps for the device's IMEI. Whether or not files were
 * requested, the transmission is then passed on to the default handler.
 */
package de.jallefen.module.deviceserver.handler.transmission.filetransfer;

import de.jallefen.module.deviceserver.filetransfer.FileTransferMgr;
import de.jallefen.module.deviceserver.handler.transmission.FDefaultTransmissionHandler;
import de.jallefen.module.deviceserver.transmission.data.event.EEventType;
import de.jallefen.module.deviceserver.transmission.data.event.IEvent;
import de.jallefen.module.deviceserver.transmission.filetransfer.FFileTransferFilesTransmission;
import de.jallefen.module.deviceserver.utils.BitMask;
import de.jallefen.util.FStringUtils;

import org.apache.mina.core.session.IoSession;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This handler is called if file transfer is requested.
 */
public class FFileTransferFilesHandler extends FDefaultTransmissionHandler<FFileTransferFilesTransmission> {

	@Autowired
	private FileTransferMgr fileTransferMgr;

	@Override
	public void handleMessage(final IoSession pSession, final FFileTransferFilesTransmission pTransmission) throws Exception {
		// A null transmission returns at once, so the default handler below is not called either.
		if (pTransmission == null) {
			return;
		}
		mLogger.debug("[{}] Handling file transfer transmission", pTransmission.getImei());

		final BitMask fileMask = pTransmission.getFileMask();
		// An empty mask skips the event and the upload queueing but still reaches the base handler
		// call at the end.
		if (!fileMask.isEmpty()) {
			mLogger.debug("[{}] Transfer request for files: {}", pTransmission.getImei(), FStringUtils.arrayToCommaDelimitedString(fileMask.toBitList()));
			
			// Create Event
			final IEvent tEvent = pTransmission.createEvent();
			tEvent.setType(EEventType.INFO);
			tEvent.setEventTimestamp(pTransmission.getTransmissionTimestamp());
			pTransmission.addContent((short) 16);
			tEvent.setSubType("filetransfer.init");
			tEvent.setMessage("Incoming file transfer request for files: "
					+ FStringUtils.arrayToCommaDelimitedString(fileMask.toBitList()));

			fileTransferMgr.getUploader(pTransmission.getImei()).addUploads(fileMask);
		}
		
		super.handleMessage(pSession, pTransmission);
	}

}
