/*
 * Counts the sessions passing through and closes new ones once the count exceeds a configurable
 * maximum, which can be read and set as JMX attributes. sessionCreated increments the counter and
 * checks the limit inside one lock, and sessionClosed decrements it. Only sessions within the
 * limit are forwarded down the chain.
 */
package de.jallefen.net.mina.filter;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "TcpServer:name=connectionLimiter", description = "Connection limit filter")
public class ConnectionLimitFilter extends IoFilterAdapter {

    /**
     * The default of -1 means no limit until a maximum is set.
     */
    private int mMaxConnections = -1;
    private int mOpenConnections = 0;


    public ConnectionLimitFilter() {
        super();
    }

    public ConnectionLimitFilter(int maximumConnectionCount) {
        this();
        setMaxConnections(maximumConnectionCount);
    }

    @ManagedAttribute(description = "Maximum allowed concurrent server connections")
    public synchronized void setMaxConnections(int pMaxConnections) {
        mMaxConnections = pMaxConnections;
    }

    /**
     * 
     * @return the number of allowed concurrent connections
     */
    @ManagedAttribute(description = "Maximum allowed concurrent server connections")
    public int getMaxConnections() {
        return mMaxConnections;
    }

    /**
     * 
     * @return the number of currently open connections
     */
    @ManagedAttribute(description = "Currently active server connections")
    public int getOpenedConnections() {
        return mOpenConnections;
    }

    @Override
    public void sessionCreated(IoFilter.NextFilter pFilter, IoSession pSession) {
        boolean tBlocked;
        synchronized (this) {
            // The counter is raised before the check, so the new session counts against the limit;
            // with a maximum of 2, the third session makes the count 3, which is greater than 2,
            // so it is blocked.
            mOpenConnections++;
            tBlocked = blockConnection();
        }
        if (!tBlocked) {
            // Only accepted sessions reach the next filter; blocked ones never get sessionCreated
            // further down.
            pFilter.sessionCreated(pSession);
        } else {
            // close(true) closes at once, without waiting for pending writes.
            closeSession(pSession);
        }
    }

    @Override
    public void sessionClosed(IoFilter.NextFilter pFilter, IoSession pSession) throws Exception {
        synchronized (this) {
            // Decremented under the same lock as the increment in sessionCreated, so the two
            // updates cannot interleave.
            mOpenConnections--;
        }
        pFilter.sessionClosed(pSession);
    }  

    protected void closeSession(IoSession pSession) {
        if (pSession != null)
            pSession.close(true);
    }

    // a negative maximum means no limit
    protected boolean blockConnection() {
        // A maximum of 0 blocks every session, because the count is already at least 1 when this
        // is checked.
        return mMaxConnections >= 0 && mOpenConnections > mMaxConnections;
    }
}
