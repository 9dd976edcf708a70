/*
 * Base for history services: the shorter syncronizeHistory overloads each fill in one default and
 * pass down until the five-argument abstract form is reached, with start 0, stop as the current
 * time, and sync mode taken from the history config. The bean factory, history config and session
 * manager are injected through setters and must be set before the methods that read them are
 * called. checkSyncState decides from the device's last good and bad sync times whether an
 * automatic download is due. checkDevice reports whether a job could run now: device given,
 * session online, no history job already attached.
 */
package de.jallefen.module.deviceserver.history.service;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.history.FHistoryJob;
import de.jallefen.module.deviceserver.history.IHistoryJobObserver;
import de.jallefen.module.deviceserver.history.config.FHistoryConfig;
import de.jallefen.module.deviceserver.history.types.EHistoryJobResult;
import de.jallefen.module.deviceserver.history.types.EHistorySyncMode;
import de.jallefen.module.deviceserver.history.types.EHistorySyncState;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * The abstract history service.
 *
 */
public abstract class FAbstractHistoryService implements IHistoryService, BeanFactoryAware {
    
    /**
     * The logger
     */
    protected FLogger mLogger = FLoggerFactory.getLogger(getClass());
    
    /**
     * The bean factory.
     */
    private BeanFactory mBeanFactory;
    
    /**
     * The history config.
     * 
     */
    private FHistoryConfig mHistoryConfig;
    
    /**
     * The server session manager.
     */
    private FServerSessionManager mServerSessionManager;

    /**
     * @return the bean factory.
     */
    protected BeanFactory getBeanFactory() {
        // Null until the container has called setBeanFactory; subclasses use it to obtain job
        // beans.
        return mBeanFactory;
    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.BeanFactoryAware#setBeanFactory(org.springframework.beans.factory.BeanFactory)
     */
    @Override
    public void setBeanFactory(BeanFactory pBeanFactory) throws BeansException {
        // Called by the Spring container because the class implements BeanFactoryAware, so no
        // explicit wiring is needed for this field.
        this.mBeanFactory = pBeanFactory;
    }
    
    /* (non-Javadoc)
     * @see de.jallefen.module.deviceserver.history.service.IHistoryService#syncronizeHistory(de.jallefen.module.deviceserver.device.IDevice, de.jallefen.module.deviceserver.history.IHistoryJobObserver)
     */
    @Override
    public EHistoryJobResult syncronizeHistory(IDevice pDevice, IHistoryJobObserver pHistoryJobObserver) {
        // A start of 0 means the whole history up to the stop time filled in by the next overload.
        return syncronizeHistory(pDevice, 0L, pHistoryJobObserver);
    }
    
    /* (non-Javadoc)
     * @see de.jallefen.module.deviceserver.history.service.IHistoryService#syncronizeHistory(de.jallefen.module.deviceserver.device.IDevice, long, de.jallefen.module.deviceserver.history.IHistoryJobObserver)
     */
    @Override
    public EHistoryJobResult syncronizeHistory(IDevice pDevice, long pStart, IHistoryJobObserver pHistoryJobObserver) {
        // The stop time is taken at call time, so entries written after this moment fall outside
        // the range.
        return syncronizeHistory(pDevice, pStart, System.currentTimeMillis(), pHistoryJobObserver);
    }
    
    
    /* (non-Javadoc)
     * @see de.jallefen.module.deviceserver.history.service.IHistoryService#syncronizeHistory(de.jallefen.module.deviceserver.device.IDevice, long, long, de.jallefen.module.deviceserver.history.IHistoryJobObserver)
     */
    @Override
    public EHistoryJobResult syncronizeHistory(IDevice pDevice, long pStart, long pStop, IHistoryJobObserver pHistoryJobObserver) {
        // Reads the config's default mode on each call, so a mode changed at runtime applies to
        // later jobs; the config must already be set or this dereferences null.
        return syncronizeHistory(pDevice, pStart, pStop, mHistoryConfig.getSyncMode(), pHistoryJobObserver);
    }
    
    /* (non-Javadoc)
     * @see de.jallefen.module.deviceserver.history.service.IHistoryService#syncronizeHistory(de.jallefen.module.deviceserver.device.IDevice, long, long, de.jallefen.module.deviceserver.history.types.EHistorySyncMode, de.jallefen.module.deviceserver.history.IHistoryJobObserver)
     */
    @Override
    public abstract EHistoryJobResult syncronizeHistory(IDevice pDevice, long pStart, long pStop, EHistorySyncMode pSyncMode, IHistoryJobObserver pHistoryJobObserver);

    /* (non-Javadoc)
     * @see de.jallefen.module.deviceserver.history.service.IHistoryService#cancelHistoryJob(de.jallefen.module.deviceserver.device.IDevice)
     */
    @Override
    public abstract EHistoryJobResult cancelHistoryJob(IDevice pDevice);
    
    /* (non-Javadoc)
     * @see de.jallefen.module.deviceserver.history.service.IHistoryService#clearHistory(de.jallefen.module.deviceserver.device.IDevice, de.jallefen.module.deviceserver.history.IHistoryJobObserver)
     */
    @Override
    public abstract EHistoryJobResult clearHistory(IDevice pDevice, IHistoryJobObserver pHistoryJobObserver);

    /**
     * @return the history config.
     */
    public final FHistoryConfig getHistoryConfig() {
        // Also used by subclasses for the job limit counter and the auto clear flag.
        return mHistoryConfig;
    }
    
    /**
     * @param pHistoryConfig the history config.
     */
    public final void setHistoryConfig(FHistoryConfig pHistoryConfig) {
        // No null check; checkSyncState and the four-argument overload both dereference the stored
        // value.
        this.mHistoryConfig = pHistoryConfig;
    }
    
    /**
     * @return the server session manager.
     */
    public final FServerSessionManager getServerSessionManager() {
        // Subclasses and checkDevice look up a device's session by its IMEI through this manager.
        return mServerSessionManager;
    }
    
    /**
     * @param pServerSessionManager the server session manager.
     */
    public final void setServerSessionManager(FServerSessionManager pServerSessionManager) {
        // Must be set before checkDevice is called, since that method uses it without a null
        // check.
        this.mServerSessionManager = pServerSessionManager;
    }

    /* (non-Javadoc)
     * @see de.jallefen.module.deviceserver.history.service.IHistoryService#checkSyncState(de.jallefen.module.deviceserver.device.IDevice)
     */
    @Override
    public EHistorySyncState checkSyncState(IDevice pDevice) {
        // Check for device object
        if (pDevice == null) {
            // A missing device yields a state instead of an exception, so callers can pass a
            // lookup result directly.
            return EHistorySyncState.UNKNOWN;
        }
        // Check for auto sync
        if (!mHistoryConfig.isAutoSync()) {
            // With auto sync off the timestamps are never read and the answer is always MANUAL.
            return EHistorySyncState.MANUAL;
        }
        // Check last sync
        long tCurrent = System.currentTimeMillis();
        // Both gaps must exceed their intervals. Example with defaults: last bad sync 10 minutes
        // ago gives 600000, not above 1800000, so the result is SYNCED even if the last good sync
        // was two days ago. Math.abs makes a timestamp in the future count by its distance, and a
        // gap exactly equal to the interval still counts as synced.
        if ((Math.abs(tCurrent - pDevice.getLastBadSync()) > mHistoryConfig.getBadSyncInterval()) &&
            (Math.abs(tCurrent - pDevice.getLastSync()) > mHistoryConfig.getGoodSyncInterval())) {
            
            // Last sync too far in past, we should synchronize
            return EHistorySyncState.NOT_SYNCED;
        }
        // Looks fine
        return EHistorySyncState.SYNCED;
    }
    
    /* (non-Javadoc)
     * @see de.jallefen.module.deviceserver.history.service.IHistoryService#checkDevice(de.jallefen.module.deviceserver.device.IDevice)
     */
    @Override
    public EHistoryJobResult checkDevice(IDevice pDevice) {
        // Check for device object
        if (pDevice == null) {
            // Checked first so the IMEI lookup below never runs on null.
            return EHistoryJobResult.UNKNOWN_DEVICE;
        }
        // Check for connected server session
        FAbstractServerSession tServerSession =  getServerSessionManager().getServerSession(pDevice.getImei());
        // No session for the IMEI means the device is not connected.
        if (tServerSession == null) {
            return EHistoryJobResult.OFFLINE;
        }
        
        // Check if busy
        if (tServerSession.hasSessionJobOfType(FHistoryJob.class)) {
            // Only a job of class FHistoryJob counts as busy; other session jobs do not block a
            // history download.
            return EHistoryJobResult.BUSY;
        }

        // No reason found, device is in OK state
        return EHistoryJobResult.OK;
    }

}
