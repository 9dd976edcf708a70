/*
 * Runs one push of a byte payload to a device on its own thread and reports the outcome to every
 * registered listener. A subclass's run() does the sending and reports its result by calling
 * success, blocked, notConnected, timeoutReceived or errorReceived on itself. Those methods are
 * also this class's own listener implementation, so each call fans out to the listeners collected
 * by startDownload. getDeviceSession asks the injected session manager for the device's session on
 * every call, so it returns whatever session is registered at the moment run() executes.
 */
package de.jallefen.module.deviceserver.filetransfer.downloader;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.service.filetransfer.FileTransferDownloadListener;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class FileTransferDownload implements Runnable,
                                                      FileTransferDownloadListener {

    protected FLogger                     mLogger           = FLoggerFactory.getLogger(this.getClass());

    private final long                            imei;

    private final byte[]                          data;

    /**
     * A HashSet, so a listener passed more than once, such as the same object given twice, is
     * notified only once per outcome.
     */
    private Set<FileTransferDownloadListener> listeners         = new HashSet<FileTransferDownloadListener>();

    /**
     * Filled by field injection; it must be set before run() calls getDeviceSession.
     */
    @Autowired
    private FServerSessionManager         mServerSessionManager;

    public FileTransferDownload(long imei, byte[] data) {
        this.imei = imei;
        this.data = data;
    }

    /**
     * Listeners are added before the thread starts, so run() and every callback see them all. A
     * null varargs array is skipped, and remove(null) drops null elements: startDownload(null,
     * this) leaves only this in the set, so forEach never calls a null listener.
     */
    public void startDownload(FileTransferDownloadListener... listeners) {
        if (listeners != null) {
            Collections.addAll(this.listeners, listeners);
            this.listeners.remove(null);
        }
        Thread tThread = new Thread(this);
        // The thread name is the concrete class name, for example FileTransferSimpleDownload, so
        // log lines show which variant is running.
        tThread.setName(this.getClass().getSimpleName());
        tThread.start();
    }

    protected long getImei() {
        return imei;
    }

    protected FAbstractServerSession getDeviceSession() {
        return mServerSessionManager.getServerSession(getImei());
    }

    protected byte[] getData() {
        return data;
    }

    protected Set<FileTransferDownloadListener> getListeners() {
        return listeners;
    }

    @Override
    public void success(long imei) {
        listeners.forEach(listener -> listener.success(imei));
    }

    @Override
    public void blocked(long imei) {
        listeners.forEach(listener -> listener.blocked(imei));
    }

    @Override
    public void notConnected(long imei) {
        listeners.forEach(listener -> listener.notConnected(imei));
    }

    @Override
    public void timeoutReceived(long imei) {
        listeners.forEach(listener -> listener.timeoutReceived(imei));
    }

    @Override
    public void errorReceived(long imei) {
        listeners.forEach(listener -> listener.errorReceived(imei));
    }

}
