/*
 * Base class for one device's share of an upload job, holding the job, one of its tasks and the
 * Upload that does the transfer. The factory sets the job and task, then prepare builds the Upload
 * through the subclass's createUpload, start sends the job's resource over TCP, abort interrupts
 * it and finish drops it. start and abort depend on prepare having run, since upload stays null
 * until then. Equality and hash follow the task id.
 */
package de.jallefen.module.deviceserver.upload.deviceupload;

import de.jallefen.module.deviceserver.command.transmitter.ETransmissionMode;
import de.jallefen.module.deviceserver.resources.manager.FResourceManager;
import de.jallefen.module.deviceserver.resources.resource.FAbstractResource;
import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;
import de.jallefen.module.deviceserver.upload.FUploadConfig;
import de.jallefen.module.deviceserver.upload.Upload;
import de.jallefen.module.deviceserver.upload.job.IUploadJob;
import de.jallefen.module.deviceserver.upload.job.IUploadTask;
import de.jallefen.module.deviceserver.upload.observer.FAbstractUploadObserver;
import de.jallefen.module.deviceserver.upload.observer.IUploadObserver;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;

abstract public class AbstractDeviceUpload implements DeviceUpload {
	@Autowired
	private FServerSessionManager serverSessionManager;

	@Autowired
	private FResourceManager resourceManager;

	private IUploadJob uploadJob;

	private IUploadTask uploadTask;

	private Upload upload;

	private ObjectFactory<FAbstractUploadObserver> uploadObserverFactory;

	@Override
	public void prepare() {
		// The observer is linked back to this instance before the upload exists, and the device
		// session is looked up by the task's IMEI.
		FAbstractUploadObserver uploadObserver = createUploadObserver();
		uploadObserver.setDeviceUpload(this);
		FUploadConfig uploadConfig = getUploadJob().getUploadConfig();

		FAbstractSession deviceSession = serverSessionManager.getServerSession(Long.valueOf(getImei()));

		upload = createUpload(uploadObserver, deviceSession, uploadConfig);
	}

	protected abstract Upload createUpload(IUploadObserver uploadObserver, FAbstractSession deviceSession,
			FUploadConfig uploadConfig);

	@Override
	public void start() {
		// The resource is looked up again on each start from the job's resource key.
		FAbstractResource tResource = this.resourceManager.getResource(getUploadJob().getResourceKey());

		upload.startUpload(tResource, ETransmissionMode.TCP);
	}

	@Override
	public void abort() {
		upload.interrupt();
	}

	@Override
	public void finish() {
		upload = null;
	}

	@Override
	public IUploadJob getUploadJob() {
		return uploadJob;
	}

	void setUploadJob(IUploadJob pUploadJob) {
		uploadJob = pUploadJob;
	}

	@Override
	public IUploadTask getUploadTask() {
		return uploadTask;
	}

	void setUploadTask(IUploadTask pUploadTask) {
		uploadTask = pUploadTask;
	}

	public Upload getUpload() {
		return upload;
	}

	@Override
	public long getImei() {
		return getUploadTask().getImei();
	}

	@Override
	public long getCreated() {
		return uploadTask.getCreated();
	}

	@Override
	public long getNextUploadTime() {
		// Earliest time for the next attempt: the task's finish time plus the job's upload delay,
		// e.g. 1000 + 500 = 1500.
		return uploadTask.getFinished() + uploadJob.getUploadDelay();
	}

	protected FAbstractUploadObserver createUploadObserver() {
		return uploadObserverFactory.getObject();
	}

	@Override
	public int hashCode() {
		// Gives 0 before a task is set and otherwise keeps the low 32 bits of the task id, which
		// matches equals comparing task ids.
		if (uploadTask == null) {
			return 0;
		}

		return new Long(getUploadTask().getTaskId()).intValue();
	}

	@Override
	public boolean equals(final Object pObject) {
		if (pObject == null) {
			return false;
		}

		if (pObject == this) {
			return true;
		}

		// Requires exactly the same class, so a file upload and a config upload for the same task
		// are not equal.
		if (!pObject.getClass().equals(getClass())) {
			return false;
		}

		DeviceUpload tDeviceUpload = (DeviceUpload) pObject;

		return (tDeviceUpload.getUploadTask().getTaskId() == getUploadTask().getTaskId());
	}

	public void setUploadObserverFactory(ObjectFactory<FAbstractUploadObserver> uploadObserverFactory) {
		this.uploadObserverFactory = uploadObserverFactory;
	}
}
