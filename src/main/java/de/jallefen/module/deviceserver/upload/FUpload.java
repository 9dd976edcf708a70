/*
 * Drives an upload of resource data to a device over a session, one 0x10000-byte sector at a time,
 * as an annotated MINA state machine. startUpload sizes a per-packet status array and starts a
 * thread. That thread's run fires a fixed sequence of events through an IUpload proxy: prepare,
 * initialize, enter data mode; then for each sector select, resume check, write, CRC check, erase
 * and increment; then leave data mode, finish and reset. Each event reaches the handler annotated
 * for the current state, handlers redirect with StateControl.breakAndGotoNext, and skip swallows
 * events that failed, aborted or retrying states have no handler for. The handlers share the
 * current sector, retry counter, progress and packet flags and report each step to the observer,
 * while callers may interrupt the thread and wait on this object until run clears mThread.
 */
package de.jallefen.module.deviceserver.upload;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.command.ICommand;
import de.jallefen.module.deviceserver.command.transmitter.ETransmissionMode;
import de.jallefen.module.deviceserver.command.transmitter.ETransmissionResult;
import de.jallefen.module.deviceserver.command.transmitter.FTransmissionResponse;
import de.jallefen.module.deviceserver.command.transmitter.FTransmitter;
import de.jallefen.module.deviceserver.resources.data.FResourceData;
import de.jallefen.module.deviceserver.resources.resource.FAbstractResource;
import de.jallefen.module.deviceserver.resources.resource.FInvalidResourceException;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;
import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.module.deviceserver.upload.commands.FBinaryCheckCrcCommand;
import de.jallefen.module.deviceserver.upload.commands.FBinaryEraseSectorCommand;
import de.jallefen.module.deviceserver.upload.commands.FBinaryFlushAndExitDataModeCommand;
import de.jallefen.module.deviceserver.upload.commands.FBinarySelectSectorCommand;
import de.jallefen.module.deviceserver.upload.commands.FBinaryWriteResourceDataCommand;
import de.jallefen.module.deviceserver.upload.commands.FStringAbortUploadCommand;
import de.jallefen.module.deviceserver.upload.commands.FStringEnterDataModeCommand;
import de.jallefen.module.deviceserver.upload.commands.FStringFinishUploadCommand;
import de.jallefen.module.deviceserver.upload.commands.FStringInitializeUpdateCommand;
import de.jallefen.module.deviceserver.upload.commands.FStringRequestUpdateStateCommand;
import de.jallefen.module.deviceserver.upload.commands.IUploadCommand;
import de.jallefen.module.deviceserver.upload.observer.IUploadObserver;
import de.jallefen.module.deviceserver.upload.observer.message.EUploadMessage;
import de.jallefen.module.deviceserver.upload.observer.message.EUserResponse;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;
import org.apache.mina.statemachine.StateControl;
import org.apache.mina.statemachine.StateMachine;
import org.apache.mina.statemachine.StateMachineFactory;
import org.apache.mina.statemachine.StateMachineProxyBuilder;
import org.apache.mina.statemachine.annotation.Transition;
import org.apache.mina.statemachine.annotation.Transitions;
import org.apache.mina.statemachine.event.Event;
import de.jallefen.util.FBytes;
import de.jallefen.util.FCRC16;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Passed to StateMachineFactory.create as the states class while this instance supplies the
 * annotated handlers; Runnable is the upload thread's body.
 */
public class FUpload
        extends FUploadStates
        implements Runnable, Upload {

    /**
     * Shared bound for checkSector and incrementSectorOnFailure on mCounterSectorRetry; both
     * compare the count before post-incrementing it, so counts 0, 1 and 2 allow another try and
     * count 3 gives up.
     */
    private static final int MAX_SECTOR_RETRIES = 3;

    /**
     * Everything one sector pass in run needs: the length and CRC handed to checkSector, the
     * inclusive range of absolute packet indexes that get the confirmed flag, and the write
     * commands. calculateSectorData builds a fresh instance on every loop iteration.
     */
    class SectorData {

        private int mSectorLength;

        private int mSectorCrc;

        private int mFirstPacketNo;

        private int mLastPacketNo;

        /**
         * Write commands in send order; sendAndQueue polls them out and clears the queue on a
         * failed send, so one instance serves a single write.
         */
        private Queue<ICommand> mCommands;

        public final synchronized int getFirstPacketNo() {

            return mFirstPacketNo;
        }

        public final synchronized void setFirstPacketNo(final int pFirstPacketNo) {

            mFirstPacketNo = pFirstPacketNo;
        }

        public final synchronized int getLastPacketNo() {

            return mLastPacketNo;
        }

        public final synchronized void setLastPacketNo(final int pLastPacketNo) {

            mLastPacketNo = pLastPacketNo;
        }

        public final synchronized int getSectorLength() {

            return mSectorLength;
        }

        public final synchronized void setSectorLength(final int pSectorLength) {

            mSectorLength = pSectorLength;
        }

        public final synchronized int getSectorCrc() {

            return mSectorCrc;
        }

        public final synchronized void setSectorCrc(final int pSectorCrc) {

            mSectorCrc = pSectorCrc;
        }

        public final synchronized Queue<ICommand> getCommands() {

            return mCommands;
        }

        public final synchronized void setCommands(final Queue<ICommand> pCommands) {

            mCommands = pCommands;
        }

    }

    private FLogger mLogger = FLoggerFactory.getLogger(this.getClass());

    /**
     * Receives every progress message, packet flag change and user question; only sendAndWait,
     * requestFinish and finishUpdate test it for null.
     */
    private final IUploadObserver mObserver;

    /**
     * Used by every command built here to send and to collect responses; resetSettings resets it
     * along with the other per-upload state.
     */
    private FTransmitter mTransmitter;

    /**
     * Set by startUpload and passed to the device by enterDataMode.
     */
    private ETransmissionMode mTransmissionMode;

    private FAbstractSession mSession = null;

    /**
     * Proxy over the state machine: each call becomes an event named after the method, carrying
     * its arguments, and goes to the handler annotated for that event in the current state.
     */
    private IUpload mUpload = null;

    private FUploadConfig mConfig = null;

    /**
     * AGPS resources are sent using their plain data, length and sector count; every other type
     * uses the packed ones.
     */
    private FResourceData mData;

    /**
     * Non-null from startUpload until the end of run; isReady and waitReady test exactly this.
     */
    private Thread mThread;

    /**
     * Status per absolute packet index: 0 untouched, 1 sent, 2 acknowledged, 3 rejected or timed
     * out, 4 confirmed by the sector CRC. The observer receives the array and each change to it.
     */
    private int[] mSentPackets;

    /**
     * Set when the user chooses to resume a pending update. It is passed to the initialize command
     * and makes checkResume check each sector's existing contents before writing.
     */
    private boolean mResume;

    /**
     * Fraction reported with each message: fixed steps up to 0.02 during setup, then calcProgress
     * for sector data, and 1.0 on finish.
     */
    private double mProgress;

    /**
     * Bytes of the current sector whose write commands were acknowledged; cleared when the
     * sector's CRC check returns.
     */
    private int mPartSentSize;

    /**
     * Sum of the lengths, from calcSectorLength, of all sectors whose CRC was confirmed.
     */
    private int mGoodSentSize;

    /**
     * Sector being handled and the loop variable of run; failure and abort handlers set it to the
     * sector count to end that loop.
     */
    private byte mCurrentSector;

    /**
     * Failures of the current sector counted against MAX_SECTOR_RETRIES; cleared only when a
     * sector passes.
     */
    private int mCounterSectorRetry;

    public FUpload(final IUploadObserver pObserver, final FAbstractSession pSession) {

        this(pObserver, pSession, new FUploadConfig());
    }

    public FUpload(final IUploadObserver pObserver,
                   final FAbstractSession pSession,
                   final FUploadConfig pConfig) {

        /* Create state machine instance. Because of strengthen state object
         * binding we bind this instance to this state object. */
        StateMachine tStateMachine = StateMachineFactory
                .getInstance(Transition.class)
                .create("Ready", FUploadStates.class, this);

        /* Create upload interface proxy to caption interface calls and make
         * state and event processing to real state machine processing. */
        mUpload = new StateMachineProxyBuilder().
                create(IUpload.class, tStateMachine);

        mTransmitter = new FTransmitter();

        mObserver = pObserver;
        mSession = pSession;
        mConfig = pConfig;
        mProgress = 0.0;

        /* Reset state object data */
        resetSettings();
    }

    /**
     * Clears counters, progress and the packet array and resets the transmitter. mData, mResume,
     * mThread and the state machine's state are not touched.
     */
    private void resetSettings() {

        mTransmitter.reset();

        mPartSentSize = 0;
        mGoodSentSize = 0;
        mCurrentSector = 0;
        mCounterSectorRetry = 0;
        mProgress = 0.0;
        mSentPackets = new int[0];
    }

    /**
     * If the resource's data cannot be read, the error is only logged: the observer is not
     * notified and no thread starts.
     */
    public void startUpload(final FAbstractResource pResource,
                            final ETransmissionMode pMode) {

        try {

            startUpload(pResource.getResourceData(), pMode);

        } catch (final FInvalidResourceException tException) {

            mLogger.error("failed to get resource data", tException);
        }

    }

    /**
     * Stores the parameters, announces the start and launches run on a new thread, returning at
     * once. If sizing the packet array or any observer call throws, the array is emptied, the
     * observer hears of the failure and no thread is started.
     */
    public void startUpload(final FResourceData pData,
                            final ETransmissionMode pMode) {

        mData = pData;
        mResume = false;
        mTransmissionMode = pMode;

        try {

            mObserver.onUploadStarted();

            mSentPackets = new int[mData.computePacketCount(getConfig()
                    .getPacketSize())];
            // Later flag changes reach the observer through setPacket and setPackets.
            mObserver.setPackets(mSentPackets);

            mThread = new Thread(this);
            mThread.start();

        } catch (final Exception e) {

            mSentPackets = new int[0];

            mObserver.onUploadFailed();
        }

    }

    /**
     * Runs the whole upload on the upload thread. In failed or aborted states, skip swallows most
     * events, and incrementSector sets mCurrentSector to the sector count, so the loop stops. The
     * closing events then lead to the matching reset callback. After a sector fails its check,
     * incrementSector is skipped, so the same sector is repeated.
     */
    @Override
    public void run() {

        mObserver.onMessage(new FUploadMessage(EUploadMessage.STARTED));

        int tMaxSectors;

        // If any setup step fails or aborts, the state reached has no handler for the remaining
        // setup events, so skip ignores them.
        mUpload.prepareUpdate();
        mUpload.initUpdate();
        mUpload.enterDataMode();

        // Sector count of the variant being sent, narrowed to byte to compare with mCurrentSector.
        tMaxSectors = mData.getResourceType() == EResourceType.AGPS
                ? (byte) mData.getPlainSectors()
                : (byte) mData.getPackedSectors();

        /* Write all sectors to device */
        while (mCurrentSector < tMaxSectors) {

            SectorData tData = null;

            try {

                // Rebuilt on every iteration, including repeats of the same sector, because
                // writeData drains the command queue.
                tData = calculateSectorData();

            } catch (final FInvalidResourceException tException) {

                mLogger.error("failed to calculate sector data", tException);
                // The upload ends here without the state machine's closing events: data mode is
                // left with a retry limit of 0 and a 30 s timeout, and the observer gets both the
                // failure and the completion callbacks.
                sendAndWait(new FBinaryFlushAndExitDataModeCommand(mSession, 256, mTransmitter), 30000, 0, false);
                mObserver.onUploadFailed();
                reset();
                // Clearing mThread under the lock and notifying releases waitReady callers and
                // makes isReady true.
                synchronized (this) {
                    mThread = null;
                    notifyAll();
                }
                mObserver.onUploadCompleted();
                return;
            }

            // Normal pass: select, write, check CRC. On a good CRC, eraseSector is skipped and
            // incrementSector advances. On a bad CRC, the sector is erased and the state returns
            // to SectorSelected, so the next pass skips selectSector and writes again. With
            // resume, writeData is skipped and the existing contents are checked first; on a
            // mismatch the sector is erased and the next pass writes it from SectorResumeFail.
            mUpload.selectSector();
            mUpload.checkResume();
            mUpload.writeData(tData.getCommands());
            mUpload.checkSector(tData.getSectorLength(),
                    tData.getSectorCrc(),
                    tData.getFirstPacketNo(),
                    tData.getLastPacketNo());
            mUpload.eraseSector();
            mUpload.incrementSector();
        }

        // From SectorCheckGood these leave data mode, ask the user and send the finish command.
        // From FailedInDatamode or AbortedInDatamode, leaving data mode moves to an InInitialized
        // state, so finishUpdate runs abortUpdate instead. reset then chooses the observer
        // callback from the final state.
        mUpload.leaveDataMode();
        mUpload.requestFinish();
        mUpload.finishUpdate();

        mUpload.reset();

        // Done after the reset event, so the final observer callback has already been made when
        // waiters wake; onUploadCompleted follows.
        synchronized (this) {
            mThread = null;
            notifyAll();
        }

        mObserver.onUploadCompleted();
    }

    /**
     * Checks for a pending update in up to four rounds. Each round leaves data mode silently and
     * then requests the update state with ERROR returned at once; only that request decides the
     * round. SUCCESS means an update is pending, and the user chooses resume (also the default for
     * any other answer), restart or abort. ERROR counts as nothing pending and preparation
     * succeeds. ABORT stops; any other result starts another round. After four rounds the machine
     * goes to Failed.
     */
    @Transitions({
            @Transition(on = "prepareUpdate", in = "Ready", next = "Initialized")
    })
    public synchronized void prepareUpdate() {

        mLogger.debug("Preparing upload ...");

        FTransmissionResponse tResponse;

        for (int i = 0; i < 4; i++) {

            /*
             Flush data read out from UART and send Leave Datamode
             without info message
             (single try / 5 seconds)
             */
            tResponse = sendAndWait(new FBinaryFlushAndExitDataModeCommand(mSession, 256, mTransmitter),
                    5000,
                    0,
                    false);

            /*
             Check for pending firmware update (30s)
             */
            tResponse = sendAndWait(new FStringRequestUpdateStateCommand(mSession, mTransmitter),
                    30000,
                    0,
                    true);

            switch (tResponse.getResult()) {
                case SUCCESS:
                    mLogger.debug("Pending firmware update found.");
                    switch (mObserver.onRequest(new FUploadMessage(EUploadMessage.REQUEST_ONRESUME, 1),
                            EUserResponse.RESUME,
                            EUserResponse.RESTART,
                            EUserResponse.ABORT)) {

                        case RESTART:

                            mLogger.debug("Restart upload ...");
                            mResume = false;
                            break;

                        case ABORT:

                            mResume = false;
                            mLogger.debug("Abort upload ...");
                            mObserver.onProgress(new FUploadMessage(EUploadMessage.ABORT_UPDATE), 0.0);
                            // From AbortedInInitialized, finishUpdate later runs abortUpdate, so
                            // the user is still asked about discarding data.
                            StateControl.breakAndGotoNext("AbortedInInitialized");
                            break;

                        default:

                            mLogger.debug("Resume upload [DEFAULT SETTING] ...");
                            mResume = true;
                            break;
                    }
                    return;

                case ERROR:
                    mLogger.debug("Upload preparation finished.");
                    mObserver.onProgress(new FUploadMessage(EUploadMessage.PREPARATION_SUCCESS), 0.0);
                    return;

                case ABORT:
                    mLogger.debug("Upload preparation aborted.");
                    mObserver.onProgress(new FUploadMessage(EUploadMessage.ABORT_UPDATE), 0.0);
                    StateControl.breakAndGotoNext("AbortedInInitialized");
                    return;

                default: /* Retry */
            }
        }

        mLogger.debug("Preparation failed.");
        mObserver.onProgress(new FUploadMessage(EUploadMessage.PREPARATION_FAILED), 0.0);
        // Failed has no abortUpdate transition, so the run ends in resetOnFail without an abort
        // command.
        StateControl.breakAndGotoNext("Failed");
    }

    /**
     * Announces the upload to the device with 60 s per try and the configured retries. AGPS data
     * is described by its plain length; every other type by its packed length with the third flag
     * set. Both pass the plain sector count and the resume choice. ABORT goes to Aborted, which
     * skips the discard question; any other non-success goes to Failed.
     */
    @Transitions({
            @Transition(on = "initUpdate", in = "Initialized", next = "Initialized")
    })
    public synchronized void initUpdate() {

        mLogger.debug("Initializing upload ...");

        FTransmissionResponse tResponse;

        IUploadCommand tCmd;
        switch (mData.getResourceType()) {

            case AGPS:

                tCmd = new FStringInitializeUpdateCommand(mSession,
                        mData.getPlainLength(),
                        mData.getPlainSectors(),
                        false,
                        mConfig.isKeepConfig(),
                        mResume,
                        EResourceType.AGPS,
                        mTransmitter);
                break;

            default:

                tCmd = new FStringInitializeUpdateCommand(mSession,
                        mData.getPackedLength(),
                        mData.getPlainSectors(),
                        true,
                        mConfig.isKeepConfig(),
                        mResume,
                        mData.getResourceType(),
                        mTransmitter);
                break;

        }
        tResponse = sendAndWait(tCmd, 60000);

        switch (tResponse.getResult()) {

            case SUCCESS:
                mLogger.debug("Upload initialized.");
                mObserver.onProgress(new FUploadMessage(EUploadMessage.INITIALIZE_SUCCESS), 0.01);
                break;

            case ABORT:
                mLogger.debug("Initialize aborted.");
                mObserver.onProgress(new FUploadMessage(EUploadMessage.ABORT_UPDATE), 0.01);
                StateControl.breakAndGotoNext("Aborted");
                break;

            default:
                mLogger.debug("Initialize failed.");
                mObserver.onProgress(new FUploadMessage(EUploadMessage.INITIALIZE_FAILED), 0.01);
                StateControl.breakAndGotoNext("Failed");
                break;
        }
    }

    /**
     * Switches the device into data mode with the mode from startUpload. Both failure states
     * reached here skip leaveDataMode, so finishUpdate then runs abortUpdate.
     */
    @Transitions({
            @Transition(on = "enterDataMode", in = "Initialized", next = "Datamode")
    })
    public synchronized void enterDataMode() {

        mLogger.debug("Entering datamode ...");

        FTransmissionResponse tResponse;

        tResponse = sendAndWait(new FStringEnterDataModeCommand(mSession, getTransmissionMode(), mTransmitter));

        switch (tResponse.getResult()) {

            case SUCCESS:
                mLogger.debug("Datamode entered.");
                mObserver.onProgress(new FUploadMessage(EUploadMessage.DATAMODE_ENTER_SUCCESS), 0.02);
                break;

            case ABORT:
                mLogger.debug("Datamode aborted.");
                mObserver.onProgress(new FUploadMessage(EUploadMessage.ABORT_UPDATE), 0.02);
                StateControl.breakAndGotoNext("AbortedInInitialized");
                break;

            default:
                mLogger.debug("Datamode failed.");
                mObserver.onProgress(new FUploadMessage(EUploadMessage.DATAMODE_ENTER_FAILED), 0.02);
                StateControl.breakAndGotoNext("FailedInInitialized");
                break;
        }
    }

    /**
     * Reached from Datamode for the first sector and from SectorCheckGood for later ones. In
     * SectorSelected and SectorResumeFail, which occur while a sector is repeated, the event is
     * skipped and the earlier selection stands.
     */
    @Transitions({
            @Transition(on = "selectSector", in = "Datamode", next = "SectorSelected"),
            @Transition(on = "selectSector", in = "SectorCheckGood", next = "SectorSelected")
    })
    public synchronized void selectSector() {

        mLogger.debug("Selecting sector [{}] ...", mCurrentSector);

        FTransmissionResponse tResponse;

        tResponse = sendAndWait(new FBinarySelectSectorCommand(mSession, mCurrentSector, mTransmitter));

        switch (tResponse.getResult()) {

            case SUCCESS:
                mLogger.debug("Select sector succeed");
                mObserver.onProgress(new FUploadMessage(EUploadMessage.SECTOR_SELECT_SUCCESS, mCurrentSector),
                                     mProgress);
                break;

            case ABORT:
                mLogger.debug("Select sector aborted");
                mObserver.onProgress(new FUploadMessage(EUploadMessage.ABORT_UPDATE),
                                     mProgress);
                StateControl.breakAndGotoNext("AbortedInDatamode");
                break;

            default:
                mLogger.debug("Select sector failed");
                mObserver.onProgress(new FUploadMessage(EUploadMessage.SECTOR_SELECT_FAILED, mCurrentSector),
                                     mProgress);
                StateControl.breakAndGotoNext("FailedInDatamode");
                break;
        }
    }

    /**
     * Without resume, the default transition goes to SectorWrite. With resume, it diverts to
     * SectorResume, where writeData is skipped and checkSector tests what the device already
     * holds.
     */
    @Transitions({
            @Transition(on = "checkResume", in = "SectorSelected", next = "SectorWrite")
    })
    public synchronized void checkResume() {

        mLogger.debug("Determining resumable update ...");

        if (mResume) {

            mLogger.debug("Handling resumable update ...");

            StateControl.breakAndGotoNext("SectorResume");
        }

    }

    /**
     * Streams the sector's commands through sendAndQueue. Success leads to the CRC check; ABORT
     * goes to AbortedInDatamode; anything else goes to FailedInDatamode, where
     * incrementSectorOnFailure decides whether to retry.
     */
    @Transitions({
            @Transition(on = "writeData", in = "SectorWrite", next = "SectorWritten"),
            @Transition(on = "writeData", in = "SectorResumeFail", next = "SectorWritten")
    })
    public synchronized void writeData(final Queue<ICommand> pCmds) {

        mLogger.debug("Writing data ...");

        FTransmissionResponse tResponse;

        tResponse = sendAndQueue(pCmds);

        switch (tResponse.getResult()) {

            case SUCCESS:
                mLogger.debug("Writing data succeed");
                mObserver.onProgress(new FUploadMessage(EUploadMessage.WRITE_DATA_SUCCESS), mProgress);
                break;

            case ABORT:
                mLogger.debug("Writing data aborted");
                mObserver.onProgress(new FUploadMessage(EUploadMessage.ABORT_UPDATE), mProgress);
                StateControl.breakAndGotoNext("AbortedInDatamode");
                break;

            default:
                mLogger.debug("Writing data failed");
                mObserver.onProgress(new FUploadMessage(EUploadMessage.WRITE_DATA_FAILED), mProgress);
                StateControl.breakAndGotoNext("FailedInDatamode");
                break;
        }
    }

    /**
     * Asks the device for the CRC over pSectorLength bytes of the current sector and searches the
     * upper-cased first response line for the expected value from FBytes.numToHex. A match flags
     * the sector's packets confirmed, adds the length to mGoodSentSize and goes to
     * SectorCheckGood. A mismatch keeps the default next state, SectorCheckFail or
     * SectorResumeFail, so the sector is erased and written again until the retry limit sends it
     * to FailedInDatamode.
     */
    @Transitions({
            @Transition(on = "checkSector", in = "SectorResume", next = "SectorResumeFail"),
            @Transition(on = "checkSector", in = "SectorWritten", next = "SectorCheckFail")
    })
    public synchronized void checkSector(final int pSectorLength,
                                         final int pSectorCrc,
                                         final int pFirstPacketNo,
                                         final int pLastPacketNo) {

        mLogger.debug("Checking sector ...");

        FTransmissionResponse tResponse;

        tResponse = sendAndWait(new FBinaryCheckCrcCommand(mSession, mCurrentSector, pSectorLength, mTransmitter));
        // Cleared whatever the outcome: on success the sector's bytes move into mGoodSentSize; on
        // a repeat they are counted again as parts are acknowledged.
        mPartSentSize = 0;

        switch (tResponse.getResult()) {

            case SUCCESS:

                mLogger.debug("Checking sector succeed");

                final List<String> tData = tResponse.getResponse();
                final String tCRC = FBytes.numToHex(pSectorCrc, 16);

                // A null response list is handled as a mismatch.
                if (tData != null && tData.get(0).toUpperCase().contains(tCRC)) {

                    mLogger.info("CRC checksum {} for sector {} confirmed.", tCRC, mCurrentSector);
                    // set GOOD flags
                    for (int i = pFirstPacketNo; i <= pLastPacketNo; i++) {
                        mSentPackets[i] = 4;
                    }
                    mGoodSentSize += pSectorLength;
                    mProgress = calcProgress();
                    mObserver.setPackets(mSentPackets);
                    mObserver.onProgress(new FUploadMessage(EUploadMessage.SECTOR_CHECK_SUCCESS, mCurrentSector),
                                         mProgress);
                    StateControl.breakAndGotoNext("SectorCheckGood");
                } else {

                    mLogger.error("CRC checksum failed. expected: {}, found: {}", tCRC, tData);
                    mObserver.onProgress(new FUploadMessage(EUploadMessage.SECTOR_CHECK_CRC_FAILED, mCurrentSector),
                                         mProgress);
                    // Post-increment: with the counter at 0, 1 or 2 the sector is repeated; the
                    // mismatch seen at 3 fails it.
                    if (mCounterSectorRetry++ >= MAX_SECTOR_RETRIES) {
                        StateControl.breakAndGotoNext("FailedInDatamode");
                    }
                }
                break;

            case ABORT:
                mLogger.debug("Checking sector aborted");
                mObserver.onProgress(new FUploadMessage(EUploadMessage.ABORT_UPDATE), mProgress);
                StateControl.breakAndGotoNext("AbortedInDatamode");
                break;

            default:
                mLogger.debug("Checking sector failed");
                mObserver.onProgress(new FUploadMessage(EUploadMessage.SECTOR_CHECK_FAILED, mCurrentSector),
                                     mProgress);
                StateControl.breakAndGotoNext("FailedInDatamode");
                break;
        }
    }

    /**
     * Erases only after a failed CRC, since the event is skipped in SectorCheckGood. From
     * SectorCheckFail it returns to SectorSelected, so the next pass writes without reselecting.
     * From SectorResumeFail it stays put, so the next pass goes straight to writeData.
     */
    @Transitions({
            @Transition(on = "eraseSector", in = "SectorCheckFail", next = "SectorSelected"),
            @Transition(on = "eraseSector", in = "SectorResumeFail", next = "SectorResumeFail")
    })
    public synchronized void eraseSector() {

        mLogger.debug("Erasing sector ...");

        FTransmissionResponse tResponse;

        tResponse = sendAndWait(new FBinaryEraseSectorCommand(mSession,
                mCurrentSector,
                mTransmitter));

        switch (tResponse.getResult()) {

            case SUCCESS:
                mLogger.debug("Erasing sector succeed");
                mObserver.onProgress(new FUploadMessage(EUploadMessage.SECTOR_ERASE_SUCCESS, mCurrentSector),
                                     mProgress);
                break;

            case ABORT:
                mLogger.debug("Erasing sector aborted");
                mObserver.onProgress(new FUploadMessage(EUploadMessage.ABORT_UPDATE), mProgress);
                StateControl.breakAndGotoNext("AbortedInDatamode");
                break;

            default:
                mLogger.debug("Erasing sector failed");
                mObserver.onProgress(new FUploadMessage(EUploadMessage.SECTOR_ERASE_FAILED, mCurrentSector),
                                     mProgress);
                StateControl.breakAndGotoNext("FailedInDatamode");
                break;
        }
    }

    /**
     * Advances after a confirmed CRC and clears the retry count. An interrupt noticed here diverts
     * to AbortedInDatamode before the sector changes; the next pass is then skipped until
     * incrementSectorOnAbort ends the loop.
     */
    @Transitions({
            @Transition(on = "incrementSector", in = "SectorCheckGood", next = "SectorCheckGood")
    })
    public synchronized void incrementSectorOnSuccess() {

        mLogger.debug("Incrementing sector on success ...");

        if (isInterrupted()) {

            StateControl.breakAndGotoNext("AbortedInDatamode");
        }

        mCounterSectorRetry = 0;
        ++mCurrentSector;
    }

    /**
     * While the counter, read before its increment, is below MAX_SECTOR_RETRIES, the state goes
     * back to SectorSelected and the sector is repeated. Otherwise mCurrentSector jumps to the
     * sector count and run's loop ends in FailedInDatamode. Example: a write failure with the
     * counter at 0 retries and leaves it at 1; after a fourth CRC mismatch the counter is 4 here,
     * so the sector is given up.
     */
    @Transitions({
            @Transition(on = "incrementSector", in = "FailedInDatamode", next = "FailedInDatamode")
    })
    public synchronized void incrementSectorOnFailure() {

        mLogger.debug("Incrementing sector on failure ...");

        if (mCounterSectorRetry++ < MAX_SECTOR_RETRIES) {

            StateControl.breakAndGotoNext("SectorSelected");
        }

        mCurrentSector = mData.getResourceType() == EResourceType.AGPS
                ? (byte) mData.getPlainSectors()
                : (byte) mData.getPackedSectors();

    }

    /**
     * In every aborted state and in Failed and FailedInInitialized, moves mCurrentSector to the
     * sector count so run's loop stops after the current pass.
     */
    @Transitions({
            @Transition(on = "incrementSector", in = "Aborted", next = "Aborted"),
            @Transition(on = "incrementSector", in = "Failed", next = "Failed"),

            @Transition(on = "incrementSector", in = "AbortedInInitialized", next = "AbortedInInitialized"),
            @Transition(on = "incrementSector", in = "FailedInInitialized", next = "FailedInInitialized"),

            @Transition(on = "incrementSector", in = "AbortedInDatamode", next = "AbortedInDatamode")
    })
    public synchronized void incrementSectorOnAbort() {

        mLogger.debug("Incrementing sector on abort ...");

        /* End abort datamode set last sector */
        mCurrentSector = mData.getResourceType() == EResourceType.AGPS
                ? (byte) mData.getPlainSectors()
                : (byte) mData.getPackedSectors();
    }

    /**
     * Leaves data mode in up to four rounds, each with a retry limit of 0 and 30 s. Each command
     * is not interruptible, so this still happens after an interrupt. On success the annotated
     * next state stands. Four failures lead to DatamodeBroken, whose only exit is reset into
     * resetOnFail, skipping the finish question and any abort command.
     */
    @Transitions({
            @Transition(on = "leaveDataMode", in = "SectorCheckGood", next = "DatamodeExit"),

            @Transition(on = "leaveDataMode", in = "FailedInDatamode", next = "FailedInInitialized"),
            @Transition(on = "leaveDataMode", in = "AbortedInDatamode", next = "AbortedInInitialized")
    })
    public synchronized void leaveDataMode() {

        mLogger.debug("Leaving datamode ...");

        FTransmissionResponse tResponse;

        for (int i = 0; i < 4; i++) {

            IUploadCommand tCmd = new FBinaryFlushAndExitDataModeCommand(mSession, 256, mTransmitter);
            tCmd.setInteruptable(false);
            tResponse = sendAndWait(tCmd, 30000, 0, false);

            switch (tResponse.getResult()) {

                case SUCCESS:
                    mLogger.debug("Leaving datamode succeed");
                    mObserver.onProgress(new FUploadMessage(EUploadMessage.DATAMODE_LEAVE_SUCCESS), mProgress);
                    return;

                default:
                    break;
            }
        }

        mLogger.debug("Leaving datamode failed");
        mObserver.onProgress(new FUploadMessage(EUploadMessage.DATAMODE_LEAVE_FAILED), mProgress);
        mObserver.onMessage(new FUploadMessage(EUploadMessage.DATAMODE_LEAVE_FAILED_WARN));
        StateControl.breakAndGotoNext("DatamodeBroken");
    }

    /**
     * Any answer but ABORT keeps the move to Finish. ABORT, or a missing observer, goes to
     * AbortedInInitialized, so finishUpdate runs abortUpdate.
     */
    @Transitions({
            @Transition(on = "requestFinish", in = "DatamodeExit", next = "Finish")
    })
    public synchronized void requestFinish() {

        mLogger.debug("Request finish ...");

        if (mObserver != null) {
            switch (mObserver.onRequest(new FUploadMessage(EUploadMessage.REQUEST_ONFINISH, 1),
                    EUserResponse.FINISH,
                    EUserResponse.ABORT)) {

                case ABORT:
                    mLogger.debug("Request finish [ABORT]");
                    StateControl.breakAndGotoNext("AbortedInInitialized");
                    break;

                default:
                    mLogger.debug("Request finish [FINISH]");
                    break;
            }
        } else {

            StateControl.breakAndGotoNext("AbortedInInitialized");
        }

    }

    /**
     * Sends the finish command with the configured timeout and retries; its response is not
     * inspected, and the observer then gets progress 1.0 and the finished message.
     */
    @Transitions({
            @Transition(on = "finishUpdate", in = "Finish", next = "Finished")
    })
    public synchronized void finishUpdate() {

        mLogger.debug("Finishing update ...");

        sendAndWait(new FStringFinishUploadCommand(mSession, mTransmitter));

        mLogger.debug("Finishing update succeed");

        if (mObserver != null) {

            mObserver.onProgress(new FUploadMessage(EUploadMessage.FINISH_UPDATE_SUCCESS), 1.0);
            mObserver.onMessage(new FUploadMessage(EUploadMessage.UPDATE_FINISHED_OK));
        }
    }

    /**
     * The user is asked via REQUEST_ONDISCARDDATA. KEEPDATA returns without sending anything,
     * leaving Aborted or Failed per the annotation. Otherwise the abort command is sent, not
     * interruptible, with 60 s per try. Its ABORT result forces Aborted and any other non-success
     * forces Failed.
     */
    @Transitions({
            @Transition(on = "finishUpdate", in = "AbortedInInitialized", next = "Aborted"),
            @Transition(on = "finishUpdate", in = "FailedInInitialized", next = "Failed")
    })
    public synchronized void abortUpdate() {

        switch (mObserver.onRequest(new FUploadMessage(EUploadMessage.REQUEST_ONDISCARDDATA, 1),
                EUserResponse.DISCARDDATA,
                EUserResponse.KEEPDATA)) {

            case KEEPDATA:
                mLogger.debug("Discard data [NO]");
                return;

            default: /* DISCARDDATA */
                mLogger.debug("Discard data [YES]");
                break;
        }

        FTransmissionResponse tResponse;

        IUploadCommand tCmd = new FStringAbortUploadCommand(mSession, mTransmitter);
        tCmd.setInteruptable(false);
        tResponse = sendAndWait(tCmd, 60000);

        switch (tResponse.getResult()) {

            case SUCCESS:

                mObserver.onProgress(new FUploadMessage(EUploadMessage.ABORT_UPDATE_SUCCESS), mProgress);
                mObserver.onMessage(new FUploadMessage(EUploadMessage.UPDATE_FINISHED_ABORT));
                break;

            case ABORT:
                mObserver.onProgress(new FUploadMessage(EUploadMessage.ABORT_UPDATE), mProgress);
                StateControl.breakAndGotoNext("Aborted");
                break;

            default:
                mObserver.onProgress(new FUploadMessage(EUploadMessage.ABORT_UPDATE_FAILED), mProgress);
                StateControl.breakAndGotoNext("Failed");
                break;
        }
    }

    /**
     * Last event of a completed run: reports success, clears per-upload data and returns to Ready.
     */
    @Transitions({
            @Transition(on = "reset", in = "Finished", next = "Ready")
    })
    public synchronized void resetOnFinish() {

        mObserver.onUploadSucceed();

        reset();
    }

    @Transitions({
            @Transition(on = "reset", in = "Aborted", next = "Ready")
    })
    public synchronized void resetOnAbort() {

        mObserver.onUploadAborted();

        reset();
    }

    /**
     * Both Failed and DatamodeBroken are reported as a failed upload.
     */
    @Transitions({
            @Transition(on = "reset", in = "Failed", next = "Ready"),
            @Transition(on = "reset", in = "DatamodeBroken", next = "Ready")
    })
    public synchronized void resetOnFail() {

        mObserver.onUploadFailed();

        reset();
    }

    /**
     * Only clears per-upload data; it fires no event, so the state machine's state is whatever the
     * caller left.
     */
    private synchronized void reset() {

        mLogger.debug("Resetting upload ...");

        /* Reset all data and set the state to ready again. */
        resetSettings();
    }

    /**
     * Catch-all for events without a specific handler in these states. Weight 100 orders these
     * after the default-weight transitions, so a specific handler is matched first; otherwise the
     * event is only logged, with no state change. This lets run fire its fixed sequence in every
     * state.
     */
    @Transitions({
            @Transition(on = "*", in = "SectorWrite", weight = 100),
            @Transition(on = "*", in = "SectorResume", weight = 100),
            @Transition(on = "*", in = "SectorResumeFail", weight = 100),
            @Transition(on = "*", in = "SectorResumeFail", weight = 100),
            @Transition(on = "*", in = "SectorCheckGood", weight = 100),
            @Transition(on = "*", in = "SectorErased", weight = 100),
            @Transition(on = "*", in = "SectorCheckFail", weight = 100),
            @Transition(on = "*", in = "SectorSelected", weight = 100),

            @Transition(on = "*", in = "Failed", weight = 100),
            @Transition(on = "*", in = "FailedInInitialized", weight = 100),
            @Transition(on = "*", in = "FailedInDatamode", weight = 100),

            @Transition(on = "*", in = "Aborted", weight = 100),
            @Transition(on = "*", in = "AbortedInInitialized", weight = 100),
            @Transition(on = "*", in = "AbortedInDatamode", weight = 100),

            @Transition(on = "*", in = "Finished", weight = 100),
            @Transition(on = "*", in = "DatamodeBroken", weight = 100)
    })
    public void skip(final Event pEvent) {

        mLogger.debug("{} skipped.", pEvent.getId());
    }

    /**
     * Counts packets the way calculateSectorData splits the data: 0xFFFF / packetSize + 1 per full
     * 0x10000-byte sector, plus enough for the last partial sector. Example with 150000 bytes and
     * packet size 1024: 3 sectors, 64 packets each for two full ones, 18928 bytes left giving 19,
     * total 147. With 131072 bytes the remainder is 0 and the result is 2 * 64 = 128.
     */
    public int getTotalPacketCount() {

        final int tLength = mData.getResourceType() == EResourceType.AGPS
                ? mData.getPlainLength()
                : mData.getPackedLength();

        final int tSecs = ((tLength - 1) >> 16) + 1;

        final int tSecPartsNorm = 0xFFFF / mConfig.getPacketSize() + 1;
        final int tSecPartsLast = ((tLength % 0x10000) - 1) / mConfig.getPacketSize() + 1;

        return tLength % 0x10000 == 0
                ? tSecs * tSecPartsNorm
                : (tSecs - 1) * tSecPartsNorm + tSecPartsLast;
    }

    public synchronized byte getCurrentSector() {

        return mCurrentSector;
    }

    /**
     * True only after the thread has started and before it terminates; unlike isReady it takes no
     * lock.
     */
    public boolean isRunning() {

        return mThread != null
                && mThread.getState() != Thread.State.TERMINATED
                && mThread.getState() != Thread.State.NEW;
    }

    /**
     * Thread.isInterrupted leaves the flag set, so later checks in sendAndWait, sendAndQueue and
     * incrementSectorOnSuccess all see one interrupt; mThread must be set.
     */
    public boolean isInterrupted() {
        return mThread.isInterrupted();
    }

    /**
     * Requests a cooperative stop. Interruptible sends then return ABORT and the handlers route to
     * the aborted states, while the non-interruptible leave-data-mode and abort commands still
     * run.
     */
    public void interrupt() {

        if (mThread == null) {

            mLogger.error("upload can't be interrupted, upload thread is null");
            return;

        }

        if (mThread.isInterrupted()) {

            mLogger.error("upload is already interrupted");

        }

        // Interrupt uploading
        if (mThread != null) {
            mThread.interrupt();
        }

    }

    public synchronized boolean isReady() {
        return mThread == null;
    }

    /**
     * Returns at once if already ready; otherwise waits once, up to pTimeout ms (0 waits without
     * limit), for run's notify, then rechecks. Waiting releases this object's monitor so the
     * synchronized handlers keep running. An interrupt while waiting is printed and the current
     * readiness returned.
     */
    public synchronized boolean waitReady(final long pTimeout) {
        if (!isReady()) {
            try {
                this.wait(pTimeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return isReady();
    }

    public synchronized FUploadConfig getConfig() {
        return mConfig;
    }

    public synchronized void setConfig(final FUploadConfig pConfig) {
        mConfig = pConfig;
    }

    public synchronized IUploadObserver getObserver() {

        return mObserver;
    }

    public ETransmissionMode getTransmissionMode() {

        return mTransmissionMode;
    }

    private FTransmissionResponse sendAndWait(final IUploadCommand pCmd) {

        return sendAndWait(pCmd, getConfig().getTimeout());
    }

    private FTransmissionResponse sendAndWait(final IUploadCommand pCmd,
                                              final int pTimeout) {

        return sendAndWait(pCmd, pTimeout, false);
    }

    /**
     * ERROR results are retried unless pReturnOnErrors is set; the retry limit comes from the
     * config.
     */
    private FTransmissionResponse sendAndWait(final IUploadCommand pCmd,
                                              final int pTimeout,
                                              final boolean pReturnOnErrors) {

        return sendAndWait(pCmd, pTimeout, getConfig().getMaxRetries(), pReturnOnErrors);
    }

    /**
     * Repeats one command until it succeeds, aborts, is BROKEN, or yields ERROR with
     * pReturnOnErrors set, or until its retry count exceeds pRetries. Before each attempt, an
     * interruptible command returns ABORT if the thread is interrupted. The command's upload
     * message, if any, goes to the observer with the attempt number, retry limit and timeout.
     */
    private FTransmissionResponse sendAndWait(final IUploadCommand pCmd,
                                              final int pTimeout,
                                              final long pRetries,
                                              final boolean pReturnOnErrors) {

        // UNDEFINED matches none of the stop results, so the loop's first test depends only on the
        // retry count; if that already exceeds pRetries, UNDEFINED is returned.
        FTransmissionResponse tResponse = new FTransmissionResponse(ETransmissionResult.UNDEFINED);

        while (pCmd.getRetries() <= pRetries
                && tResponse.getResult() != ETransmissionResult.ABORT
                && tResponse.getResult() != ETransmissionResult.SUCCESS
                && (!(tResponse.getResult() == ETransmissionResult.ERROR) || !pReturnOnErrors)
                && tResponse.getResult() != ETransmissionResult.BROKEN) {

            if (pCmd.isInteruptable() && isInterrupted()) {

                return new FTransmissionResponse(ETransmissionResult.ABORT);
            }

            if (mObserver != null) {

                final FUploadMessage tUploadMessage = pCmd.getUploadMessage();

                if (tUploadMessage != null) {
                    tUploadMessage.setCurrentTrial(pCmd.getRetries());
                    tUploadMessage.setMaxRetries(getConfig().getMaxRetries());
                    tUploadMessage.setTimeout((long) pTimeout);
                    mObserver.onProgress(tUploadMessage, mProgress);
                }
            }

            tResponse = mTransmitter.sendAndWait(mSession, pCmd, pTimeout);
        }

        return tResponse;
    }

    /**
     * Bytes remaining for the last sector, otherwise 0x10000 reported as 65535. Example with
     * 150000 bytes: sector 0 gives 65535, sector 2 gives 150000 - 131072 = 18928. This matches the
     * CRC in calculateSectorData, which leaves out the last byte of a full sector.
     */
    private int calcSectorLength() {

        final int tLen = mData.getResourceType() == EResourceType.AGPS
                ? mData.getPlainLength()
                : mData.getPackedLength();

        final int tSecPos = getCurrentSector() << 16;

        final int tSecLen = 0xFFFF + 1 + tSecPos > tLen
                ? tLen - tSecPos
                : 0xFFFF + 1;

        return tSecLen == 0xFFFF + 1
                ? tSecLen - 1
                : tSecLen;
    }

    /**
     * Splits the current sector into packets of the configured size and builds one write command
     * per packet with its offset in the sector and absolute packet index. It also accumulates the
     * sector's CRC16 over the same bytes. Example with 150000 bytes, packet size 1024, sector 2:
     * length 18928, 19 parts, the last 496 bytes at offset 18432, indexes 128 to 146.
     */
    private SectorData calculateSectorData() throws FInvalidResourceException {

        SectorData tSectorData = new SectorData();

        final int tCurSec = getCurrentSector();
        final int tPcktSize = getConfig().getPacketSize();
        final byte[] tData = mData.getResourceType() == EResourceType.AGPS
                ? mData.getPlainData()
                : mData.getPackedData();
        final int tLen = mData.getResourceType() == EResourceType.AGPS
                ? mData.getPlainLength()
                : mData.getPackedLength();

        final int tSecPos = tCurSec << 16;

        // Same length rule as calcSectorLength, without reducing 0x10000 to 65535, so a full
        // sector is split over all its bytes.
        final int tSecLen = 0xFFFF + 1 + tSecPos > tLen
                ? tLen - tSecPos
                : 0xFFFF + 1;

        // number of parts in current sector
        final int tCurSecParts = (tSecLen - 1) / tPcktSize + 1;
        // number of parts in normal sector
        final int tNormSecParts = 0xFFFF / tPcktSize + 1;
        // checksum of data from commands
        int tCrc = 0;

        LinkedList<ICommand> tCmds = new LinkedList<ICommand>();
        // When a part ends exactly at offset 0x10000, its final byte is written but left out of
        // the CRC, so the CRC covers the 65535 bytes the check is asked about.
        for (int tSecPart = 0; tSecPart < tCurSecParts; tSecPart++) {

            // relative position of data part
            final int tRelPos = tSecPart * tPcktSize;
            // absolute position of data part
            final int tAbsPos = tCurSec * 0x10000 + tRelPos;
            // free bytes left in current sector
            final int tFreeLen = tSecLen - tRelPos;

            // part length
            final int tPartLen = tPcktSize > tFreeLen
                    ? tFreeLen
                    : tPcktSize;

            // absolute number of data part
            final int tAbsPart = tCurSec * tNormSecParts + tSecPart;

            // one packet
            byte[] tPacket = new byte[tPartLen];

            // copy part from resource data into packet
            System.arraycopy(tData, tAbsPos, tPacket, 0, tPartLen);

            // add to CRC of one sector
            tCrc = FCRC16.doCRC16Cumul(tCrc,
                    tPacket,
                    0,
                    tPartLen - (tPartLen + tRelPos == 0x10000 ? 1 : 0));

            // generate command and store into command queue
            tCmds.add(new FBinaryWriteResourceDataCommand(mSession,
                    tPacket,
                    tRelPos,
                    tPartLen,
                    tSecPart,
                    tAbsPart,
                    mTransmitter));

        }

        tSectorData.setSectorLength(calcSectorLength());
        tSectorData.setSectorCrc(tCrc);
        tSectorData.setCommands(tCmds);
        // Indexes assume tNormSecParts packets in every earlier sector, the same rule as
        // getTotalPacketCount.
        tSectorData.setFirstPacketNo(tCurSec * tNormSecParts);
        tSectorData.setLastPacketNo(tCurSec * tNormSecParts + tCurSecParts - 1);

        return tSectorData;

    }

    /**
     * Sends the sector's commands through the transmitter's queue with the configured slot count
     * and timeout, polling for answers after each send, then collects the rest. A rejected or
     * timed-out answer marks its packet bad and requeues the command while its retries are within
     * the configured maximum; beyond that the result is TIMEOUT, or ERROR with the device's data.
     * The outer loop repeats until nothing is open, so commands requeued while waiting are sent in
     * another round.
     */
    private FTransmissionResponse sendAndQueue(final Queue<ICommand> pCmds) {

        FTransmissionResponse tResponse;

        Queue<ICommand> tOpenCmds = null;
        Queue<ICommand> tSentCmds = null;

        tOpenCmds = pCmds;
        tSentCmds = new LinkedList<ICommand>();

        while (!tOpenCmds.isEmpty()) {

            // send phase
            while (!tOpenCmds.isEmpty()) {

                // Every queued command is a FBinaryWriteResourceDataCommand built by
                // calculateSectorData; the casts below rely on that.
                ICommand tCmd = tOpenCmds.poll();

                // store to list of sent commands
                tSentCmds.offer(tCmd);

                // build sent message
                FUploadMessage tMsg = new FUploadMessage(EUploadMessage.WRITE_DATA, mProgress);
                tMsg.setCurrentTrial(tCmd.getRetries());
                tMsg.setMaxRetries(getConfig().getMaxRetries());
                tMsg.setTimeout(tCmd.getTimeout());

                // send command
                tResponse = mTransmitter.sendOverQueue(mSession,
                        tCmd,
                        getConfig().getSlots(),
                        getConfig().getTimeout());

                // check result
                if (tResponse.getResult() != ETransmissionResult.SUCCESS) {

                    // clear queues
                    tOpenCmds.clear();
                    // A failed send ends the whole write and empties the caller's queue too, which
                    // is why run rebuilds sector data on each pass.
                    tSentCmds.clear();

                    // return result
                    return tResponse;
                }

                // set SENT flag
                mSentPackets[((FBinaryWriteResourceDataCommand) tCmd).getAbsPart()] = 1;
                mObserver.setPacket(((FBinaryWriteResourceDataCommand) tCmd).getAbsPart(), 1);

                // process outstanding responses
                List<ICommand> tAnswers = mTransmitter.processResponses(tSentCmds);

                // check answers
                if (tAnswers == null || isInterrupted()) {
                    // A null answer list or an interrupt returns ABORT at once.
                    return new FTransmissionResponse(ETransmissionResult.ABORT);
                }

                // store response to send queue
                for (ICommand tAnswer : tAnswers) {

                    // Recomputed before this answer's bytes are added to mPartSentSize.
                    mProgress = calcProgress();

                    // check for success response
                    if (tAnswer.getResponse().isTimeout() || !tAnswer.getResponse().isSuccess()) {

                        // set BAD flag
                        mSentPackets[((FBinaryWriteResourceDataCommand) tAnswer).getAbsPart()] = 3;
                        mObserver.setPacket(((FBinaryWriteResourceDataCommand) tAnswer).getAbsPart(), 3);

                        // notify BAD
                        mObserver.onProgress(new FUploadMessage(EUploadMessage.WRITE_DATA), mProgress);

                        // check number of retries
                        if (tAnswer.getRetries() <= getConfig().getMaxRetries()) {

                            // remove from sent queue
                            tSentCmds.remove(tAnswer);

                            // add to open queue and set for retry
                            tOpenCmds.offer(tAnswer);
                        } else {

                            // return response
                            return tAnswer.getResponse().isTimeout()
                                    ? new FTransmissionResponse(ETransmissionResult.TIMEOUT)
                                    : new FTransmissionResponse(ETransmissionResult.ERROR,
                                    tAnswer.getResponse().getResponseData());
                        }
                    } else {
                        // remove from sent queue
                        tSentCmds.remove(tAnswer);

                        // set GOOD flag
                        mSentPackets[((FBinaryWriteResourceDataCommand) tAnswer).getAbsPart()] = 2;
                        mObserver.setPacket(((FBinaryWriteResourceDataCommand) tAnswer).getAbsPart(), 2);
                        // A part is counted only when acknowledged, so a resent part adds its
                        // bytes once.
                        mPartSentSize += ((FBinaryWriteResourceDataCommand) tAnswer).getPartLen();

                        // notify GOOD
                        mObserver.onProgress(new FUploadMessage(EUploadMessage.WRITE_DATA), mProgress);
                    }
                }

            }

            // wait for missing response phase

            while (!tSentCmds.isEmpty()) {

                // process outstanding responses
                List<ICommand> tAnswers = mTransmitter.awaitResponses(tSentCmds);

                // check answers
                if (tAnswers == null || isInterrupted()) {
                    // Same handling as in the send phase, with answers gathered by awaitResponses;
                    // a requeued command is sent by the next outer round.
                    return new FTransmissionResponse(ETransmissionResult.ABORT);
                }

                // store response to send queue
                for (ICommand tAnswer : tAnswers) {

                    mProgress = calcProgress();

                    // check for success response
                    if (tAnswer.getResponse().isTimeout() || !tAnswer.getResponse().isSuccess()) {

                        // set BAD flag
                        mSentPackets[((FBinaryWriteResourceDataCommand) tAnswer).getAbsPart()] = 3;
                        mObserver.setPacket(((FBinaryWriteResourceDataCommand) tAnswer).getAbsPart(), 3);

                        // notify BAD
                        mObserver.onProgress(new FUploadMessage(EUploadMessage.WRITE_DATA), mProgress);

                        // check number of retries
                        if (tAnswer.getRetries() <= getConfig().getMaxRetries()) {

                            // remove from sent queue
                            tSentCmds.remove(tAnswer);

                            // add to open queue and set for retry
                            tOpenCmds.offer(tAnswer);
                        } else {

                            // return response
                            return tAnswer.getResponse().isTimeout()
                                    ? new FTransmissionResponse(ETransmissionResult.TIMEOUT)
                                    : new FTransmissionResponse(ETransmissionResult.ERROR,
                                    tAnswer.getResponse().getResponseData());
                        }
                    } else {
                        // remove from sent queue
                        tSentCmds.remove(tAnswer);

                        // set GOOD flag
                        mSentPackets[((FBinaryWriteResourceDataCommand) tAnswer).getAbsPart()] = 2;
                        mObserver.setPacket(((FBinaryWriteResourceDataCommand) tAnswer).getAbsPart(), 2);
                        mPartSentSize += ((FBinaryWriteResourceDataCommand) tAnswer).getPartLen();

                        // notify GOOD
                        mObserver.onProgress(new FUploadMessage(EUploadMessage.WRITE_DATA), mProgress);
                    }
                }

            }

        }

        // Reached only when every command, including requeued ones, was acknowledged.
        return new FTransmissionResponse(ETransmissionResult.SUCCESS);
    }

    /**
     * Maps sent bytes onto the range after setup's 0.02: 0.02 + 0.98 * (confirmed sector bytes +
     * acknowledged bytes of the current sector) / total length. Example: 100000 bytes with sector
     * 0 confirmed (65535) and nothing yet in sector 1 gives 0.02 + 0.98 * 0.65535 ≈ 0.662.
     */
    private double calcProgress() {

        final int tLen = mData.getResourceType() == EResourceType.AGPS
                ? mData.getPlainLength()
                : mData.getPackedLength();

        return 0.02 + 0.98 * (mGoodSentSize + mPartSentSize) / (tLen * 1d);
    }

}
