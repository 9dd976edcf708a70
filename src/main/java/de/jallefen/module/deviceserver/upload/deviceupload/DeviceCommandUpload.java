/*
 * Sends a job whose resource is a command: it builds a PFAL command addressed to the task's IMEI
 * and passes it to a CommandUpload backed by CommandService. The device session and upload config
 * passed in are not used.
 */
package de.jallefen.module.deviceserver.upload.deviceupload;

import de.jallefen.module.deviceserver.service.command.Command;
import de.jallefen.module.deviceserver.service.command.CommandService;
import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.module.deviceserver.upload.FUploadConfig;
import de.jallefen.module.deviceserver.upload.Upload;
import de.jallefen.module.deviceserver.upload.commands.CommandUpload;
import de.jallefen.module.deviceserver.upload.observer.IUploadObserver;

import org.springframework.beans.factory.annotation.Autowired;

public class DeviceCommandUpload extends AbstractDeviceUpload {
	@Autowired
	private CommandService commandService;

	@Override
	public boolean isRunning() {
		return getUpload() != null;
	}

	@Override
	public boolean isComplete() {
		return getUploadTask().isComplete();
	}

	/**
	 * Strips the ten-character prefix, so the key "<COMMAND>:abc" yields the command text "abc".
	 */
	@Override
	protected Upload createUpload(IUploadObserver uploadObserver, FAbstractSession deviceSession,
			FUploadConfig uploadConfig) {
		// the resource key carries the command text after its prefix
		Command command = Command.builder()
				.toImei(getUploadTask().getImei())
				.ofType(Command.CommandType.PFAL)
				.withCommand(getUploadJob().getResourceKey().substring("<COMMAND>:".length()))
				.build();
		return new CommandUpload(uploadObserver, commandService, command);
	}
}
