/*
 * Stores each received command transmission and passes it on. After saving it, the handler updates
 * the device position when GPS data is present, runs the subclass hook, forwards to proxy sessions
 * and the IP proxy, then tells the device object about the transmission and about any event it
 * carries.
 */
package de.jallefen.module.deviceserver.handler.transmission;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.dao.ITransmissionDao;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

import org.apache.mina.core.session.IoSession;

/**
 * This default entry message handler handles messages, which are saved in the database.
 */

public 		class		FDefaultTransmissionHandler<T extends FCommandTransmission>
			extends		FAbstractTcpTransmissionHandler<T>
{
	/**
	 * Injected through the setter; handleMessage uses it for every accepted transmission, so it
	 * must be set before messages arrive.
	 */
	private	ITransmissionDao		mTransmissionDao;
	
	/**
	 * Empty hook, called after the save and position update but before proxying; subclasses
	 * override it for type-specific handling.
	 */
	protected void handleTransmissionData(T pTransmission)
	{
		
	}

	
	public void handleMessage(IoSession pSession, T pTransmission) throws Exception
	{
		// validate message
		if (pTransmission == null || pTransmission.isIgnoreTransmission() == true) {
			// A null transmission, or one flagged to be ignored, is not saved, forwarded or passed
			// to the device.
			return;
		}
		
		// save entry
		mTransmissionDao.save(pTransmission);
		
		// position update?
		if (pTransmission.getGps() != null) {
			getDeviceManager().updateDevicePosition(pTransmission.getGps());
		}
		
		// additional custom data handling
		handleTransmissionData(pTransmission);
		
		// forward message to all proxy sessions
		proxyData(pSession, pTransmission);
		
		// forward message via ip
		proxyForward(pTransmission);
		
		// The device lookup comes after saving and forwarding, so an unknown IMEI raises
		// FException only once those steps have run.
		IDevice tDevice = getDeviceManager().getDevice(pTransmission.getImei());
		
		if (tDevice == null) {
			throw new FException("[" + pTransmission.getImei() + "] No device found for given IMEI.");
		}

		tDevice.onIncomingTransmission(pTransmission);
		
		if (pTransmission.getEvent() != null) {
			tDevice.onIncomingEvent(pTransmission);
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
