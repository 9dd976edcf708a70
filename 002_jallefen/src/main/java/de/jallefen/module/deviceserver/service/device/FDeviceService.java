/*
 * Manages device records by combining a DAO for stored devices, a device manager for loaded and
 * online devices, and a factory that yields new device objects. Writes go to the DAO first and
 * update the manager only after the DAO reports success. Failures become
 * FDeviceServerServiceException with a device-server or application error. Reads are split:
 * getDevices queries storage, while getDevice and getOnlineDevices ask the manager.
 */
package de.jallefen.module.deviceserver.service.device;

import de.jallefen.app.FAppError;
import de.jallefen.module.deviceserver.FDeviceServerError;
import de.jallefen.module.deviceserver.dao.IDeviceDao;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.device.manager.FDeviceManager;
import de.jallefen.module.deviceserver.service.FDeviceServerServiceException;
import de.jallefen.service.FServiceException;

import java.util.List;

import org.springframework.beans.factory.ObjectFactory;

public class FDeviceService
    implements
        IDeviceService
{
    private IDeviceDao                  mDeviceDao;
    private ObjectFactory<IDevice>      mDeviceFactory;
    private FDeviceManager              mDeviceManager;
    
    @Override
    public boolean existsDevice(long pImei)
    {
        return mDeviceDao.exists(pImei);
    }
    
    @Override
    public IDevice createDevice(long pImei)
        throws
            FServiceException
    {
        IDevice     tDevice;
        
        // The duplicate check looks only at stored devices; a device created but not yet saved
        // does not block a second create with the same IMEI.
        if (existsDevice(pImei) == true)
            throw new FDeviceServerServiceException(FDeviceServerError.DS_ERROR.DEVICE_ALREADY_EXISTS.getError());

        // The new object is neither stored nor known to the manager until it is passed to
        // saveDevice.
        tDevice = mDeviceFactory.getObject();
        tDevice.setImei(pImei);
        
        return tDevice;
    }
    
    @Override
    public IDevice getDevice(long pImei)
    {
        return mDeviceManager.getDevice(pImei);
    }
    
    @Override
    public List<IDevice> getDevices()
    {
        return mDeviceDao.findAll();
    }
    
    @Override
    public List<IDevice> getOnlineDevices()
    {
        return mDeviceManager.getOnlineDevices();
    }
    
    @Override
    public void saveDevice(IDevice pDevice)
        throws
            FServiceException
    {
        if (pDevice == null)
            throw new FDeviceServerServiceException(FAppError.CORE_ERROR.APPLICATION_PARAMETERERROR.getError());
        
        // The manager reloads the device only after a successful save, so a failed save leaves the
        // manager's view unchanged.
        if (mDeviceDao.save(pDevice) == false)
            throw new FDeviceServerServiceException(FDeviceServerError.DS_ERROR.DEVICE_SAVE_FAILED.getError());
        mDeviceManager.reloadDevice(pDevice.getImei());
    }
    
    @Override
    public void removeDevice(long pImei)
        throws
            FServiceException
    {
        // If the stored record cannot be deleted, the exception is thrown before the manager is
        // touched, so it keeps the device.
        if (mDeviceDao.deleteByKey(pImei) == false)
            throw new FDeviceServerServiceException(FDeviceServerError.DS_ERROR.DEVICE_DELETE_FAILED.getError());
        
        mDeviceManager.removeDevice(pImei);
    }
    
    /**
     * Gives subclasses access to the DAO; the field itself is set only through the setter below.
     */
    protected IDeviceDao getDeviceDao()
    {
        return mDeviceDao;
    }
    
    public final void setDeviceDao(IDeviceDao pDeviceDao)
    {
        mDeviceDao = pDeviceDao;
    }

    public final void setDeviceFactory(ObjectFactory<IDevice> pDeviceFactory)
    {
        mDeviceFactory = pDeviceFactory;
    }

    public final void setDeviceManager(FDeviceManager pDeviceManager)
    {
        mDeviceManager = pDeviceManager;
    }
}
