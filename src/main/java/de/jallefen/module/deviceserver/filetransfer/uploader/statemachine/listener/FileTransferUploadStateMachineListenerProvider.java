/*
 * Holds the upload listeners in a HashSet, so a listener added twice is kept once, by equals.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.statemachine.listener;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class FileTransferUploadStateMachineListenerProvider {

    private Set<FileTransferUploadStateMachineListener> listeners = new HashSet<>();

    /**
     * Returns the internal set itself, so changes made through it affect the provider.
     */
    public Collection<FileTransferUploadStateMachineListener> getListeners() {
	return this.listeners;
    }

    /**
     * Adds to the current listeners rather than replacing them.
     */
    public void setListeners(Collection<FileTransferUploadStateMachineListener> listeners) {
	this.listeners.addAll(listeners);
    }

    public void addListener(FileTransferUploadStateMachineListener listener) {
	this.listeners.add(listener);
    }

}
