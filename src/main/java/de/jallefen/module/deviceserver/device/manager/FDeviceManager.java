/*
 * Caches one entry per IMEI in a map. On a miss it loads the device from IDeviceDao, wraps it in
 * an entry from the ObjectFactory and initializes it through IDeviceEntryDao. Lookups by IMEI or
 * ESN, removal, reload, position updates and online queries go through this cache. Online checks
 * and session closing go to FServerSessionManager. The four collaborators come in through setters
 * and must be set before a cache miss. The instance is a singleton registered by its own
 * constructor, and two counters are exposed over JMX.
 */
package de.jallefen.module.deviceserver.device.manager;

import de.jallefen.module.deviceserver.dao.IDeviceDao;
import de.jallefen.module.deviceserver.dao.IDeviceEntryDao;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.device.manager.entry.IDeviceEntry;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;
import de.jallefen.module.deviceserver.transmission.data.gps.IGps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "de.jallefen.deviceserver:type=device,name=DeviceManager", description = "Device Manager")
public class FDeviceManager
{
    /**
     * Volatile so the unlocked read in getInstance sees a fully built manager; it is set by the
     * constructor, not by getInstance.
     */
    private static volatile FDeviceManager sInstance = null;

    /**
     * Cache keyed by IMEI; it is also the lock for map access everywhere except the two JMX
     * counters.
     */
    private Map<Long, IDeviceEntry> mDeviceEntries = null;
    private IDeviceDao mDeviceDao = null;
    private IDeviceEntryDao mDeviceEntryDao = null;
    /**
     * Called once for each device added to the cache; each result becomes that device's entry.
     */
    private ObjectFactory<IDeviceEntry> mDeviceEntryFactory = null;
    private FServerSessionManager mServerSessionManager = null;

    /**
     * Each construction replaces sInstance with the new object.
     */
    private FDeviceManager()
    {
        mDeviceEntries = new HashMap<>();
        sInstance = this;
    }

    /**
     * Returns the cached entry. On a miss it loads, wraps, initializes and caches a new one. It
     * returns null when the DAO has no such device, and every non-null result gets a fresh
     * last-accessed time.
     */
    public synchronized IDeviceEntry getDeviceEntry(long pImei)
    {
        IDeviceEntry tDeviceEntry = null;

        synchronized (mDeviceEntries)
        {
            tDeviceEntry = mDeviceEntries.get(pImei);
        }

        if (tDeviceEntry == null)
        {
            // The DAO call runs outside the map lock; the method-level lock still keeps two
            // callers from loading the same IMEI at once.
            IDevice tDevice = mDeviceDao.findByKey(pImei);

            if (tDevice == null)
                return null;
            synchronized (mDeviceEntries)
            {
                tDeviceEntry = mDeviceEntryFactory.getObject();
                tDeviceEntry.setDevice(tDevice);
                mDeviceEntryDao.initializeDeviceEntry(tDeviceEntry);
                mDeviceEntries.put(pImei, tDeviceEntry);
            }
        }

        tDeviceEntry.setLastAccessed(System.currentTimeMillis());

        return tDeviceEntry;
    }

    public synchronized IDevice getDevice(long pImei)
    {
        IDeviceEntry tDeviceEntry = getDeviceEntry(pImei);

        if (tDeviceEntry == null)
            return null;
        return tDeviceEntry.getDevice();
    }

    /**
     * Always queries the DAO by ESN first, then returns the cached device for that IMEI if
     * present, otherwise caches the DAO result; unlike the IMEI path it does not touch
     * last-accessed.
     */
    public synchronized IDevice getDevice(String pEsn)
    {
        if ((pEsn == null) || (pEsn.length() == 0))
            return null;

        IDevice tEsnDevice = mDeviceDao.findByEsn(pEsn);

        if (tEsnDevice == null)
            return null;
        synchronized (mDeviceEntries)
        {
            // Handing back the cached object keeps callers on the same device instance the cache
            // holds.
            if (mDeviceEntries.containsKey(tEsnDevice.getImei()))
                return mDeviceEntries.get(tEsnDevice.getImei()).getDevice();

            IDeviceEntry tDeviceEntry = mDeviceEntryFactory.getObject();

            tDeviceEntry.setDevice(tEsnDevice);
            mDeviceEntryDao.initializeDeviceEntry(tDeviceEntry);
            mDeviceEntries.put(tEsnDevice.getImei(), tDeviceEntry);

            return tEsnDevice;
        }
    }

    public synchronized void removeDevice(long pImei)
    {
        synchronized (mDeviceEntries)
        {
            mDeviceEntries.remove(pImei);
        }
    }

    /**
     * Monitors are reentrant, so removeDevice can take both locks again; the batch runs under one
     * hold of each.
     */
    public synchronized void removeDevices(List<Long> pImeis)
    {
        synchronized (mDeviceEntries)
        {
            for (Long tImei : pImeis)
                removeDevice(tImei);
        }
    }

    /**
     * Only cached devices are reloaded; an unknown IMEI is a no-op.
     */
    public synchronized void reloadDevice(long pImei)
    {
        IDeviceEntry tDeviceEntry = null;

        synchronized (mDeviceEntries)
        {
            tDeviceEntry = mDeviceEntries.get(pImei);
        }

        if (tDeviceEntry != null)
        {
            mDeviceDao.reloadDevice(tDeviceEntry.getDevice());
            tDeviceEntry.setLastAccessed(System.currentTimeMillis());
        }
    }

    public synchronized void reloadDevices(List<Long> pImeis)
    {
        synchronized (mDeviceEntries)
        {
            for (Long tImei : pImeis)
                reloadDevice(tImei);
        }
    }

    /**
     * Null input is ignored, and positions for IMEIs not in the cache are dropped rather than
     * loaded.
     */
    public void updateDevicePosition(IGps pGps)
    {
        if (pGps != null)
        {
            IDeviceEntry tDeviceEntry = null;

            synchronized (mDeviceEntries)
            {
                tDeviceEntry = mDeviceEntries.get(pGps.getImei());
            }

            if (tDeviceEntry != null)
                tDeviceEntry.setLastPosition(pGps);
        }
    }

    /**
     * Long.valueOf throws NumberFormatException for a non-numeric id; online means the session
     * manager holds a session for it.
     */
    public boolean isDeviceOnline(String deviceId)
    {
        return this.mServerSessionManager.getServerSession(Long.valueOf(deviceId)) != null;
    }
    
    /**
     * The session is taken out of the manager first and closed only if one existed.
     */
    public void closeSession(String imei)
    {
    	long numericImei = Long.valueOf(imei);
    	FAbstractServerSession session = this.mServerSessionManager.removeSession(numericImei);
    	if (session != null)
    		session.close();
    }

    public final void setDeviceDao(IDeviceDao pDeviceDao)
    {
        mDeviceDao = pDeviceDao;
    }

    public void setDeviceEntryDao(IDeviceEntryDao pDeviceEntryDao)
    {
        mDeviceEntryDao = pDeviceEntryDao;
    }

    public final void setDeviceEntryFactory(ObjectFactory<IDeviceEntry> pDeviceEntryFactory)
    {
        mDeviceEntryFactory = pDeviceEntryFactory;
    }

    public final void setServerSessionManager(FServerSessionManager serverSessionManager)
    {
        this.mServerSessionManager = serverSessionManager;
    }

    /**
     * Double-checked locking: once sInstance is set, callers skip the class lock.
     */
    public static final FDeviceManager getInstance()
    {
        if (sInstance == null)
        {
            synchronized (FDeviceManager.class)
            {
                if (sInstance == null)
                {
                    // the constructor registers the new object as instance
                    new FDeviceManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Builds a new list of cached devices whose isOnline is true; uncached devices never appear.
     */
    public List<IDevice> getOnlineDevices()
    {
        List<IDevice> tDevices = new ArrayList<>();

        synchronized (mDeviceEntries)
        {
            for (IDeviceEntry tDeviceEntry : mDeviceEntries.values())
            {
                if (tDeviceEntry.getDevice().isOnline())
                    tDevices.add(tDeviceEntry.getDevice());
            }
        }

        return tDevices;
    }

    /**
     * Counts cached entries only, not every device the DAO knows.
     */
    @ManagedAttribute(description = "Get the count of the cached devices.")
    public int getDeviceCount()
    {
        return mDeviceEntries.size();
    }

    /**
     * Counts the same entries getOnlineDevices would list, without building a list.
     */
    @ManagedAttribute(description = "Get the count of the online devices.")
    public int getOnlineDeviceCount()
    {
        int tCount = 0;

        for (IDeviceEntry tDeviceEntry : mDeviceEntries.values())
        {
            if (tDeviceEntry.getDevice().isOnline())
                tCount++;
        }

        return tCount;
    }
}
