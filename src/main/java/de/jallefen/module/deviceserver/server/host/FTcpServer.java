/*
 * Holds named MINA acceptors, connectors and proxy connectors and starts or stops them as one
 * application module. Registration fills three insertion-ordered maps, each guarded by locking on
 * the map itself. Start runs after construction and binds every acceptor and connects every
 * connector. Stop runs before destruction and tears them down. Teardown goes acceptors first, then
 * connectors, then proxy connectors, and for each it waits until its managed sessions are gone
 * before optionally disposing it. Proxy connectors are only registered and closed here, never
 * connected.
 */
package de.jallefen.module.deviceserver.server.host;

import de.jallefen.FException;
import de.jallefen.app.server.IApplicationModule;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.server.proxy.FAbstractProxyConnector;
import de.jallefen.module.deviceserver.session.FServerSessionManager;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.mina.core.filterchain.IoFilterChain;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IoSession;

/**
 * Server module that binds and unbinds the registered acceptors, connectors
 * and proxy connectors.
 */
public class FTcpServer implements IApplicationModule {

    /** the logger */
    private FLogger mLogger = FLoggerFactory.getLogger(getClass());

    /**
     * Keyed by registration name; insertion order decides the order in which bind and unbind walk
     * the acceptors. Every access except the bind and unbind loops' iteration setup locks on this
     * map.
     */
    private final Map<String, IoAcceptor> mAcceptors = new LinkedHashMap<String, IoAcceptor>();

    /**
     * Keyed by registration name and walked in insertion order by bind and unbind; locked on
     * itself like the acceptor map.
     */
    private final Map<String, IoConnector> mConnectors = new LinkedHashMap<String, IoConnector>();

    /**
     * Keyed by each proxy connector's own name; entries are closed and disposed in unbind but bind
     * never connects them.
     */
    private final Map<String, FAbstractProxyConnector> mProxyConnectors = new LinkedHashMap<String, FAbstractProxyConnector>();

    /**
     * Checks every entry before touching the map, so a null key or value throws
     * NullPointerException and leaves the current acceptors in place. The new entries then replace
     * all old ones but are not bound until bind runs.
     */
    public void setAcceptors(Map<String, ? extends IoAcceptor> acceptors) throws Exception {
        if (acceptors == null) {
            throw new NullPointerException("acceptors");
        }

        for (Map.Entry<String, ? extends IoAcceptor> e : acceptors.entrySet()) {
            if (e.getKey() == null) {
                throw new NullPointerException("acceptors contains a null key.");
            }

            if (e.getValue() == null) {
                throw new NullPointerException("acceptors contains a null value.");
            }
        }

        // Clearing and refilling under the lock means getAcceptor sees either the old set or the
        // new one, never a partial mix.
        synchronized (mAcceptors) {
            mAcceptors.clear();

            for (Map.Entry<String, ? extends IoAcceptor> e : acceptors.entrySet()) {
                mAcceptors.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Rejects an empty or null key, a null acceptor, or a key already in use with FException, then
     * binds the new acceptor right away.
     */
    public void addAcceptor(String pKey, IoAcceptor pAcceptor) throws Exception {
        synchronized (mAcceptors) {
            if (pKey == null || pKey.length() == 0) {
                throw new FException("You must specify a key for acceptor registration.");
            }

            if (pAcceptor == null) {
                throw new FException("The acceptor parameter can't be null.");
            }

            if (mAcceptors.containsKey(pKey)) {
                throw new FException("There already exists a acceptor under the given key [" + pKey + "].");
            }

            mAcceptors.put(pKey, pAcceptor);

            mLogger.debug("added acceptor [{}] with key [{}]", pAcceptor.getClass().getName(), pKey);
        }

        // Binding runs after the lock is released, so an IOException here leaves the acceptor
        // registered but unbound.
        bindAcceptor(pAcceptor);
    }

    public IoAcceptor getAcceptor(String pKey) {
        synchronized (mAcceptors) {
            return mAcceptors.get(pKey);
        }
    }

    /**
     * Same all-or-nothing replacement as setAcceptors: a null key or value throws before the map
     * changes, and nothing is connected until bind.
     */
    public void setConnectors(Map<String, ? extends IoConnector> connectors) throws Exception {
        if (connectors == null) {
            throw new NullPointerException("connectors");
        }

        for (Map.Entry<String, ? extends IoConnector> e : connectors.entrySet()) {
            if (e.getKey() == null) {
                throw new NullPointerException("connectors contains a null key.");
            }

            if (e.getValue() == null) {
                throw new NullPointerException("connectors contains a null value.");
            }
        }

        synchronized (mConnectors) {
            mConnectors.clear();

            for (Map.Entry<String, ? extends IoConnector> e : connectors.entrySet()) {
                mConnectors.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Unlike addAcceptor, this only registers the connector; it is connected on the next bind
     * call.
     */
    public void addConnector(String pKey, IoConnector pConnector) throws Exception {
        synchronized (mConnectors) {
            if (pKey == null || pKey.length() == 0) {
                throw new FException("You must specify a key for connector registration.");
            }

            if (pConnector == null) {
                throw new FException("The connector parameter can't be null.");
            }

            if (mConnectors.containsKey(pKey)) {
                throw new FException("There already exists a connector under the given key [" + pKey + "].");
            }

            mConnectors.put(pKey, pConnector);

            mLogger.debug("added connector [{}] with key [{}]", pConnector.getClass().getName(), pKey);
        }
    }

    public IoConnector getConnector(String pKey) {
        synchronized (mConnectors) {
            return mConnectors.get(pKey);
        }
    }

    /**
     * The key is the connector's own name, checked for null or empty before locking; a duplicate
     * name throws FException.
     */
    public void addProxyConnector(FAbstractProxyConnector pConnector) throws Exception {
        if (pConnector == null) {
            throw new FException("The proxy connector parameter can't be null.");
        }

        if (pConnector.getName() == null || pConnector.getName().isEmpty()) {
            throw new FException("The proxy connector'n name must not be null.");
        }

        synchronized (mProxyConnectors) {
            if (mProxyConnectors.containsKey(pConnector.getName())) {
                throw new FException("There already exists a connector with the given name [" + pConnector.getName() + "].");
            }

            mProxyConnectors.put(pConnector.getName(), pConnector);

            mLogger.debug("added proxy connector [{}] with name [{}]", pConnector.getClass().getName(), pConnector.getName());
        }
    }

    public FAbstractProxyConnector getProxyConnector(String pName) {
        synchronized (mProxyConnectors) {
            return mProxyConnectors.get(pName);
        }
    }

    /**
     * Returns the map's live values view, not a copy, so later registrations show up in it.
     */
    public Collection<FAbstractProxyConnector> getProxyConnectors() {
        return mProxyConnectors.values();
    }

    /**
     * True as soon as any proxy connector has been registered.
     */
    public boolean isProxyAvailable() {
        return (!mProxyConnectors.isEmpty());
    }

    /**
     * Binds acceptors first, then connects connectors, each under its own map lock. An IOException
     * from one acceptor ends the call, skipping the remaining acceptors and all connectors. A
     * connector that fails to connect only returns false and does not stop the loop.
     */
    public void bind() throws Exception {
        mLogger.info("binding service(s) started.");

        synchronized (mAcceptors) {
            for (IoAcceptor tAcceptor : mAcceptors.values()) {
                bindAcceptor(tAcceptor);
            }
        }

        synchronized (mConnectors) {
            for (IoConnector tConnector : mConnectors.values()) {
                if (tConnector != null) {
                    bindConnector(tConnector);
                }
            }
        }

        mLogger.info("binding service(s) finished.");
    }

    /**
     * Does nothing for a null or already active acceptor, so calling it again on a bound acceptor
     * has no effect. After binding it logs the local address and each filter in the chain.
     */
    public void bindAcceptor(IoAcceptor acceptor) throws IOException {

        if (acceptor != null && !acceptor.isActive()) {

            acceptor.bind();

            mLogger.info("Acceptor bind to: {}", acceptor.getLocalAddress());

            for (IoFilterChain.Entry tFilter : acceptor.getFilterChain().getAll()) {
                mLogger.info("Filters - {} [{}]", tFilter.getName(), tFilter.getFilter().getClass());
            }
        }
    }

    /**
     * Connects to the connector's default remote address and waits at most 15000 ms. A timeout or
     * refused connection yields false rather than an exception. The method locks on this instance,
     * so concurrent calls connect one at a time.
     */
    public synchronized boolean bindConnector(IoConnector pConnector) throws InterruptedException {
        ConnectFuture tFuture = pConnector.connect(pConnector.getDefaultRemoteAddress());
        tFuture.await(15000);

        if (tFuture.isConnected()) {

            tFuture.getSession();

            for (IoFilterChain.Entry tFilter : pConnector.getFilterChain().getAll()) {
                mLogger.info("Filters - {} [{}]", tFilter.getName(), tFilter.getFilter().getClass());
            }
        }

        return tFuture.isConnected();
    }

    public void unbind() throws Exception {
        unbind(true);
    }

    /**
     * When pAutoDispose is false, acceptors and connectors are unbound and emptied but left
     * undisposed.
     */
    public void unbind(boolean pAutoDispose) throws Exception {
        mLogger.info("unbinding service(s) started.");

        synchronized (mAcceptors) {
            for (IoAcceptor tAcceptor : mAcceptors.values()) {
                if (tAcceptor != null && tAcceptor.isActive()) {
                    tAcceptor.unbind();
                    // If the acceptor keeps sessions open after unbinding, each session gets up to
                    // 60000 ms to close by itself and is then force-closed.
                    if (tAcceptor.isCloseOnDeactivation() == false) {
                        for (IoSession tSession : tAcceptor.getManagedSessions().values()) {
                            CloseFuture tCloseFuture = tSession.getCloseFuture();
                            tCloseFuture.addListener(IoFutureListener.CLOSE);
                            tCloseFuture.await(60000);
                            if (!tCloseFuture.isClosed())
                                tSession.close(true);
                        }
                    }

                    // Polls once a second with no upper limit, so unbind blocks for as long as any
                    // session stays managed. An interrupt ends the wait by rethrowing.
                    while (tAcceptor.getManagedSessions().size() != 0) {
                        try {
                            Thread.yield();
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag that catching cleared, so callers
                            // further up can still see it.
                            Thread.currentThread().interrupt();
                            throw e;
                        } catch (Exception e) {
                            mLogger.error("", e);
                        }
                    }

                    // Runs inside the loop, so after each active acceptor is drained, any sessions
                    // still tracked by the session manager are closed.
                    FServerSessionManager serverSessionManager = FServerSessionManager.getInstance();
                    if (serverSessionManager.getSessionCount() != 0) {
                        mLogger.info("Closing sessions from ServerSessionManager");
                        serverSessionManager.closeSessions();
                    }

                    // Disposing releases the acceptor's resources, after which it cannot be bound
                    // again; passing false keeps it reusable.
                    if (pAutoDispose) {
                        tAcceptor.dispose();
                    }
                }
            }
        }

        // Each connector session is force-closed and waited on for up to 60000 ms, then polled
        // until none remain. Here an interrupt during the sleep is only logged and polling
        // continues.
        synchronized (mConnectors) {
            for (IoConnector tConnector : mConnectors.values()) {
                if (tConnector != null)
                {
                    for (IoSession tSession : tConnector.getManagedSessions().values()) {
                        CloseFuture tOwnCloseFuture = tSession.close(true);
                        tOwnCloseFuture.await(60000);
                    }

                    while (tConnector.getManagedSessions().size() != 0) {
                        try {
                            Thread.yield();
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            mLogger.error("", e);
                        }
                    }

                    if (pAutoDispose) {
                        tConnector.dispose();
                    }
                }
            }
        }

        // Proxy connectors are torn down through their underlying connector, in the same way as
        // the plain connectors above.
        synchronized (mProxyConnectors) {
            for (FAbstractProxyConnector tProxyConnector : mProxyConnectors.values()) {
                if (tProxyConnector != null)
                {
                    for (IoSession tSession : tProxyConnector.getConnector().getManagedSessions().values()) {
                        CloseFuture tOwnCloseFuture = tSession.close(true);
                        tOwnCloseFuture.await(60000);
                    }

                    while (tProxyConnector.getConnector().getManagedSessions().size() != 0) {
                        try {
                            Thread.yield();
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            mLogger.error("", e);
                        }
                    }

                    if (pAutoDispose) {
                        tProxyConnector.getConnector().dispose();
                    }
                }
            }
        }

        mLogger.info("unbinding service(s) finished.");
    }

    /**
     * Starte den Server
     * 
     * @throws Exception
     *             Aufgetretene Exception
     */
    @PostConstruct
    @Override
    public void start() throws Exception {
        // Runs once the bean is constructed because of @PostConstruct, so registered acceptors and
        // connectors go live at startup.
        mLogger.info("Starting server subsystem [{}]", this.getClass().getName());

        this.bind();
    }

    /**
     * Stoppe den Server
     * 
     * @throws Exception
     *             Aufgetretene Exception
     */
    @PreDestroy
    @Override
    public void stop() throws Exception {
        // Invoked before destruction because of @PreDestroy. It always disposes and, unlike
        // stop(boolean), logs no stopping message.
        this.unbind(true);
    }

    /**
     * Stoppe den Server
     * 
     * @param pAutoDispose
     *            Autodispose Acceptors/Connectors
     * @throws Exception
     *             Aufgetretene Exception
     */
    public void stop(final boolean pAutoDispose) throws Exception {
        // Lets callers stop without disposing, so the same acceptors and connectors can be bound
        // again later.
        mLogger.info("Stopping server subsystem [{}]", this.getClass().getName());

        this.unbind(pAutoDispose);
    }
}
