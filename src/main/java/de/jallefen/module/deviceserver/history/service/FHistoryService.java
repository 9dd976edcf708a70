package de.jallefen.module.deviceserver.history.service;

import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.history.FHistoryJob;
import de.jallefen.module.deviceserver.history.IHistoryJobObserver;
import de.jallefen.module.deviceserver.history.types.EHistoryJobMode;
import de.jallefen.module.deviceserver.history.types.EHistoryJobResult;
import de.jallefen.module.deviceserver.history.types.EHistorySyncMode;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;

/**
 * The history service can create history jobs.
 *
 */
public class FHistoryService extends FAbstractHistoryService {
    
    /* (non-Javadoc)
     * @see de.jallefen.module.deviceserver.history.service.FAbstractHistoryService#syncronizeHistory(de.jallefen.module.deviceserver.device.IDevice, long, long, de.jallefen.module.deviceserver.history.types.EHistorySyncMode, de.jallefen.module.deviceserver.history.IHistoryJobObserver)
     */
    @Override
    public EHistoryJobResult syncronizeHistory(IDevice pDevice, long pStart, long pStop, EHistorySyncMode pHistorySyncMode, IHistoryJobObserver pHistoryJobObserver) {
        return createHistoryJob(EHistoryJobMode.SYNC, pDevice, pHistorySyncMode, pHistoryJobObserver);
    }

    /* (non-Javadoc)
     * @see de.jallefen.module.deviceserver.history.service.FAbstractHistoryService#clearHistory(de.jallefen.module.deviceserver.device.IDevice, de.jallefen.module.deviceserver.history.IHistoryJobObserver)
     */
    @Override
    public EHistoryJobResult clearHistory(IDevice pDevice, IHistoryJobObserver pHistoryJobObserver) {
        return createHistoryJob(EHistoryJobMode.CLEAR, pDevice, getHistoryConfig().getSyncMode(), pHistoryJobObserver);
    }
    
    /* (non-Javadoc)
     * @see de.jallefen.module.deviceserver.history.service.FAbstractHistoryService#cancelHistoryJob(de.jallefen.module.deviceserver.device.IDevice)
     */
    @Override
    public EHistoryJobResult cancelHistoryJob(IDevice pDevice) {
        // Check for device object
        if (pDevice == null) {
            return EHistoryJobResult.UNKNOWN_DEVICE;
        }
        // Check for connected server session
        FAbstractServerSession tServerSession =  getServerSessionManager().getServerSession(pDevice.getImei());
        if (tServerSession == null) {
            return EHistoryJobResult.OFFLINE;
        }
        // Cancel running history jobs
        if (tServerSession.cancelSessionJobs(FHistoryJob.class)) {
            return EHistoryJobResult.OK;
        } else {
            return EHistoryJobResult.ERROR;
        }
    }
    
    /**
     * Internal helper method for job creation.
     * @param pJobMode the job mode.
     * @param pDevice the device object.
     * @param pSyncMode the history sync mode.
     * @param pHistoryJobObserver the history job observer.
     * @return the job result.
     */
    private EHistoryJobResult createHistoryJob(EHistoryJobMode pJobMode, IDevice pDevice, EHistorySyncMode pSyncMode, IHistoryJobObserver pHistoryJobObserver) {
        // Check for device object
        if (pDevice == null) {
            return EHistoryJobResult.UNKNOWN_DEVICE;
        }
        // Check for connected server session
        FAbstractServerSession tServerSession =  getServerSessionManager().getServerSession(pDevice.getImei());
        if (tServerSession == null) {
            return EHistoryJobResult.OFFLINE;
        }
        // Check for limitation
        if (!getHistoryConfig().incrementJobCount()) {
            return EHistoryJobResult.EXCEEDS_LIMIT;
        }
        
        // Create history job object
        FHistoryJob tHistoryJob = (FHistoryJob)getBeanFactory().getBean("historyJob");
        tHistoryJob.setDevice(pDevice);
        tHistoryJob.setJobMode(pJobMode);
        tHistoryJob.setSyncMode(pSyncMode);
        tHistoryJob.setAutoClear(getHistoryConfig().isAutoClear());
        tHistoryJob.setJobObserver(pHistoryJobObserver);
        
        // Add job to server session
        if(!tServerSession.addSessionJob(tHistoryJob, true)) {
            getHistoryConfig().decrementJobCount(); // Undo increment
            return EHistoryJobResult.BUSY;
        }
        
        // Finally, start the job
        tHistoryJob.start();
        
        return EHistoryJobResult.OK;
    }
}
