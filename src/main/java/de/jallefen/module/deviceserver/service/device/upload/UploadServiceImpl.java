/*
 * Builds on the upload manager: new jobs always get the default upload configuration of TCP
 * transmission, lookups by id scan the manager's job list, and active uploads are fetched from the
 * manager by device id.
 */
package de.jallefen.module.deviceserver.service.device.upload;

import de.jallefen.module.deviceserver.command.transmitter.ETransmissionMode;
import de.jallefen.module.deviceserver.service.resource.Resource;
import de.jallefen.module.deviceserver.upload.FUploadConfig;
import de.jallefen.module.deviceserver.upload.FUploadManager;
import de.jallefen.module.deviceserver.upload.job.IUploadJob;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UploadServiceImpl implements UploadService {

	@Autowired
	private FUploadManager uploadManager;

	@Override
	public IUploadJob createUpload(Resource resource, long... imeis) {
		FUploadConfig uploadConfig = ETransmissionMode.TCP.getDefaultUploadConfig();
		// The IMEI array goes to the manager unchanged, so a call with no IMEIs passes an empty
		// array.
		return uploadManager.createJob(resource.getResourceKey(), uploadConfig, imeis);
	}

	@Override
	public UploadJob getUpload(String jobId) {
		// Compares the text form of each numeric job id, so "42" finds job 42, but "042" and null
		// find nothing; the first match is returned.
		Optional<? extends UploadJob> upload = uploadManager.getUploadJobs().stream().filter(job -> String.valueOf(job.getJobId()).equals(jobId)).findFirst();
		if (upload.isPresent()) {
			return upload.get();
		}
		// Null, not an exception, when no job has the given id.
		return null;
	}

	@Override
	public List<? extends Upload> getActiveUploadsForDevice(String deviceId) {
		return uploadManager.getActiveUploadsByDeviceId(deviceId);
	}
}
