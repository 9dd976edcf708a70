package de.jallefen.module.deviceserver.upload;

import org.apache.mina.statemachine.annotation.State;

/**
 * The states of the upload state machine that {@link FUpload} drives. The state machine factory reads only
 * the fields declared by a handler's own class, so FUpload passes this class as a handler of its own.
 */
public abstract class FUploadStates {

    /** Idle, no upload running. */
    @State
    public static final String READY = "Ready";

    /** Prepared and initialized. */
    @State
    public static final String INITIALIZED = "Initialized";

    /** Device in data mode. */
    @State
    public static final String DATAMODE = "Datamode";

    /** Sector selected. */
    @State
    public static final String SECTOR_SELECTED = "SectorSelected";

    /** Sector ready for writing. */
    @State
    public static final String SECTOR_WRITE = "SectorWrite";

    /** Sector data written. */
    @State
    public static final String SECTOR_WRITTEN = "SectorWritten";

    /** Sector of a resumed update. */
    @State
    public static final String SECTOR_RESUME = "SectorResume";

    /** Sector of a resumed update did not check. */
    @State
    public static final String SECTOR_RESUME_FAIL = "SectorResumeFail";

    /** Sector CRC confirmed. */
    @State
    public static final String SECTOR_CHECK_GOOD = "SectorCheckGood";

    /** Sector CRC not confirmed. */
    @State
    public static final String SECTOR_CHECK_FAIL = "SectorCheckFail";

    /** Sector erased. */
    @State
    public static final String SECTOR_ERASED = "SectorErased";

    /** Data mode left. */
    @State
    public static final String DATAMODE_EXIT = "DatamodeExit";

    /** Data mode could not be left. */
    @State
    public static final String DATAMODE_BROKEN = "DatamodeBroken";

    /** Finish confirmed. */
    @State
    public static final String FINISH = "Finish";

    /** Update finished. */
    @State
    public static final String FINISHED = "Finished";

    /** Failed. */
    @State
    public static final String FAILED = "Failed";

    /** Failed before the data mode. */
    @State
    public static final String FAILED_IN_INITIALIZED = "FailedInInitialized";

    /** Failed in data mode. */
    @State
    public static final String FAILED_IN_DATAMODE = "FailedInDatamode";

    /** Aborted. */
    @State
    public static final String ABORTED = "Aborted";

    /** Aborted before the data mode. */
    @State
    public static final String ABORTED_IN_INITIALIZED = "AbortedInInitialized";

    /** Aborted in data mode. */
    @State
    public static final String ABORTED_IN_DATAMODE = "AbortedInDatamode";
}
