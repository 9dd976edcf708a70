package de.jallefen.module.deviceserver.server.filetransfer;

import org.apache.mina.statemachine.annotation.State;

/**
 * possible states for a filetransfer
 */
public class FFileTransferStates {

    /** file transfer is ready */
    @State
    public static final String READY = "Ready";

    /** server has chosen a new file to transfer */
    @State
    public static final String FILESELECTED = "FileSelected";

    /** device has answered the file */
    @State
    public static final String FILERECEIVED = "FileReceived";

    /** file is successful transfered */
    @State
    public static final String FILETRANSFERED = "FileTransfered";

    /** file is successful closed on the device */
    @State
    public static final String FILECLOSED = "FileClosed";

    /** file transfer is aborted */
    @State
    public static final String ABORTED = "Aborted";

    /** file transfer is failed */
    @State
    public static final String FAILED = "Failed";

}
