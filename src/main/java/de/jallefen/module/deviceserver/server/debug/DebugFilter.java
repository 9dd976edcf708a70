/*
 * Reports open, close, receive and sent events of the sessions it is installed on to the
 * DebugSessionManager singleton, then passes each event on unchanged to the next filter.
 */
package de.jallefen.module.deviceserver.server.debug;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;

public class DebugFilter extends IoFilterAdapter {

    //
    // Public methods (IoFilterAdapter)

    @Override
    public void sessionOpened(final IoFilter.NextFilter pNextFilter, final IoSession pSession) throws Exception {

        // The manager is told first, so it knows the session before later filters and the handler
        // see it opened.
        DebugSessionManager.getInstance().deviceSessionAdded(pSession);
        pNextFilter.sessionOpened(pSession);  // pass method to the next filter in filter chain
    }

    @Override
    public void sessionClosed(final IoFilter.NextFilter pNextFilter, final IoSession pSession) throws Exception {

        // Removal is reported before the close propagates down the chain.
        DebugSessionManager.getInstance().deviceSessionRemoved(pSession);
        pNextFilter.sessionClosed(pSession);  // pass method to the next filter in filter chain
    }

    @Override
    public void messageReceived(final IoFilter.NextFilter pNextFilter, final IoSession pSession, final Object pMessage) throws Exception {

        DebugSessionManager.getInstance().deviceMessageReceived(pSession, pMessage);
        // If the manager call throws, the message never reaches the next filter or the handler.
        pNextFilter.messageReceived(pSession, pMessage);
    }

    @Override
    public void messageSent(final IoFilter.NextFilter pNextFilter, final IoSession pSession, final WriteRequest pWriteRequest) throws Exception {

        DebugSessionManager.getInstance().deviceMessageSent(pSession, pWriteRequest);
        pNextFilter.messageSent(pSession, pWriteRequest);
    }
}
