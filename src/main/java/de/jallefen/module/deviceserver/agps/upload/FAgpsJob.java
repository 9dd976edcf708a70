/*
 * Runs one AGPS resource upload to a single device on its own thread and turns the upload's
 * callbacks into device record updates. run builds an upload configuration, looks up the device's
 * server session by IMEI and starts an FUpload over TCP with this object as its observer. The
 * abort, failure and success callbacks stamp the device, save it through the DAO and report a
 * result to the job observer if one is set. The completion callback removes this job from the
 * device's server session. Device, DAO, session manager and resource must all be set before start,
 * since the run method and callbacks dereference them without null checks.
 */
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

/**
 * The same object is the cancellable session job and the observer of its own upload, so all
 * callbacks below run against this job's fields.
 */
public class FAgpsJob extends Thread implements ISessionJob, IUploadObserver {

	private FLogger						mLogger					= FLoggerFactory.getLogger( getClass() );

	/**
	 * Used only in onUploadCompleted; run gets its session from the singleton instead.
	 */
	private FServerSessionManager		mServerSessionManager;
	private IDeviceDao					mDeviceDao;
	private IDevice						mDevice;
	private IAgpsObserver				mJobObserver;
	/**
	 * Supplies the upload data and, on success, the AGPS timestamp and validity copied onto the
	 * device.
	 */
	private FAgpsResource				mResource;		

	@Override
	public void run () {
		// mDevice must already be set here, or the thread fails with a NullPointerException before
		// any upload starts.
		mLogger.debug("[{}] apgs upload job started.", mDevice.getImei());
		// start upload 
		FUploadConfig tUploadConfig = new FUploadConfig( (byte)1, 2048, 20000, (byte)2, true );
		// The session comes from FServerSessionManager.getInstance() keyed by IMEI, not from the
		// injected mServerSessionManager field.
		FAbstractSession tSession = FServerSessionManager.getInstance().getServerSession(mDevice.getImei());
		// Passing this makes every upload callback below arrive on this job.
		FUpload tUpload = new FUpload( this, tSession, tUploadConfig );
		tUpload.startUpload(mResource, ETransmissionMode.TCP);
	}

	@Override
	public boolean cancelJob () {
		// Cancelling only sets the thread's interrupt flag and returns true whatever the upload
		// then does.
		this.interrupt();
		return true;
	}

	/**
	 * @return the serverSessionManager
	 */
	public final FServerSessionManager getServerSessionManager () {
		return this.mServerSessionManager;
	}

	/**
	 * @param pServerSessionManager the serverSessionManager to set
	 */
	public final void setServerSessionManager (FServerSessionManager pServerSessionManager) {
		this.mServerSessionManager = pServerSessionManager;
	}

	/**
	 * @return the deviceDao
	 */
	public final IDeviceDao getDeviceDao () {
		return this.mDeviceDao;
	}

	/**
	 * @param pDeviceDao the deviceDao to set
	 */
	public final void setDeviceDao (IDeviceDao pDeviceDao) {
		this.mDeviceDao = pDeviceDao;
	}

	/**
	 * @return the device
	 */
	public final IDevice getDevice () {
		return this.mDevice;
	}

	/**
	 * @param pDevice the device to set
	 */
	public final void setDevice (IDevice pDevice) {
		this.mDevice = pDevice;
	}

	/* (non-Javadoc)
	 * @see de.jallefen.module.deviceserver.upload.observer.IUploadObserver#onMessage(de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage)
	 */
	@Override
	public void onMessage (FUploadMessage pMessage) {
		// Null messages are dropped without logging.
		if (pMessage != null) {
		    mLogger.debug("### Message: [{}]: {} ", pMessage.getCurrentTrial(), pMessage.getUploadMessage().getLocalizationKey());
		}
	}

    /* (non-Javadoc)
     * @see de.jallefen.module.deviceserver.upload.observer.IUploadObserver#onProgress(de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage, double)
     */
    @Override
    public void onProgress (FUploadMessage pMessage, double pProgress) {
        // As in onMessage, null messages are dropped and the progress value goes only to the debug
        // log.
        if (pMessage != null) {
            mLogger.debug("### Progress: [{}] - {}%: {} ", pMessage.getCurrentTrial(), pProgress, pMessage.getUploadMessage().getLocalizationKey());
        }
    }

    /* (non-Javadoc)
	 * @see de.jallefen.module.deviceserver.upload.observer.IUploadObserver#onRequest(de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage, de.jallefen.module.deviceserver.upload.observer.message.EUserResponse[])
	 */
	@Override
	public EUserResponse onRequest (FUploadMessage pMessage, EUserResponse[] pResponses) {
		// we don't support an user response here. So let's return undefined
		return EUserResponse.UNDEFINED;
	}

    /* (non-Javadoc)
     * @see de.jallefen.module.deviceserver.upload.observer.IUploadObserver#onUploadStarted()
     */
    @Override
    public void onUploadStarted () {
		mLogger.debug("[{}]: agps upload started", mDevice.getImei() );
    }

    /* (non-Javadoc)
     * @see de.jallefen.module.deviceserver.upload.observer.IUploadObserver#onUploadAborted()
     */
    @Override
    public void onUploadAborted () {
		mLogger.debug("[{}]: agps upload aborted", mDevice.getImei());
		// The failure time is set before the save so the stored record holds it, and observers are
		// told only after the save, here with CANCELED.
		this.mDevice.setLastBadAgps(System.currentTimeMillis());
		mDeviceDao.save(this.mDevice);
		if (mJobObserver != null) {
			mJobObserver.updateFinished(mDevice, EAgpsJobResult.CANCELED);
		}
    }

    /* (non-Javadoc)
     * @see de.jallefen.module.deviceserver.upload.observer.IUploadObserver#onUploadFailed()
     */
    @Override
    public void onUploadFailed () {
		mLogger.debug("[{}]: agps upload failed", mDevice.getImei());
		// Same order as an abort, but the observer receives ERROR.
		this.mDevice.setLastBadAgps(System.currentTimeMillis());
		mDeviceDao.save(this.mDevice);
		if (mJobObserver != null) {
			mJobObserver.updateFinished(mDevice, EAgpsJobResult.ERROR);
		}
    }

    /* (non-Javadoc)
     * @see de.jallefen.module.deviceserver.upload.observer.IUploadObserver#onUploadSucceed()
     */
    @Override
    public void onUploadSucceed () {
		mLogger.debug("[{}]: agps upload succeed", mDevice.getImei());
		// A success copies the resource's AGPS timestamp and validity onto the device and records
		// now as the last AGPS time. The last bad AGPS time is not touched.
		this.mDevice.setAgpsTimestamp(mResource.getAgpsTimestamp());
		this.mDevice.setLastAgps(System.currentTimeMillis());
		this.mDevice.setAgpsValid(mResource.getValidUntil());
		mDeviceDao.save(this.mDevice);
		if (mJobObserver != null) {
			mJobObserver.updateFinished(mDevice, EAgpsJobResult.OK);
		}
    }

    /* (non-Javadoc)
     * @see de.jallefen.module.deviceserver.upload.observer.IUploadObserver#onUploadCompleted()
     */
    @Override
    public void onUploadCompleted () {
		mLogger.debug("[{}]: agps upload completed", mDevice.getImei() );
		// remove this upload job from the server session
		FAbstractServerSession tServerSession = mServerSessionManager.getServerSession(mDevice);
		tServerSession.removeSessionJob(this);
    }

    /* (non-Javadoc)
     * @see de.jallefen.module.deviceserver.upload.observer.IUploadObserver#onStateChange(de.jallefen.module.deviceserver.upload.job.EUploadState)
     */
    @Override
    public void onStateChange (EUploadState pState) {
    	mLogger.debug("agps upload state changed to {}", pState);
    }

	/* (non-Javadoc)
	 * @see de.jallefen.module.deviceserver.upload.observer.IUploadObserver#setPackets(int[])
	 */
	@Override
	public void setPackets (int[] pPackets) {
	}


	/* (non-Javadoc)
	 * @see de.jallefen.module.deviceserver.upload.observer.IUploadObserver#setPacket(int, int)
	 */
	@Override
	public void setPacket (int pPacketNo, int pState) {
	}

	/**
	 * @return the jobObserver
	 */
	public final IAgpsObserver getJobObserver () {
		return this.mJobObserver;
	}

	/**
	 * @param pJobObserver the jobObserver to set
	 */
	public final void setJobObserver (IAgpsObserver pJobObserver) {
		this.mJobObserver = pJobObserver;
	}

	/**
	 * @return the resource
	 */
	public final FAgpsResource getResource () {
		return this.mResource;
	}

	/**
	 * @param pResource the resource to set
	 */
	public final void setResource (FAgpsResource pResource) {
		this.mResource = pResource;
	}
}
