/*
 * Base for a single download of a byte array to one device, run on its own thread. startDownload
 * registers listeners and then starts a thread that executes the subclass's run method. Each
 * listener callback this object receives is forwarded to every registered listener. A subclass
 * gets the device session by asking the injected session manager with this download's IMEI at the
 * time of the call.
 */
package de.jallefen.module.deviceserver.filetransfer.downloader;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.filetransfer.downloader.listener.FileTransferDownloadListener;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class FileTransferDownload implements Runnable, FileTransferDownloadListener {

	protected FLogger										mLogger					= FLoggerFactory.getLogger(getClass());

	private final long										imei;
	private final byte[]									data;
	/**
	 * A HashSet, so a listener passed twice is notified once, and the notification order is not
	 * fixed.
	 */
	private Set<FileTransferDownloadListener>	listeners				= new HashSet<>();

	@Autowired
	private FServerSessionManager							mServerSessionManager;

	public FileTransferDownload(final long pImei, final byte[] pData) {
		imei = pImei;
		data = pData;
	}

	/**
	 * Listeners are added before the thread starts, so callbacks raised from run already reach
	 * them.
	 */
	public void startDownload(final FileTransferDownloadListener... pListeners) {
		if (pListeners != null) {
			Collections.addAll(listeners, pListeners);
		}
		final Thread tThread = new Thread(this);
		tThread.setName(getClass().getSimpleName());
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
	public void success(final long pImei) {
		listeners.forEach(listener -> listener.success(pImei));
	}

	@Override
	public void blocked(final long pImei) {
		listeners.forEach(listener -> listener.blocked(pImei));
	}

	@Override
	public void notConnected(final long pImei) {
		listeners.forEach(listener -> listener.notConnected(pImei));
	}

	@Override
	public void timeoutReceived(final long pImei) {
		listeners.forEach(listener -> listener.timeoutReceived(pImei));
	}

	@Override
	public void errorReceived(final long pImei) {
		listeners.forEach(listener -> listener.errorReceived(pImei));
	}

}
