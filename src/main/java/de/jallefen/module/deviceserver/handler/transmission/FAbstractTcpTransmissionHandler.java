/*
 * Base for handlers of command transmissions that adds two ways of passing a transmission on.
 * proxyData writes its raw data to the proxy sessions stored in the receiving session's config.
 * proxyForward sends it to an external proxy built from the device's proxy settings. Subclasses
 * reach the device manager and the TCP server through protected getters, and both are injected by
 * setters.
 */
package de.jallefen.module.deviceserver.handler.transmission;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.device.info.proxy.IDeviceProxyInfo;
import de.jallefen.module.deviceserver.device.manager.FDeviceManager;
import de.jallefen.module.deviceserver.device.manager.entry.IDeviceEntry;
import de.jallefen.module.deviceserver.server.host.FTcpServer;
import de.jallefen.module.deviceserver.server.proxy.ITransmissionProxy;
import de.jallefen.module.deviceserver.server.proxy.factory.FTransmissionProxyFactory;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IoSession;

public abstract 	class	FAbstractTcpTransmissionHandler<T extends FCommandTransmission>
					extends	FAbstractTransmissionHandler<T>
{
	private FTcpServer						mTcpServer;
	private FDeviceManager					mDeviceManager;
	/**
	 * Created once per handler instance; proxyForward asks it for a new proxy on each call.
	 */
	private FTransmissionProxyFactory		mTransmissionProxyFactory = new FTransmissionProxyFactory();

	
	/**
	 * Throws FException when the device manager has no entry for the IMEI. A missing or disabled
	 * proxy setting, or a null result from the factory, just skips forwarding.
	 */
	protected void proxyForward(T pTransmission) throws FException
	{
		// find device by imei
		IDeviceEntry tDeviceEntry = mDeviceManager.getDeviceEntry(pTransmission.getImei());
		if (tDeviceEntry != null) {
			IDeviceProxyInfo tDeviceProxyInfo = tDeviceEntry.getDeviceProxyInfo();
			if (tDeviceProxyInfo != null && tDeviceProxyInfo.isProxyEnabled()) {
				
				ITransmissionProxy tTransmissionProxy = mTransmissionProxyFactory.createTransmissionProxy(tDeviceProxyInfo);
				if (tTransmissionProxy != null) {
					tTransmissionProxy.forward(pTransmission);
				}
			}
		}
		else {
			throw new FException("[" + pTransmission.getImei() + "] No device found for given IMEI.");
		}
	}
	
	
	/**
	 * Nothing is written when the TCP server reports no proxy available or the transmission is
	 * null. Otherwise the raw bytes go to each proxy session in turn, and with no proxy sessions
	 * the loop does nothing.
	 */
	protected void proxyData(IoSession pSession, T pTransmission)
	{
		// TCP proxy available?
		if (!mTcpServer.isProxyAvailable()) {
			return;
		}
		
		// got transmission?
		if (pTransmission == null) {
			return;
		}

		// get session config
		SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
		
		for (IoSession tProxySession : tConfig.getProxySessions()) {
			tProxySession.write(pTransmission.getRawData());
		}
	}
	
	
	/* Getter/Setter methods
	 * *******************************************************************************************
	 */
	
	/**
	 * @return the mTcpServer
	 */
	protected final FTcpServer getTcpServer()
	{
		return mTcpServer;
	}

	/**
	 * @param pTcpServer the mTcpServer to set
	 */
	public final void setTcpServer(FTcpServer pTcpServer)
	{
		mTcpServer = pTcpServer;
	}

	/**
	 * @return the mDeviceManager
	 */
	protected final FDeviceManager getDeviceManager()
	{
		return mDeviceManager;
	}

	/**
	 * @param pDeviceManager the mDeviceManager to set
	 */
	public final void setDeviceManager(FDeviceManager pDeviceManager)
	{
		mDeviceManager = pDeviceManager;
	}


}
