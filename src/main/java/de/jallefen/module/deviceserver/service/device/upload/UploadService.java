/*
 * Creates upload jobs that send a resource to one or more devices, finds a job by id, and lists
 * the active uploads of a device.
 */
package de.jallefen.module.deviceserver.service.device.upload;

import de.jallefen.module.deviceserver.service.resource.Resource;

import java.util.List;

public interface UploadService {

	UploadJob createUpload(Resource resource, long... imeis);

	UploadJob getUpload(String jobId);

	List<? extends Upload> getActiveUploadsForDevice(String deviceId);
}
