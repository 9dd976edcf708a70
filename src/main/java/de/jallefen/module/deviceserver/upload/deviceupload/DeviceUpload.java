/*
 * Contract for one device's upload within a job: its job and task, timing, status and the
 * lifecycle steps prepare, start, abort and finish.
 */
package de.jallefen.module.deviceserver.upload.deviceupload;

import de.jallefen.module.deviceserver.upload.job.IUploadJob;
import de.jallefen.module.deviceserver.upload.job.IUploadTask;

public interface DeviceUpload {
	IUploadJob getUploadJob();

	IUploadTask getUploadTask();

	long getImei();

	long getCreated();

	long getNextUploadTime();

	boolean isRunning();

	boolean isComplete();

	void prepare();

	void start();

	void abort();

	void finish();
}
