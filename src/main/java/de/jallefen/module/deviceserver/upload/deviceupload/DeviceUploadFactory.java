/*
 * Picks the device upload class for a job from the type of its resource and gives it the job and
 * task. Configuration resources get DeviceConfigUpload, command resources get DeviceCommandUpload,
 * and every other type gets DeviceFileUpload, each fetched as a bean.
 */
package de.jallefen.module.deviceserver.upload.deviceupload;

import de.jallefen.module.deviceserver.resources.manager.FResourceManager;
import de.jallefen.module.deviceserver.resources.resource.FAbstractResource;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;
import de.jallefen.module.deviceserver.upload.job.IUploadJob;
import de.jallefen.module.deviceserver.upload.job.IUploadTask;
import de.jallefen.spring.beans.BeanFactorySingleton;

import org.springframework.beans.factory.annotation.Autowired;

public class DeviceUploadFactory {
	@Autowired
	private FResourceManager resourceManager;

	@Autowired
	private BeanFactorySingleton beanFactorySingleton;

	public DeviceUploadFactory() {
	}

	public DeviceUpload createDeviceUpload(IUploadJob uploadJob, IUploadTask uploadTask) {
		final FAbstractResource tResource = this.resourceManager.getResource(uploadJob.getResourceKey());
		// An unknown resource key yields null rather than an upload, so callers must check the
		// result.
		if (tResource == null) {
			return null;
		}
		final AbstractDeviceUpload tDeviceUpload;
		if (tResource.getResourceInfo().getResourceType().equals(EResourceType.CONFIGURATION)) {
			tDeviceUpload = beanFactorySingleton.getBean(DeviceConfigUpload.class);
		} else if (tResource.getResourceInfo().getResourceType().equals(EResourceType.COMMAND)) {
			tDeviceUpload = beanFactorySingleton.getBean(DeviceCommandUpload.class);
		} else {
			tDeviceUpload = beanFactorySingleton.getBean(DeviceFileUpload.class);
		}
		// These setters are package-private, so only code in this package can attach the job and
		// task.
		tDeviceUpload.setUploadJob(uploadJob);
		tDeviceUpload.setUploadTask(uploadTask);

		return tDeviceUpload;
	}
}
