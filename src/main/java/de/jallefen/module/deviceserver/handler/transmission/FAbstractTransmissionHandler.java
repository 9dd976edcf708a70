/*
 * Base for per-class MINA message handlers; each subclass gets a logger named after its runtime
 * class and must implement handleMessage.
 */
package de.jallefen.module.deviceserver.handler.transmission;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.handler.demux.MessageHandler;

public abstract class FAbstractTransmissionHandler<T> implements MessageHandler<T> {

    protected FLogger mLogger = FLoggerFactory.getLogger(this.getClass());

    @Override
    public abstract void handleMessage(IoSession pSession, T pTransmission) throws Exception;
}
