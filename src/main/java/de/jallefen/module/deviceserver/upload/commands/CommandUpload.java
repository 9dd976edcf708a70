/*
 * Runs a single prebuilt command as an upload: starting it ignores the given data and mode, sends
 * the command through the command service and reports to the observer. The observer sees STARTED
 * progress, then either success or failure, then FINISHED progress and completion, all on the
 * thread that called startUpload.
 */
package de.jallefen.module.deviceserver.upload.commands;

import de.jallefen.module.deviceserver.command.transmitter.ETransmissionMode;
import de.jallefen.module.deviceserver.resources.data.FResourceData;
import de.jallefen.module.deviceserver.service.command.Command;
import de.jallefen.module.deviceserver.service.command.CommandResponse;
import de.jallefen.module.deviceserver.service.command.CommandService;
import de.jallefen.module.deviceserver.upload.Upload;
import de.jallefen.module.deviceserver.upload.observer.IUploadObserver;
import de.jallefen.module.deviceserver.upload.observer.message.EUploadMessage;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandUpload implements Upload {

	private static final Logger LOGGER = LoggerFactory.getLogger(CommandUpload.class);

	private final IUploadObserver uploadObserver;
	private final CommandService commandService;
	private final Command command;

	public CommandUpload(IUploadObserver pUploadObserver, CommandService pCommandService, Command pResource) {
		uploadObserver = pUploadObserver;
		commandService = pCommandService;
		command = pResource;
	}

	@Override
	public void startUpload(FResourceData pResourceData, ETransmissionMode pTransmissionMode) {
		// Send init message
		uploadObserver.onProgress(new FUploadMessage(EUploadMessage.STARTED), 0.01);

		// The call returns the response before any result callback fires, so the outcome reported
		// below comes from this one response.
		CommandResponse response = commandService.sendCommand(command);

		if (response.isSuccess()) {
			uploadObserver.onUploadSucceed();
		} else {
			uploadObserver.onUploadFailed();
		}
		uploadObserver.onProgress(new FUploadMessage(EUploadMessage.FINISHED), 1.0);
		uploadObserver.onUploadCompleted();
	}

	@Override
	public void interrupt() {
		// Only logs a warning, so the upload always runs to its end and still sends its completion
		// callbacks.
		LOGGER.warn("[{}] Command cannot be aborted.", command.getImei());
	}

}
