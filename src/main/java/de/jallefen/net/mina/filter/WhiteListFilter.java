/*
 * Lets a session through only when its remote IP address is in a set built by addAddress. Entries
 * are resolved to InetAddress once, when they are added. On sessionCreated, a listed peer is
 * forwarded down the chain, and any other peer is closed at once.
 */
package de.jallefen.net.mina.filter;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;

public class WhiteListFilter extends IoFilterAdapter {

    private FLogger mLogger;
    private Set<InetAddress> mWhiteList;


    public WhiteListFilter() {
        super();
        mLogger = FLoggerFactory.getLogger(getClass());
        mWhiteList = new HashSet<>();
    }

    public void addAddress(String pAddress) {
        try {
            synchronized (mWhiteList) {
                // A host name is resolved here, only once, so a later change in its DNS records is
                // not picked up; a name that fails to resolve is logged and skipped.
                mWhiteList.add(InetAddress.getByName(pAddress));
            }
        } catch (UnknownHostException e) {
            mLogger.error("Address could not be added to whitelist.", e);
        }
    }

    @Override
    public void sessionCreated(IoFilter.NextFilter pFilter, IoSession pSession) {
        // A null or already disconnected session is neither forwarded nor closed; the event simply
        // stops here.
        if (pSession != null && pSession.isConnected()) {
            if (allowConnection(pSession)) {
                pFilter.sessionCreated(pSession);
            } else {
                pSession.close(true);
            }
        }
    }

    protected boolean allowConnection(IoSession pSession) {
        synchronized (mWhiteList) {
            if (pSession == null)
                return false;
            SocketAddress tSocketAddress = pSession.getRemoteAddress();
            // A remote address that is not an IP socket address is always rejected.
            if (!(tSocketAddress instanceof InetSocketAddress))
                return false;
            InetAddress tInetAddress = ((InetSocketAddress)tSocketAddress).getAddress();
            // Matching uses InetAddress equality, which compares the address itself; an empty set
            // rejects every session.
            return mWhiteList.contains(tInetAddress);
        }
    }
}
