/*
 * Runs jobs whose resource is a configuration by creating a ConfigUpload over the device session
 * with the job's settings. It counts as running from prepare until finish and as complete once its
 * task is complete.
 */
package de.jallefen.module.deviceserver.upload.deviceupload;

import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.module.deviceserver.upload.FUploadConfig;
import de.jallefen.module.deviceserver.upload.Upload;
import de.jallefen.module.deviceserver.upload.config.ConfigUpload;
import de.jallefen.module.deviceserver.upload.observer.IUploadObserver;

public class DeviceConfigUpload extends AbstractDeviceUpload {
	public DeviceConfigUpload() {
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
	protected Upload createUpload(IUploadObserver uploadObserver, FAbstractSession deviceSession,
			FUploadConfig uploadConfig) {
		return new ConfigUpload(uploadObserver, deviceSession, uploadConfig);
	}
}
