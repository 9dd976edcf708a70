/*
 * Holds one device's share of an upload job as a stored record: ids, state, retry count,
 * timestamps, progress, current message, a newest-first message log and per-packet states. Each
 * annotated field is stored in the column named by the constants below. The packet array is
 * exchanged as a digit string through getPacketsValue and setPacketsValue. A new task gets a
 * random UUID as upload id and starts in state NEW. The upload observer then changes it through
 * setters and addMessage and saves it.
 */
package de.jallefen.module.deviceserver.upload.job;

import de.jallefen.entity.persistence.FPersistableEntity;
import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.EKeyMode;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.mapping.persistence.annotations.APersistableKey;

import java.util.UUID;

@AMappable(FieldMode = EFieldMode.ANNOTATED)
@APersistable(Table = FUploadTask.UPLOADTASK_TABLE)
public class FUploadTask extends FPersistableEntity implements IUploadTask {

    /**
     * The field annotations below refer to these table and column names, so changing a constant
     * changes the stored name.
     */
    public final static String UPLOADTASK_TABLE = "uploadtasks";
    public final static String UPLOADTASK_FIELD_TASKID = "taskid";
    public final static String UPLOADTASK_FIELD_JOBID = "jobid";
    public final static String UPLOADTASK_FIELD_UPLOADID = "uploadid";
    public final static String UPLOADTASK_FIELD_IMEI = "imei";
    public final static String UPLOADTASK_FIELD_STATE = "state";
    public final static String UPLOADTASK_FIELD_RETRY = "retry";
    public final static String UPLOADTASK_FIELD_COMPLETE = "complete";
    public final static String UPLOADTASK_FIELD_CREATED = "created";
    public final static String UPLOADTASK_FIELD_STARTED = "started";
    public final static String UPLOADTASK_FIELD_FINISHED = "finished";
    public final static String UPLOADTASK_FIELD_LASTUPDATED = "lastupdated";

    public final static String UPLOADTASK_FIELD_PROGRESS = "progress";
    public final static String UPLOADTASK_FIELD_MESSAGE = "message";
    public final static String UPLOADTASK_FIELD_MESSAGEPARAMS = "messageparams";

    public final static String UPLOADTASK_FIELD_PACKETS = "packets";
    public final static String UPLOADTASK_FIELD_MESSAGELOG = "messagelog";

    /* once the message log grows beyond this size, the oldest entry is dropped */
    private final static int MAX_MESSAGE_LOG = 60000;

    /**
     * This is the only field marked as key, and nothing in this class assigns it except setTaskId.
     */
    @AMappableField
    @APersistableField(Column = UPLOADTASK_FIELD_TASKID)
    @APersistableKey(KeyMode = EKeyMode.AUTO)
    private long mTaskId;

    @AMappableField
    @APersistableField(Column = UPLOADTASK_FIELD_JOBID)
    private int mJobId;

    @AMappableField
    @APersistableField(Column = UPLOADTASK_FIELD_UPLOADID)
    private String uploadId;

    @AMappableField
    @APersistableField(Column = UPLOADTASK_FIELD_IMEI)
    private long mImei;

    /**
     * Defaults to NEW, which the observer's job aggregation skips, so a fresh task does not affect
     * the job state.
     */
    @AMappableField
    @APersistableField(Column = UPLOADTASK_FIELD_STATE)
    private EUploadState mState = EUploadState.NEW;

    /**
     * Counts start attempts: the observer increments it on each start and compares it with the
     * job's retry limit on failure.
     */
    @AMappableField
    @APersistableField(Column = UPLOADTASK_FIELD_RETRY)
    private int mRetry;

    /**
     * Set on success, or on failure once the retry limit is reached; isRestartable requires it.
     */
    @AMappableField
    @APersistableField(Column = UPLOADTASK_FIELD_COMPLETE)
    private boolean mComplete;

    @AMappableField
    @APersistableField(Column = UPLOADTASK_FIELD_CREATED)
    private long mCreated;

    @AMappableField
    @APersistableField(Column = UPLOADTASK_FIELD_STARTED)
    private long mStarted;

    @AMappableField
    @APersistableField(Column = UPLOADTASK_FIELD_FINISHED)
    private long mFinished;

    @AMappableField
    @APersistableField(Column = UPLOADTASK_FIELD_LASTUPDATED)
    private long mLastUpdated;

    /**
     * Kept as a fraction that getProgressInPercent scales by 100.
     */
    @AMappableField
    @APersistableField(Column = UPLOADTASK_FIELD_PROGRESS)
    private double mProgress;

    @AMappableField
    @APersistableField(Column = UPLOADTASK_FIELD_MESSAGE)
    private String mMessage;

    @AMappableField
    @APersistableField(Column = UPLOADTASK_FIELD_MESSAGEPARAMS)
    private String mMessageParams;

    /**
     * The mapping annotation routes this field through the string accessors named here, so it is
     * handled as a run of digits, one per packet.
     */
    @AMappableField(Type = String.class, Getter = "getPacketsValue", Setter = "setPacketsValue")
    @APersistableField(Column = UPLOADTASK_FIELD_PACKETS)
    private int[] mPackets;

    /**
     * Entries are stored newest first and separated by CRLF; addMessage keeps that order and the
     * size limit.
     */
    @AMappableField
    @APersistableField(Column = UPLOADTASK_FIELD_MESSAGELOG)
    private String mMessageLog;

    public FUploadTask() {
        uploadId = UUID.randomUUID().toString();
    }

    public FUploadTask(int pJobId) {
        this();

        mJobId = pJobId;
    }

    /**
     * Sets the current message, then prepends it to the log. When the log passes MAX_MESSAGE_LOG
     * characters, everything from the last CRLF onward is cut, which drops exactly one oldest
     * entry per call.
     */
    @Override
    public void addMessage(String pMessage) {
        setMessage(pMessage);

        if (mMessageLog == null) {
            mMessageLog = pMessage;
        } else {
            mMessageLog = pMessage + "\r\n" + mMessageLog;
            if (mMessageLog.length() > MAX_MESSAGE_LOG) {
                // A separator is always present here because the line above just inserted one, so
                // newStart is never -1.
                int newStart = mMessageLog.lastIndexOf("\r\n");
                mMessageLog = mMessageLog.substring(0, newStart);
            }
        }
    }

    /**
     * A failed task still below its retry limit is not complete, so it is not restartable until
     * its last allowed attempt has failed.
     */
    @Override
    public boolean isRestartable() {
        return isComplete() && (
            getState() == EUploadState.FAILED ||
                getState() == EUploadState.ABORTED
        );
    }

    /**
     * Rounds to the nearest whole percent, so a progress of 0.456 gives 45.6 and returns 46.
     */
    @Override
    public final int getProgressInPercent() {
        return (int) Math.round(mProgress * 100.0);
    }

    @Override
    public final long getTaskId() {
        return mTaskId;
    }

    @Override
    public final void setTaskId(long pTaskId) {
        mTaskId = pTaskId;
    }

    @Override
    public final int getJobId() {
        return mJobId;
    }

    @Override
    public final void setJobId(int pJobId) {
        mJobId = pJobId;
    }

    @Override
    public String getUploadId() {
        return uploadId;
    }

    @Override
    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    @Override
    public final long getImei() {
        return mImei;
    }

    @Override
    public final void setImei(long pImei) {
        mImei = pImei;
    }

    @Override
    public EUploadState getState() {
        return mState;
    }

    @Override
    public void setState(EUploadState pState) {
        mState = pState;
    }

    @Override
    public final int getRetry() {
        return mRetry;
    }

    @Override
    public final void setRetry(int pRetry) {
        mRetry = pRetry;
    }

    @Override
    public final boolean isComplete() {
        return mComplete;
    }

    @Override
    public final void setComplete(boolean pComplete) {
        mComplete = pComplete;
    }

    @Override
    public final long getCreated() {
        return mCreated;
    }

    @Override
    public final void setCreated(long pCreated) {
        mCreated = pCreated;
    }

    @Override
    public final long getStarted() {
        return mStarted;
    }

    @Override
    public final void setStarted(long pStarted) {
        mStarted = pStarted;
    }

    @Override
    public final long getFinished() {
        return mFinished;
    }

    @Override
    public final void setFinished(long pFinished) {
        mFinished = pFinished;
    }

    @Override
    public final long getLastUpdated() {
        return mLastUpdated;
    }

    @Override
    public final void setLastUpdated(long pLastUpdated) {
        mLastUpdated = pLastUpdated;
    }

    @Override
    public final double getProgress() {
        return mProgress;
    }

    @Override
    public final void setProgress(double pProgress) {
        mProgress = pProgress;
    }

    @Override
    public final String getMessage() {
        return mMessage;
    }

    @Override
    public final void setMessage(String pMessage) {
        mMessage = pMessage;
    }

    @Override
    public final String getMessageParams() {
        return mMessageParams;
    }

    @Override
    public final void setMessageParams(String pMessageParams) {
        mMessageParams = pMessageParams;
    }

    /**
     * Returns the stored array itself, and the observer's setPacket writes states into it in place
     * before saving.
     */
    @Override
    public final int[] getPackets() {
        return mPackets;
    }

    @Override
    public final void setPackets(int[] pPackets) {
        mPackets = pPackets;
    }

    // Bridge persistence and mapping from array to string and vice versa
    @Override
    public final String getPacketsValue() {
        // A null or empty array maps to null, so an empty array comes back as null. Otherwise each
        // element's decimal text is appended with no separator, so [0, 1, 2] becomes "012".
        if (mPackets == null || mPackets.length == 0) {
            return null;
        }

        StringBuilder tValue = new StringBuilder();
        for (int i = 0; i < mPackets.length; i++) {
            tValue.append(mPackets[i]);
        }

        return tValue.toString();
    }

    /**
     * Reads one character per packet with Integer.parseInt, so "012" gives [0, 1, 2]. The round
     * trip with getPacketsValue holds only while every state is one digit from 0 to 9, and a
     * non-digit character throws NumberFormatException.
     */
    @Override
    public final void setPacketsValue(String pValue) {
        if (pValue == null || pValue.isEmpty()) {
            mPackets = null;
            return;
        }

        mPackets = new int[pValue.length()];
        for (int i = 0; i < pValue.length(); i++) {
            mPackets[i] = Integer.parseInt(pValue.substring(i, i + 1));
        }
    }

    @Override
    public final String getMessageLog() {
        return mMessageLog;
    }

    @Override
    public final void setMessageLog(String pMessageLog) {
        mMessageLog = pMessageLog;
    }

    /**
     * Returns the stored log unchanged, already newest first and CRLF separated.
     */
    @Override
    public String getFormattedMessageLog() {
        return getMessageLog();
    }

}
