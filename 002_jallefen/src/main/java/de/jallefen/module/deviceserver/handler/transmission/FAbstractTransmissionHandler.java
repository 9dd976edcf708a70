package de.jallefen.module.deviceserver.handler.transmission;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.handler.demux.MessageHandler;

/**
 * Base for the per-class message handlers. Each subclass gets a logger named after its concrete
 * class.
 */
public		abstract	class			FAbstractTransmissionHandler<T>
					implements			MessageHandler<T>
{
	protected FLogger			mLogger = FLoggerFactory.getLogger(getClass());
	
	/* public
	 * *******************************************************************************************
	 */
	
	/**
	 * This method is called, if a new message is received.<p>
	 *
	 * @param pSession the I/O session the message is associated with
	 * @param pTransmission the message
	 * 
	 * @throws Exception in case of any message/exception being received
	 */
	public abstract void handleMessage(IoSession pSession, T pTransmission ) throws Exception;
}
