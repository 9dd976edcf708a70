/*
 * Sends one upload command to a device and retries it. The command string is wrapped in a single
 * FPfalCommand on the device's current session and sent with sendAndWait. Sending repeats until
 * the response succeeds, is not repeatable, or the command's retry count reaches the configured
 * maximum. With no session, a default-constructed response is returned and nothing is sent.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader;

import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.transmitter.FTransmitter;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.commands.FileTransferUploadCommand;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.commands.FileTransferUploadResponse;
import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;

import org.springframework.beans.factory.annotation.Autowired;

public class FileTransferUploadTransmitter {

	@Autowired
	private FServerSessionManager sessionManager;

	@Autowired
	private FTransmitter transmitter;

	@Autowired
	private FileTransferUploadConfig uploadConfig = new FileTransferUploadConfig();

	public FileTransferUploadResponse send(long imei, FileTransferUploadCommand command) {
		FileTransferUploadResponse response = new FileTransferUploadResponse();

		FAbstractSession session = sessionManager.getServerSession(imei);

		if (session == null) {
			return response;
		}

		FPfalCommand pfalCommand = new FPfalCommand(session, command.getCommandString(), transmitter);

		// The same command object is used for every attempt; its getRetries value both ends the
		// loop and picks each attempt's timeout.
		do {
			response = new FileTransferUploadResponse(transmitter.sendAndWait(session, pfalCommand, calculateTimeout(pfalCommand.getRetries())));

			if (response.isSuccess() || !response.isRepeatable()) {
				return response;
			}
		} while (pfalCommand.getRetries() < uploadConfig.getRetries());

		return response;
	}

	private int calculateTimeout(long currentRetry) {
		if (!uploadConfig.isUseDynamicTimeout()) {
			return uploadConfig.getTimeoutMillis();
		}

		// With a dynamic timeout and a base of 5000 ms, retries 0, 1 and 2 wait 5000, 10000 and
		// 20000 ms; the cast applies to the power before the multiply.
		return (int) Math.pow(2, currentRetry) * uploadConfig.getTimeoutMillis();
	}

}
