/*
 * A read-only view of one device's part of an upload, with its identifiers, progress and state.
 */
package de.jallefen.module.deviceserver.service.device.upload;

public interface Upload {

	String getDeviceId();

	int getJobId();

	long getTaskId();

	String getUploadType();

	String getVersion();

	double getProgress();

	String getUploadState();

	boolean isComplete();
}
