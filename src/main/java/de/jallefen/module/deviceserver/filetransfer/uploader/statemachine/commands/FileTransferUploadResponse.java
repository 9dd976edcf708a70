/*
 * Wraps a device transmission response and answers common questions about it: which result it had,
 * whether it may be repeated, which parsed transmission it carries and whether any text line
 * contains a value. The no-argument constructor yields an UNDEFINED result, so the success, error,
 * transmitted and repeatable checks all return false for it.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.commands;

import de.jallefen.module.deviceserver.command.transmitter.ETransmissionResult;
import de.jallefen.module.deviceserver.command.transmitter.FTransmissionResponse;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

import java.util.List;

public class FileTransferUploadResponse {

	private final FTransmissionResponse wrappedResponse;

	public FileTransferUploadResponse() {

		wrappedResponse = new FTransmissionResponse(ETransmissionResult.UNDEFINED);
	}

	public FileTransferUploadResponse(FTransmissionResponse response) {

		wrappedResponse = response;
	}

	public ETransmissionResult getTransmissionResult() {

		return wrappedResponse.getResult();
	}

	public boolean isSuccess() {

		return wrappedResponse.getResult() == ETransmissionResult.SUCCESS;
	}

	public boolean isError() {

		return wrappedResponse.getResult() == ETransmissionResult.ERROR;
	}

	public boolean isTransmitted() {

		// Transmitted means the device answered, with either success or error; TIMEOUT and
		// UNDEFINED count as not transmitted.
		return wrappedResponse.getResult() == ETransmissionResult.SUCCESS 
				|| wrappedResponse.getResult() == ETransmissionResult.ERROR;
	}

	public boolean isRepeatable() {

		// Error and timeout results may be repeated; success and UNDEFINED may not.
		return wrappedResponse.getResult() == ETransmissionResult.ERROR 
				|| wrappedResponse.getResult() == ETransmissionResult.TIMEOUT;
	}

	public <T extends FCommandTransmission> T getTransmission(Class<T> transmissionClass) {

		FCommandTransmission transmission = wrappedResponse.getResponseTransmission();

		// Returns null when there is no transmission, when it is not valid, or when it is not of
		// the requested type. The isAssignableFrom check is what makes the unchecked cast below
		// hold.
		if (transmission != null && transmission.isValid()) {

			if (transmissionClass.isAssignableFrom(transmission.getClass())) {

				return (T) transmission;
			}
		}

		return null;
	}

	public boolean contains(String responseValue) {

		// Substring match against each line; a null or empty line list gives false.
		List<String> response = wrappedResponse.getResponse();

		if (response != null && !response.isEmpty()) {

			for (String responseLine : response) {

				if (responseLine.contains(responseValue)) {

					return true;
				}
			}
		}

		return false;
	}
}
