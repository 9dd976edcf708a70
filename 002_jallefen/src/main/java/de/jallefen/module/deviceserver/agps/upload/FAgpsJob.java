package de.jallefen.module.deviceserver.agps.upload;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.agps.FAgpsResource;
import de.jallefen.module.deviceserver.agps.IAgpsObserver;
import de.jallefen.module.deviceserver.agps.types.EAgpsJobResult;
import de.jallefen.module.deviceserver.command.transmitter.ETransmissionMode;
import de.jallefen.module.deviceserver.dao.IDeviceDao;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;
import de.jallefen.module.deviceserver.session.ISessionJob;
import de.jallefen.module.deviceserver.upload.FUpload;
import de.jallefen.module.deviceserver.upload.FUploadConfig;
import de.jallefen.module.deviceserver.upload.job.EUploadState;
import de.jallefen.module.deviceserver.upload.observer.IUploadObserver;
import de.jallefen.module.deviceserver.upload.observer.message.EUserResponse;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;

public class FAgpsJob extends Thread implements ISessionJob,
		IUploadObserver {
	/** Logger for this class. */
	private FLogger mLogger = FLoggerFactory.getLogger(getClass());

	/** Reference to the server session manager. */
	private FServerSessionManager mServerSessionManager = null;

	/** Reference to the device DAO. */
	private IDeviceDao mDeviceDao = null;

	/** Reference to the device. */
	private IDevice mDevice = null;

	/** Reference to the upload observer. */
	private IAgpsObserver mJobObserver = null;

	/** Reference to the resource to upload. */
	private FAgpsResource mResource = null;

	@Override
	public void run() {

		mLogger.debug("[{}] apgs upload job started.", mDevice.getImei());

		// create upload configuration
		/** Upload configuration. */
		FUploadConfig tUploadConfig = new FUploadConfig((byte) 0x01, 2048,
				20000, (byte) 0x02, true);

		// get comm class for response transmission
		FAbstractSession tSession = FServerSessionManager.getInstance()
				.getServerSession(mDevice.getImei());

		// create upload object
		FUpload tUpload = new FUpload(this, tSession, tUploadConfig);

		// start upload
		tUpload.startUpload(mResource, ETransmissionMode.TCP);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.jallefen.module.deviceserver.session.ISessionJob#cancelJob()
	 */
	public boolean cancelJob() {
		// only interrupt the thread
		// TODO implement correct way to finish the thread
		this.interrupt();

		return true;
	}

	/**
	 * @return the serverSessionManager
	 */
	public final FServerSessionManager getServerSessionManager() {
		return mServerSessionManager;
	}

	/**
	 * @param pServerSessionManager
	 *            the serverSessionManager to set
	 */
	public final void setServerSessionManager(
			FServerSessionManager pServerSessionManager) {
		mServerSessionManager = pServerSessionManager;
	}

	/**
	 * @return the deviceDao
	 */
	public final IDeviceDao getDeviceDao() {
		return mDeviceDao;
	}

	/**
	 * @param pDeviceDao
	 *            the deviceDao to set
	 */
	public final void setDeviceDao(IDeviceDao pDeviceDao) {
		mDeviceDao = pDeviceDao;
	}

	/**
	 * @return the device
	 */
	public final IDevice getDevice() {
		return mDevice;
	}

	/**
	 * @param pDevice
	 *            the device to set
	 */
	public final void setDevice(IDevice pDevice) {
		mDevice = pDevice;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.jallefen.module.deviceserver.upload.observer.IUploadObserver#onMessage
	 * (de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage)
	 */
	public void onMessage(FUploadMessage pMessage) {
		if (pMessage != null) {
			mLogger.debug("### Message: [{}]: {} ",
					new Object[] { pMessage.getCurrentTrial(), pMessage.getUploadMessage()
							.getLocalizationKey() });
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.jallefen.module.deviceserver.upload.observer.IUploadObserver#onProgress
	 * (de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage,
	 * double)
	 */
	public void onProgress(FUploadMessage pMessage, double pProgress) {
		if (pMessage != null) {
			mLogger.debug("### Progress: [{}] - {}%: {} ",
					new Object[] { pMessage.getCurrentTrial(), pProgress, pMessage
							.getUploadMessage().getLocalizationKey() });
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.jallefen.module.deviceserver.upload.observer.IUploadObserver#onRequest
	 * (de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage,
	 * de.jallefen.module.deviceserver.upload.observer.message.EUserResponse[])
	 */
	public EUserResponse onRequest(FUploadMessage pMessage,
			EUserResponse[] pResponses) {
		// no user request
		return EUserResponse.UNDEFINED;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.jallefen.module.deviceserver.upload.observer.IUploadObserver#onUploadStarted
	 * ()
	 */
	public void onUploadStarted() {
		mLogger.debug("[{}]: agps upload started", mDevice.getImei());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.jallefen.module.deviceserver.upload.observer.IUploadObserver#onUploadAborted
	 * ()
	 */
	public void onUploadAborted() {
		mLogger.debug("[{}]: agps upload aborted", mDevice.getImei());

		// store last bad AGPS to data base
		mDevice.setLastBadAgps(System.currentTimeMillis());
		mDeviceDao.save(mDevice);
		if (mJobObserver != null) {
			mJobObserver.updateFinished(mDevice, EAgpsJobResult.CANCELED);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.jallefen.module.deviceserver.upload.observer.IUploadObserver#onUploadFailed
	 * ()
	 */
	public void onUploadFailed() {
		mLogger.debug("[{}]: agps upload failed", mDevice.getImei());

		// store last bad AGPS to data base
		mDevice.setLastBadAgps(System.currentTimeMillis());
		mDeviceDao.save(mDevice);
		if (mJobObserver != null) {
			mJobObserver.updateFinished(mDevice, EAgpsJobResult.ERROR);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.jallefen.module.deviceserver.upload.observer.IUploadObserver#onUploadSucceed
	 * ()
	 */
	public void onUploadSucceed() {
		mLogger.debug("[{}]: agps upload succeed", mDevice.getImei());

		// store AGPS time stamp to data base
		mDevice.setAgpsTimestamp(mResource.getAgpsTimestamp());
		mDevice.setLastAgps(System.currentTimeMillis());
		mDevice.setAgpsValid(mResource.getValidUntil());
		mDeviceDao.save(mDevice);
		if (mJobObserver != null) {
			mJobObserver.updateFinished(mDevice, EAgpsJobResult.OK);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.jallefen.module.deviceserver.upload.observer.IUploadObserver#onUploadCompleted
	 * ()
	 */
	public void onUploadCompleted() {
		mLogger.debug("[{}]: agps upload completed", mDevice.getImei());

		// remove job from session
		FAbstractServerSession tServerSession = mServerSessionManager
				.getServerSession(mDevice);
		tServerSession.removeSessionJob(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.jallefen.module.deviceserver.upload.observer.IUploadObserver#onStateChange
	 * (de.jallefen.module.deviceserver.upload.job.EUploadState)
	 */
	public void onStateChange(EUploadState pState) {
		mLogger.debug("agps upload state changed to {}", pState);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.jallefen.module.deviceserver.upload.observer.IUploadObserver#setPacket
	 * (int, int)
	 */
	public void setPacket(int pPacketNo, int pState) {
		// only needed in interactive mode
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.jallefen.module.deviceserver.upload.observer.IUploadObserver#setPackets
	 * (int[])
	 */
	public void setPackets(int[] pPackets) {
		// only needed in interactive mode
	}

	/**
	 * @return the UpdateObserver
	 */
	public final IAgpsObserver getJobObserver() {
		return mJobObserver;
	}

	/**
	 * @param pJobObserver
	 *            the UpdateObserver to set
	 */
	public final void setJobObserver(IAgpsObserver pJobObserver) {
		mJobObserver = pJobObserver;
	}

	/**
	 * @return the resource
	 */
	public final FAgpsResource getResource() {
		return mResource;
	}

	/**
	 * @param pResource
	 *            the resource to set.
	 */
	public final void setResource(FAgpsResource pResource) {
		mResource = pResource;
	}

}
