/*
 * Handles every resource the factory does not treat as a configuration or command, sending it with
 * an FUpload over the device session and the job's settings. Running and complete follow the same
 * rules as the other subclasses.
 */
package de.jallefen.module.deviceserver.upload.deviceupload;

import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.module.deviceserver.upload.FUpload;
import de.jallefen.module.deviceserver.upload.FUploadConfig;
import de.jallefen.module.deviceserver.upload.Upload;
import de.jallefen.module.deviceserver.upload.observer.IUploadObserver;

public class DeviceFileUpload extends AbstractDeviceUpload {
	public DeviceFileUpload() {
	}

	@Override
	public boolean isRunning() {
		return getUpload() != null;
	}

	@Override
	public boolean isComplete() {
		return getUploadTask().isComplete();
	}

	@Override
	protected Upload createUpload(IUploadObserver tUploadObserver, FAbstractSession deviceSession,
			FUploadConfig uploadConfig) {
		return new FUpload(tUploadObserver, deviceSession, uploadConfig);
	}
}
