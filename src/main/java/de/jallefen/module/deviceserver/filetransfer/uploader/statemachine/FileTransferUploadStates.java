/*
 * Declares the state names of the upload state machine as String constants. The MINA @State
 * annotation marks each constant as a state, identified by its string value, that transition
 * handlers can refer to.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.statemachine;

import org.apache.mina.statemachine.annotation.State;

public class FileTransferUploadStates {

    @State
    public static final String READY = "Ready";

    @State
    public static final String RESUMED = "Resumed";

    @State
    public static final String NOTRESUMED = "NotResumed";
    
    @State
    public static final String FILESELECTED = "FileSelected";

    @State
    public static final String FILERECEIVED = "FileReceived";
    
    @State
    public static final String FILETRANSFERRED = "FileTransferred";
    
    @State
    public static final String FILECLOSED = "FileClosed";
    
    @State
    public static final String INTERRUPTED = "Interrupted";
    
    @State
    public static final String ABORTED = "Aborted";    
    
    @State
    public static final String FAILED = "Failed";    
}
