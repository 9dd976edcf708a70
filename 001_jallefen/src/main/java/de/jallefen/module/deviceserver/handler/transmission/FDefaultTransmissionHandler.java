/*
 * Processes a parsed command transmission from a device connection. Null or ignored input is
 * dropped, live data gets the GPS fix time as its event time, and the transmission is saved. It
 * then updates the device position, runs the subclass hook handleTransmissionData, forwards to
 * proxies and finally notifies the device. The device lookup comes after saving and proxying, so
 * for an unknown IMEI the transmission is already stored and forwarded when the FException is
 * thrown.
 */
package de.jallefen.module.deviceserver.handler.transmission;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.dao.ITransmissionDao;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.transmission.data.gps.IGps;

import org.apache.mina.core.session.IoSession;

public class FDefaultTransmissionHandler<T extends FCommandTransmission> extends FAbstractTcpTransmissionHandler<T> {

	private ITransmissionDao mTransmissionDao;

	@Override
	public void handleMessage ( IoSession pSession, T pTransmission ) throws Exception {

		// check message
		if ( pTransmission == null || pTransmission.isIgnoreTransmission() ) {
			return;
		}

		if ( !pTransmission.isHistory()
				&& pTransmission.getEvent() != null
				&& pTransmission.getGps() != null ) {
			IGps tGps = pTransmission.getGps();
			// GPS time replaces the event time only for live (non-history) data with a current
			// fix; a fix flagged as last-valid keeps the event's own timestamp.
			if ( tGps.isFix() && !tGps.isLastValid() ) {
				// use gps timestamp as event timestamp only if gps data is valid
				pTransmission.getEvent().setEventTimestamp( tGps.getGpsTimestamp() );
			}
		}

		// store transmission
		mTransmissionDao.save( pTransmission );

		// update device position
		if ( pTransmission.getGps() != null ) {
			this.getDeviceManager().updateDevicePosition( pTransmission.getGps() );
		}

		// device specific data handling
		handleTransmissionData( pTransmission );

		// proxy data
		proxyData( pSession, pTransmission );
		this.proxyForward( pTransmission );

		// get device instance
		IDevice tDevice = this.getDeviceManager().getDevice( pTransmission.getImei() );
		if ( tDevice == null ) {
			throw new FException( "[" + pTransmission.getImei() + "] No device found for given IMEI." );
		}

		// notify device about incoming transmission
		tDevice.onIncomingTransmission( pTransmission );
		// onIncomingEvent runs only when an event is attached, and always after
		// onIncomingTransmission.
		if ( pTransmission.getEvent() != null ) {
			tDevice.onIncomingEvent( pTransmission );
		}
	}

	/**
	 * Hook for subclasses, called after the save and position update but before proxying; the
	 * default does nothing.
	 */
	protected void handleTransmissionData ( T pTransmission ) {
		// intentionally blank
	}

	public final ITransmissionDao getTransmissionDao () {
		return mTransmissionDao;
	}

	public final void setTransmissionDao ( ITransmissionDao pTransmissionDao ) {
		mTransmissionDao = pTransmissionDao;
	}
}
