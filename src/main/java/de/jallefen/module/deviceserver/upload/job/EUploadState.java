/*
 * Job-level upload states, and toUploadState maps each one to the UploadState constant of the same
 * name.
 */
package de.jallefen.module.deviceserver.upload.job;

import de.jallefen.module.deviceserver.common.upload.UploadState;

public enum EUploadState {
	NEW, RUNNING, RETRYING, SUCCEED, ABORTED, FAILED;

	public UploadState toUploadState() {
		switch (this) {
		case NEW:
			return UploadState.NEW;
		case RUNNING:
			return UploadState.RUNNING;
		case RETRYING:
			return UploadState.RETRYING;
		case SUCCEED:
			return UploadState.SUCCEED;
		case ABORTED:
			return UploadState.ABORTED;
		case FAILED:
			return UploadState.FAILED;
		}

		// No constant reaches this line, since every case returns, but Java still needs a return
		// after the switch statement.
		return null;
	}
}
