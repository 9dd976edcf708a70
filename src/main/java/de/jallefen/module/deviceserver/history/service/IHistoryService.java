package de.jallefen.module.deviceserver.history.service;

import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.history.IHistoryJobObserver;
import de.jallefen.module.deviceserver.history.types.EHistoryJobResult;
import de.jallefen.module.deviceserver.history.types.EHistorySyncMode;
import de.jallefen.module.deviceserver.history.types.EHistorySyncState;

/**
 * The interface for the history service.
 *
 */
public interface IHistoryService {
    /**
     * Start the history job.
     * @param pDevice the device object.
     * @param pHistoryJobObserver an optional history observer.
     * @return the job result.
     */
    public EHistoryJobResult syncronizeHistory(IDevice pDevice, IHistoryJobObserver pHistoryJobObserver);

    /**
     * Start the history job.
     * @param pDevice the device object.
     * @param pStart the start timestamp.
     * @param pHistoryJobObserver an optional history observer.
     * @return the job result.
     */
    public EHistoryJobResult syncronizeHistory(IDevice pDevice, long pStart, IHistoryJobObserver pHistoryJobObserver);

    /**
     * Start the history job.
     * @param pDevice the device object.
     * @param pStart the start timestamp.
     * @param pStop the stop timestamp.
     * @param pHistoryJobObserver an optional history observer.
     * @return the job result.
     */
    public EHistoryJobResult syncronizeHistory(IDevice pDevice, long pStart, long pStop, IHistoryJobObserver pHistoryJobObserver);

    /**
     * Start the history job.
     * @param pDevice the device object.
     * @param pStart the start timestamp.
     * @param pStop the stop timestamp.
     * @param pHistorySyncMode the sync mode.
     * @param pHistoryJobObserver an optional history observer.
     * @return the job result.
     */
    public EHistoryJobResult syncronizeHistory(IDevice pDevice, long pStart, long pStop, EHistorySyncMode pHistorySyncMode, IHistoryJobObserver pHistoryJobObserver);

    /**
     * Start a history clear job.
     * @param pDevice the device object.
     * @param pHistoryJobObserver an optional history observer.
     * @return the job result.
     */
    public EHistoryJobResult clearHistory(IDevice pDevice, IHistoryJobObserver pHistoryJobObserver);

    /**
     * Cancel running history job(s) for the device.
     * @param pDevice the device object.
     * @return the job result.
     */
    public EHistoryJobResult cancelHistoryJob(IDevice pDevice);
    
    /**
     * Checks if synchronization is necessary. 
     * @param pDevice the device object.
     * @return the history sync state.
     */
    public EHistorySyncState checkSyncState(IDevice pDevice);

    /**
     * Checks if device synchronization is possible (device online and not busy with another history job). 
     * @param pDevice the device object.
     * @return the history job result state.
     */
    public EHistoryJobResult checkDevice(IDevice pDevice);
}
