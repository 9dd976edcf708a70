/*
 * Processes chunks of history records sent by a device. It checks that the device is known,
 * filters the parts through FHistoryMessageValidator and saves the ones that remain. It then
 * passes the time range they cover to each FHistoryJob in that device's server session. An empty
 * chunk ends processing early, while a null chunk or an unknown IMEI raises FHistoryException.
 */
package de.jallefen.module.deviceserver.handler.transmission;

import de.jallefen.module.deviceserver.dao.ITransmissionDao;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.device.manager.FDeviceManager;
import de.jallefen.module.deviceserver.history.FHistoryException;
import de.jallefen.module.deviceserver.history.FHistoryJob;
import de.jallefen.module.deviceserver.history.validator.FHistoryMessageValidator;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;
import de.jallefen.module.deviceserver.transmission.extended.FHistoryTransmission;
import de.jallefen.module.deviceserver.transmission.extended.FHistoryTransmissionPart;

import java.util.List;

import org.apache.mina.core.session.IoSession;

public 	class		FHistoryHandler
		extends		FAbstractTcpTransmissionHandler<FHistoryTransmission>
{
	/**
	 * Must be injected through setTransmissionDao before a chunk with parts left after validation
	 * arrives.
	 */
	private	ITransmissionDao		mTransmissionDao;
	
	/**
	 * Empty by default; subclasses may override it.
	 */
	protected void onHistoryReceived(long pFrom, long pTo)
	{
	}
	
	@Override
	public void handleMessage(IoSession pSession, FHistoryTransmission pTransmission) throws Exception
	{
		List<FHistoryTransmissionPart> tHistoryParts;
		FDeviceManager		tDeviceManager;
		IDevice				tDevice;
		long				tMinTimestamp;
		long				tMaxTimestamp;
		int					tBeforeSize;
		
		if (pTransmission == null) {
			throw new FHistoryException("Message not valid. Drop message ...");
		}
		
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("History chunk received with {} parts", pTransmission.getTransmissionParts().size());
		}

		// Returning here skips the device lookup, so an empty chunk from an unknown IMEI raises no
		// error.
		if (pTransmission.getTransmissionParts().isEmpty()) {
			return;
		}
		
		// find device by IMEI
		tDeviceManager = FDeviceManager.getInstance();
		tDevice = tDeviceManager.getDevice(pTransmission.getImei());
		if (tDevice == null) {
			throw new FHistoryException("[" + pTransmission.getImei() + "] No device found for given IMEI.");
		}
		
		tHistoryParts = pTransmission.getTransmissionParts();
		tBeforeSize = tHistoryParts.size();
		// The validator returns a new list that replaces the received one, and the log shows the
		// counts before and after. For example, 5 incoming parts of which 3 remain logs "5
		// incoming history parts, 3 not in database", and three saves follow.
		tHistoryParts = new FHistoryMessageValidator().validateHistoryParts(tHistoryParts);
		mLogger.debug("{} incoming history parts, {} not in database", tBeforeSize, tHistoryParts.size());
		
		// any history-parts to process?
		if (!tHistoryParts.isEmpty()) {
			
			for (FHistoryTransmissionPart tTransmission : tHistoryParts) {
				mTransmissionDao.save(tTransmission);
			}
			
			// first and last gps timestamps of the history parts
			tMinTimestamp = tHistoryParts.get(0).getGps().getGpsTimestamp();
			// The range is read from the first and last entries of the validated list as returned,
			// so its bounds follow that list's order.
			tMaxTimestamp = tHistoryParts.get(tHistoryParts.size() - 1).getGps().getGpsTimestamp();
			
			// update current command state if there are any unhandled commands
			FAbstractServerSession tServerSession;
			FServerSessionManager tServerSessionManager = FServerSessionManager.getInstance();
			tServerSession = tServerSessionManager.getServerSession(tDevice);
			
			mLogger.debug("Updating history timestamps: {} - {}", tMinTimestamp, tMaxTimestamp);
			// Without a server session, or with no FHistoryJob in it, the parts stay saved but no
			// job timestamps change; otherwise each such job receives the same range.
			if (tServerSession != null && tServerSession.hasSessionJobOfType(FHistoryJob.class)) {
				List<FHistoryJob> tHistoryJobs = tServerSession.getSessionJobs(FHistoryJob.class);
				for (FHistoryJob tHistoryJob : tHistoryJobs) {
					tHistoryJob.updateHistoryTimestamps(tMinTimestamp, tMaxTimestamp);
				}
			}
		}
	}
	
	
	/* Getter/Setter methods
	 * *******************************************************************************************
	 */

	public final ITransmissionDao getTransmissionDao()
	{
		return mTransmissionDao;
	}

	public final void setTransmissionDao(ITransmissionDao pTransmissionDao)
	{
		mTransmissionDao = pTransmissionDao;
	}

}
