/*
 * A read-only view that combines an upload job, one of its tasks and the uploaded resource. Values
 * that belong to the whole job (job id, progress) come from the job; values for the single device
 * (IMEI, task id, state, completion) come from the task; type and version come from the resource.
 */
package de.jallefen.module.deviceserver.service.device.upload;

import de.jallefen.module.deviceserver.service.resource.Resource;
import de.jallefen.module.deviceserver.upload.job.IUploadJob;
import de.jallefen.module.deviceserver.upload.job.IUploadTask;

public class UploadImpl implements Upload {

	private final IUploadJob uploadJob;

	private final IUploadTask uploadTask;

	private final Resource resource;

	public UploadImpl(IUploadJob uploadJob, IUploadTask uploadTask, Resource resource) {
		this.uploadJob = uploadJob;
		this.uploadTask = uploadTask;
		this.resource = resource;
	}

	@Override
	public String getDeviceId() {
		// The task's numeric IMEI turned into text, so 350000000000001 becomes "350000000000001".
		return String.valueOf(uploadTask.getImei());
	}

	@Override
	public int getJobId() {
		return uploadJob.getJobId();
	}

	@Override
	public long getTaskId() {
		return uploadTask.getTaskId();
	}

	@Override
	public String getUploadType() {
		return resource.getResourceType();
	}

	@Override
	public String getVersion() {
		return resource.getVersion();
	}

	@Override
	public double getProgress() {
		// The progress of the whole job, not of this device's task alone.
		return uploadJob.getProgress();
	}

	@Override
	public String getUploadState() {
		// The task state as text, produced by its toString.
		return uploadTask.getState().toString();
	}

	@Override
	public boolean isComplete() {
		return uploadTask.isComplete();
	}
}
