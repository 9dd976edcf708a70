/*
 * Runs the upload of one file slot from a device on its own daemon thread. run() builds an Apache
 * MINA state machine around the injected handler and fires a fixed series of events at it, each
 * with the shared FileTransferUploadData. The series is resume (only when a previous attempt left
 * continuable progress), then requestFileSize, requestFile, transferFile, closeFile and finish.
 * stop() interrupts the thread, and the interrupt flag is checked before each step. An interrupted
 * upload skips the remaining steps and reports uploadAborted instead of uploadFinished. isExpired
 * lets the owner find uploads that have run longer than the expiry time.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader;

import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.FileTransferUploadStateMachine;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.FileTransferUploadStateMachineHandler;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.FileTransferUploadStates;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.listener.FileTransferUploadStateMachineListenerProvider;
import org.apache.mina.statemachine.StateMachine;
import org.apache.mina.statemachine.StateMachineFactory;
import org.apache.mina.statemachine.StateMachineProxyBuilder;
import org.apache.mina.statemachine.annotation.Transition;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class FileTransferUpload implements Runnable,
                               FileTransferUploadListener {

	/**
	 * Two hours in seconds, 7200, the default for expireTime.
	 */
	private static final long                   EXPIRE_TIME = Duration.of(2, ChronoUnit.HOURS).getSeconds();

	private final FileTransferUploadData uploadData;

	private final Instant                creationTime;

	/**
	 * Null until start(); isRunning checks for null, so it returns false before the first start.
	 */
	Thread                               uploadThread;

	private Set<FileTransferUploadListener> listeners   = new HashSet<FileTransferUploadListener>();
	@Autowired
	private FileTransferUploadStateMachineHandler  uploadHandler;
	@Autowired
	private FileTransferUploadStateMachineListenerProvider    listenerProvider;

	/**
	 * In seconds, compared against whole elapsed seconds in isExpired; setExpireTime can change
	 * it.
	 */
	private long                                   expireTime = EXPIRE_TIME;

	public FileTransferUpload(long imei, int fileSlot) {
		this.uploadData = new FileTransferUploadData(imei, fileSlot);
		this.creationTime = Instant.now();
	}

	/**
	 * The listener is registered before the thread starts. Each call creates a new thread and
	 * replaces the reference that stop() and isRunning use.
	 */
	public void start(FileTransferUploadListener listener) {
		listeners.add(listener);
		uploadThread = new Thread(this);
		uploadThread.setName("FTU_" + uploadData.getImei());
		// As a daemon thread, an upload that is still running does not keep the JVM alive.
		uploadThread.setDaemon(true);
		uploadThread.start();
	}

	public void stop() {
		uploadThread.interrupt();
	}

	@Override
	public void run() {
		// The handler is a shared injected bean; its listeners are set again from the provider at
		// the start of each run.
		uploadHandler.setListeners(listenerProvider.getListeners());
		// Starts in state "Ready"; MINA finds the @Transition methods on uploadHandler and the
		// states declared in FileTransferUploadStates.
		StateMachine stateMachine = StateMachineFactory.getInstance(Transition.class).create("Ready", uploadHandler, FileTransferUploadStates.class);
		// The proxy turns each method call on FileTransferUploadStateMachine into an event for the
		// machine, so each call below is one transition attempt.
		FileTransferUploadStateMachine uploadStateMachine = new StateMachineProxyBuilder().create(FileTransferUploadStateMachine.class,
		                                                                          stateMachine);

		uploadStarted(this);

		// isInterrupted does not clear the flag, so an interrupt seen once stays visible to every
		// later check. For resume, a size of 1000 with 400 bytes transferred and a last packet
		// present qualifies; 1000 of 1000 does not.
		if (!uploadThread.isInterrupted() && uploadData.isContinuable()) {
			uploadStateMachine.resume(uploadData);
		}

		if (!uploadThread.isInterrupted()) {
			uploadStateMachine.requestFileSize(uploadData);
		}

		if (!uploadThread.isInterrupted()) {
			uploadStateMachine.requestFile(uploadData);
		}

		if (!uploadThread.isInterrupted()) {
			uploadStateMachine.transferFile(uploadData);
		}

		if (!uploadThread.isInterrupted()) {
			uploadStateMachine.closeFile(uploadData);
		}

		// finish and uploadFinished run only when no interrupt came before this point; otherwise
		// listeners get uploadAborted.
		if (!uploadThread.isInterrupted()) {
			uploadStateMachine.finish(uploadData);
			uploadFinished(this);
		} else {
			uploadAborted(this);
		}
	}

	public boolean isRunning() {
		return uploadThread != null && uploadThread.isAlive();
	}

	public boolean isExpired() {
		// getSeconds truncates, so with 7200 an upload counts as expired from 7201 whole seconds,
		// not at 7200.9.
		return Duration.between(creationTime, Instant.now()).getSeconds() > expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	public FileTransferUploadData getUploadData() {
		return uploadData;
	}

	@Override
	public void uploadStarted(FileTransferUpload upload) {
		// Every callback passes this upload, not the upload argument, to the listeners.
		listeners.forEach(listener -> listener.uploadStarted(this));
	}

	@Override
	public void uploadAborted(FileTransferUpload upload) {
		listeners.forEach(listener -> listener.uploadAborted(this));
	}

	@Override
	public void uploadFinished(FileTransferUpload upload) {
		listeners.forEach(listener -> listener.uploadFinished(this));
	}

}
