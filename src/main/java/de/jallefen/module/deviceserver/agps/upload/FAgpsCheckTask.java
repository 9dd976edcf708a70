package de.jallefen.module.deviceserver.agps.upload;

import de.jallefen.module.deviceserver.agps.IAgpsObserver;
import de.jallefen.module.deviceserver.agps.config.FAgpsConfig;
import de.jallefen.module.deviceserver.agps.service.IAgpsService;
import de.jallefen.module.deviceserver.agps.types.EAgpsJobResult;
import de.jallefen.module.deviceserver.agps.types.EAgpsState;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;

import java.util.Collection;
import java.util.TimerTask;

/**
 * Timer task that checks the AGPS state of every server session's device and starts an upload for
 * each device whose state is EXPIRED. The task also observes the uploads it starts.
 */
public class FAgpsCheckTask extends TimerTask implements IAgpsObserver {

	/** Reference to the AGPS configuration. */
	private FAgpsConfig mAgpsConfig;

	/** Reference to the AGPS service. */
	private IAgpsService mAgpsService;

	/**
	 * C'tor
	 * 
	 * @param pAgpsConfig
	 * @param pAgpsService
	 */
	public FAgpsCheckTask(FAgpsConfig pAgpsConfig, IAgpsService pAgpsService) {
		mAgpsConfig = pAgpsConfig;
		mAgpsService = pAgpsService;
	}

	/*
	 * Checks and uploads AGPS data to all existing server sessions if necessary
	 * and possible.
	 * 
	 * @see TimerTask#run()
	 */
	@Override
	public void run() {
		// While the uploader is disabled in the configuration, a run checks no sessions and starts
		// no uploads.
		if (!mAgpsConfig.isUploaderEnabled()) {
			return;
		}

		// get all existing sessions for checking
		Collection<? extends FAbstractServerSession> tSessions = FServerSessionManager
				.getInstance().getServerSessions();
		for (FAbstractServerSession tSession : tSessions) {

			// check and upload AGPS data
			IDevice tDevice = tSession.getDevice();
			// Devices in any state other than EXPIRED are left alone in this run.
			EAgpsState tAgpsState = mAgpsService.checkAgpsState(tDevice);
			if (tAgpsState == EAgpsState.EXPIRED) {
				// This task is passed as the observer of the upload.
				mAgpsService.uploadAgps(tDevice, this);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.jallefen.module.deviceserver.agps.IAgpsObserver#updateFinished(de.jallefen
	 * .module.deviceserver.device.IDevice,
	 * de.jallefen.module.deviceserver.agps.types.EAgpsJobResult)
	 */
	public void updateFinished(IDevice pDevice, EAgpsJobResult pResult) {
		// Every finished upload decrements the job count, whatever its result.
		mAgpsConfig.decrementJobCount();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.jallefen.module.deviceserver.agps.IAgpsObserver#updateProcess(de.jallefen
	 * .module.deviceserver.device.IDevice, long)
	 */
	public void updateProcess(IDevice pDevice, long pPercentsTransmitted) {
	}

	/**
	 * @return the agpsService
	 */
	public final IAgpsService getAgpsService() {
		return mAgpsService;
	}

	/**
	 * @param pAgpsService
	 *            the agpsService to set
	 */
	public final void setAgpsService(IAgpsService pAgpsService) {
		mAgpsService = pAgpsService;
	}

}
