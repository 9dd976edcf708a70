/*
 * Runs one upload of a file slot from a device on a daemon thread. It drives an Apache MINA state
 * machine through fixed steps: an optional resume, then file size, file request, transfer, close
 * and finish. All steps share one FileTransferUploadData, which carries state between the steps
 * and across restarts of the same object. Before each step the thread's interrupt flag is checked;
 * once stop sets it, the remaining steps are skipped and listeners get uploadAborted instead of
 * uploadFinished. Each listener callback goes to every registered listener with this upload as
 * argument.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader;

import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.FileTransferUploadStateMachine;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.FileTransferUploadStateMachineHandler;
import de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.listener.FileTransferUploadStateMachineListenerProvider;
import org.apache.mina.statemachine.StateMachine;
import org.apache.mina.statemachine.StateMachineFactory;
import org.apache.mina.statemachine.StateMachineProxyBuilder;
import org.apache.mina.statemachine.annotation.Transition;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class FileTransferUpload implements Runnable, FileTransferUploadListener {

	private final FileTransferUploadData					uploadData;
	private Set<FileTransferUploadListener>				listeners	= new HashSet<>();

	Thread																uploadThread;

	@Autowired
	private FileTransferUploadStateMachineHandler						uploadHandler;
	@Autowired
	private FileTransferUploadStateMachineListenerProvider	listenerProvider;

	public FileTransferUpload(final long pImei, final int pFileSlot) {
		uploadData = new FileTransferUploadData(pImei, pFileSlot);
	}

	/**
	 * Each call creates a new thread but keeps the listeners from earlier calls, so a restarted
	 * upload reuses its data and its listener set.
	 */
	public void start(final FileTransferUploadListener pListener) {
		listeners.add(pListener);

		uploadThread = new Thread(this);
		uploadThread.setName("FTU_" + uploadData.getImei());
		uploadThread.setDaemon(true);
		uploadThread.start();
	}

	/**
	 * Only sets the interrupt flag, and needs start to have run first, otherwise uploadThread is
	 * null.
	 */
	public void stop() {
		uploadThread.interrupt();
	}
	
	@Override
	public void run() {
		// The handler's listeners are set on every run, before the state machine is built around
		// that handler.
		uploadHandler.setListeners(listenerProvider.getListeners());

		final StateMachine stateMachine = //
				StateMachineFactory.getInstance(Transition.class). //
						create("Ready", uploadHandler);

		final FileTransferUploadStateMachine uploadStateMachine = //
				new StateMachineProxyBuilder(). //
						create(FileTransferUploadStateMachine.class, stateMachine);

		uploadStarted(this);

		// resume a partially transferred upload
		if (!uploadThread.isInterrupted() && uploadData.isContinuable()) {
			uploadStateMachine.resume(uploadData);
		}

		// get file size
		if (!uploadThread.isInterrupted()) {
			uploadStateMachine.requestFileSize(uploadData);
		}

		// request file content
		if (!uploadThread.isInterrupted()) {
			uploadStateMachine.requestFile(uploadData);
		}

		// obtain file data
		if (!uploadThread.isInterrupted()) {
			uploadStateMachine.transferFile(uploadData);
		}

		// close incoming file
		if (!uploadThread.isInterrupted()) {
			uploadStateMachine.closeFile(uploadData);
		}

		// finish upload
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

	public FileTransferUploadData getUploadData() {
		return uploadData;
	}

	@Override
	public void uploadStarted(final FileTransferUpload pUpload) {
		listeners.forEach(listener -> listener.uploadStarted(this));
	}

	@Override
	public void uploadAborted(final FileTransferUpload pUpload) {
		listeners.forEach(listener -> listener.uploadAborted(this));
	}

	@Override
	public void uploadFinished(final FileTransferUpload pUpload) {
		listeners.forEach(listener -> listener.uploadFinished(this));
	}
}
