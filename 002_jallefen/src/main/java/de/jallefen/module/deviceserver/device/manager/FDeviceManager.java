package de.jallefen.module.deviceserver.device.manager;

import de.jallefen.module.deviceserver.dao.IDeviceDao;
import de.jallefen.module.deviceserver.dao.IDeviceEntryDao;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.device.manager.entry.IDeviceEntry;
import de.jallefen.module.deviceserver.transmission.data.gps.IGps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.ObjectFactory;

/**
 * Manages all registered devices at one place to keep and share state.
 */
public class FDeviceManager {

    /**
     * Device manager instance.
     */
    private static volatile FDeviceManager sInstance = null;

    /**
     * Factory for creating new device entries if a devices must be fetched by manager.
     */
    private ObjectFactory<IDeviceEntry> mDeviceEntryFactory;

    /**
     * DAO for retrieving registered devices.
     */
    private IDeviceDao mDeviceDao;

    /**
     * DAO for initialization of new IDeviceEntry instances.<br/>
     */
    private IDeviceEntryDao mDeviceEntryDao;

    /**
     * Map of device entries. The Key represents device imeis.<br/>
     * The Value represents {@link IDeviceEntry} instances for each device.
     */
    private Map<Long, IDeviceEntry> mDeviceEntries = new HashMap<Long, IDeviceEntry>();

    /**
     * Method for creating new instance of {@link FDeviceManager}.
     */
    private FDeviceManager() {
        sInstance = this;
    }

    /**
     * Can be called to get current device manager instance.
     *
     * @return Device manager instance.
     */
    public static final FDeviceManager getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads that both saw null from building two managers. The
        // volatile field makes a fully constructed manager visible to other threads.
        if (sInstance == null) {
            synchronized (FDeviceManager.class) {
                if (sInstance == null) {
                    sInstance = new FDeviceManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Method can be called to get a internal device entry.
     *
     * @param pImei Imei of device to get for.
     * @return {@link IDeviceEntry} instance or null.
     */
    public synchronized IDeviceEntry getDeviceEntry(long pImei) {
        // The DAO and factory setters must run before the first lookup misses the cache, or this
        // throws NullPointerException. The method is synchronized on the manager, so two callers
        // missing the same imei cannot both create an entry.
        IDeviceEntry tDeviceEntry = null;
        // get device entry for imei if available yet
        synchronized (mDeviceEntries) {
            tDeviceEntry = mDeviceEntries.get(pImei);
        }
        // check if device entry was found
        if (tDeviceEntry == null) {
            // try to get device entry by fetching device from dao
            IDevice tDevice = (IDevice) mDeviceDao.findByKey(pImei);
            // return null if no device was found
            if (tDevice == null) {
                // An unknown imei is not cached, so every later call for it queries the DAO again.
                return null;
            }
            // wait for synchronization
            synchronized (mDeviceEntries) {
                // create device entry instance
                tDeviceEntry = mDeviceEntryFactory.getObject();
                // set device to device entry
                tDeviceEntry.setDevice(tDevice);
                // initialize created device entry
                mDeviceEntryDao.initializeDeviceEntry(tDeviceEntry);
                // add device entry to manager
                mDeviceEntries.put(pImei, tDeviceEntry);
            }
        }
        // update last access
        tDeviceEntry.setLastAccessed(System.currentTimeMillis());
        // Every successful lookup, cached or freshly loaded, refreshes the last access time.
        return tDeviceEntry;
    }

    /**
     * Method can be called to get a cached device instance.
     *
     * @param pImei Imei of device to get for.
     * @return {@link IDevice} instance or null.
     */
    public synchronized IDevice getDevice(long pImei) {
        // get device entry by imei
        IDeviceEntry tDeviceEntry = this.getDeviceEntry(pImei);
        // check if entry was found
        if (tDeviceEntry == null) {
            return null;
        }
        return tDeviceEntry.getDevice();
    }

    /**
     * Method can be called to get a cached device instance.
     *
     * @param pEsn Esn of device to get for.
     * @return {@link IDevice} instance or null.
     */
    public synchronized IDevice getDevice(String pEsn) {
        // check if esn is available
        if ((pEsn == null) || (pEsn.length() == 0)) {
            // A null or empty esn returns null without any database query.
            return null;
        }
        // get device entry from database by esn
        IDevice tEsnDevice = mDeviceDao.findByEsn(pEsn);
        // check if device entry was found
        if (tEsnDevice == null) {
            return null;
        }
        // wait for synchronization
        synchronized (mDeviceEntries) {
            // check if entry for imei exists already
            if (mDeviceEntries.containsKey(tEsnDevice.getImei())) {
                // return same instance as assigned to manager for that imei
                return mDeviceEntries.get(tEsnDevice.getImei()).getDevice();
            }
            // create a new device entry for new instance
            IDeviceEntry tDeviceEntry = mDeviceEntryFactory.getObject();
            // assign new instance to entry
            tDeviceEntry.setDevice(tEsnDevice);
            // initialize created device entry
            mDeviceEntryDao.initializeDeviceEntry(tDeviceEntry);
            // add entry to manager
            mDeviceEntries.put(tEsnDevice.getImei(), tDeviceEntry);
            // Reached only when the imei was not cached yet. A cached imei returns the cached
            // device and drops the one just loaded, so lookups by esn and by imei share one
            // IDevice object. Unlike getDeviceEntry, this path never updates the last access time.
            return tEsnDevice;
        }
    }

    /**
     * Should be called to get all online devices.
     *
     * @return {@link List} of all currently online devices.
     */
    public List<IDevice> getOnlineDevices() {
        // create new device list
        List<IDevice> tDevices = new ArrayList<IDevice>();
        // wait for synchronization
        synchronized (mDeviceEntries) {
            // iterate all device entries
            for (IDeviceEntry tDeviceEntry : mDeviceEntries.values()) {
                // return instance if device is online
                if (tDeviceEntry.getDevice().isOnline()) {
                    // Only entries already in the map are considered, so a device never looked up
                    // is missing here even if it is online. The list is new on each call.
                    tDevices.add(tDeviceEntry.getDevice());
                }
            }
        }
        return tDevices;
    }

    /**
     * Should be called to remove a device by imei.
     *
     * @param pImei Imei of device to remove.
     */
    public synchronized void removeDevice(long pImei) {
        // wait for synchronization
        synchronized (mDeviceEntries) {
            // remove device entry by imei
            mDeviceEntries.remove(pImei);
        }
    }

    /**
     * Should be called to remove a list of devices by imei.
     *
     * @param pImeis {@link List} of {@link Long} values to remove devices for.
     */
    public synchronized void removeDevices(List<Long> pImeis) {
        // wait for synchronization
        synchronized (mDeviceEntries) {
            // iterate all given imeis
            for (Long tImei : pImeis) {
                // Java monitors are reentrant, so removeDevice takes the locks this thread already
                // holds and the whole list goes under one lock. A null element throws
                // NullPointerException when unboxed to long.
                this.removeDevice(tImei);
            }
        }
    }

    /**
     * Should be called to reload a device by imei.
     *
     * @param pImei Imei of device to reload.
     */
    public synchronized void reloadDevice(long pImei) {
        // Only cached devices are reloaded. An imei that is not in the map is ignored and never
        // loaded.
        IDeviceEntry tDeviceEntry = null;
        // wait for synchronization
        synchronized (mDeviceEntries) {
            // get internal device entry
            tDeviceEntry = mDeviceEntries.get(pImei);
        }
        // check if entry was found
        if (tDeviceEntry == null) return;
        // reload device entry from database
        mDeviceDao.reloadDevice(tDeviceEntry.getDevice());
        // update last access
        tDeviceEntry.setLastAccessed(System.currentTimeMillis());
    }

    /**
     * Should be called to reload a list of devices by imei.
     *
     * @param pImeis {@link List} of {@link Long} values to reload devices for.
     */
    public synchronized void reloadDevices(List<Long> pImeis) {
        // wait for synchronization
        synchronized (mDeviceEntries) {
            // iterate all given imeis
            for (Long tImei : pImeis) {
                // Reentrant locks keep the whole batch under one hold of the map lock. A null
                // element fails on unboxing.
                this.reloadDevice(tImei);
            }
        }
    }

    /**
     * Should be called to memorize last device position.
     *
     * @param pGps {@link IGps} to memorize as last position.
     */
    public void updateDevicePosition(IGps pGps) {
        // check if gps data was given
        if (pGps == null) return;
        // get corresponding device state
        IDeviceEntry tDeviceEntry = null;
        // Takes only the map lock, not the manager lock. It can therefore run while a synchronized
        // lookup is busy outside the map lock.
        synchronized (mDeviceEntries) {
            // Positions for uncached imeis are dropped, because this method never loads a device.
            // The entry itself decides whether to keep the position.
            tDeviceEntry = mDeviceEntries.get(pGps.getImei());
        }
        // check if corresponding device was found
        if (tDeviceEntry != null) {
            // set new last position of device
            tDeviceEntry.setLastPosition(pGps);
        }
    }

    /**
     * Method can be called to inject device dao transparently.
     *
     * @param pDeviceDao Device dao instance to use.
     */
    public final void setDeviceDao(IDeviceDao pDeviceDao) {
        mDeviceDao = pDeviceDao;
    }

    /**
     * Method can be called to inject device entry dao transparently.
     *
     * @param pDeviceEntryDao Device entry dao instance to use.
     */
    public void setDeviceEntryDao(IDeviceEntryDao pDeviceEntryDao) {
        mDeviceEntryDao = pDeviceEntryDao;
    }

    /**
     * Method can be called to inject device entry factory transparently.
     *
     * @param pDeviceEntryFactory Device entry factory instance to use.
     */
    public final void setDeviceEntryFactory(ObjectFactory<IDeviceEntry> pDeviceEntryFactory) {
        mDeviceEntryFactory = pDeviceEntryFactory;
    }
}
