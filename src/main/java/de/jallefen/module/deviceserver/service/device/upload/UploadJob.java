/*
 * A minimal handle on an upload job: its id, state text and completion flag.
 */
package de.jallefen.module.deviceserver.service.device.upload;

public interface UploadJob {

	String getId();

	String getUploadState();

	boolean isComplete();
}
