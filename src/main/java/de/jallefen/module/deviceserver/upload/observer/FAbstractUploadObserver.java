/*
 * Turns callbacks from a running device upload into changes on its task and job records. Each
 * callback fetches the task and job through the DeviceUpload given to setDeviceUpload and updates
 * timestamps, state, retries, progress, packets or log messages. It then saves the task through
 * the task DAO, and where the job is affected it recomputes the job state from all tasks and saves
 * the job without its tasks. The DeviceUpload and every collaborator come in through setters and
 * must be set before any callback runs.
 */
package de.jallefen.module.deviceserver.upload.observer;

import de.jallefen.app.i18n.FLocalizer;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.dao.IUploadJobDao;
import de.jallefen.module.deviceserver.dao.IUploadTaskDao;
import de.jallefen.module.deviceserver.upload.FUploadException;
import de.jallefen.module.deviceserver.upload.FUploadManager;
import de.jallefen.module.deviceserver.upload.FUploadSupport;
import de.jallefen.module.deviceserver.upload.deviceupload.DeviceUpload;
import de.jallefen.module.deviceserver.upload.job.EUploadJobState;
import de.jallefen.module.deviceserver.upload.job.EUploadState;
import de.jallefen.module.deviceserver.upload.job.IUploadJob;
import de.jallefen.module.deviceserver.upload.job.IUploadTask;
import de.jallefen.module.deviceserver.upload.observer.message.EUploadMessage;
import de.jallefen.module.deviceserver.upload.observer.message.EUserResponse;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;

public abstract class FAbstractUploadObserver implements IUploadObserver {

    private FLogger mLogger = FLoggerFactory.getLogger(getClass());
    private FUploadManager mUploadManager;
    private FUploadSupport mUploadSupport;
    private IUploadJobDao mUploadJobDao;
    private IUploadTaskDao mUploadTaskDao;
    private DeviceUpload mDeviceUpload;
    private FLocalizer mLocalizer;

    /**
     * Holds the localization key of the last message this observer logged; updateTask skips a
     * message with the same key, so a repeated message is logged once.
     */
    private String mLastMessage;

    /**
     * Called after a save on start, on packet changes and on message or progress changes; failure,
     * success, abort and completion do not call it.
     */
    protected abstract void updated();


    /**
     * Retry goes from 0 to 1 on the first start, and from the second start onward a localized
     * RETRY message with the count is logged. The task is saved as RUNNING before updateJob, so
     * the recomputed job state sees it running. The job start time is set only while it is still
     * 0, so it keeps the first attempt's time.
     */
    @Override
    public void onUploadStarted() {
        IUploadTask tTask = getTask();

        tTask.setStarted(System.currentTimeMillis());
        tTask.setLastUpdated(tTask.getStarted());
        tTask.setRetry(tTask.getRetry() + 1);
        if (tTask.getRetry() > 1) {
            tTask.addMessage(mLocalizer.getL10nValue(EUploadMessage.RETRY.getLocalizationKey(), tTask.getRetry()));
        }
        tTask.setState(EUploadState.RUNNING);

        mUploadTaskDao.save(getTask());

        IUploadJob tJob = getJob();
        if (tJob.getStarted() == 0) {
            tJob.setStarted(System.currentTimeMillis());
        }
        updateJob();

        updated();
    }

    /**
     * A FUploadException is logged and not rethrown, so the caller carries on.
     */
    @Override
    public void onUploadAborted() {
        try {
            mUploadSupport.markUploadTaskAborted(getJob(), getTask());
        } catch (FUploadException tException) {
            mLogger.error("failed to mark task aborted", tException);
        }
    }

    /**
     * With a job retry limit of 3, failures after the first and second starts leave the task
     * incomplete; the failure after the third start completes it and so makes it restartable.
     */
    @Override
    public void onUploadFailed() {
        IUploadTask tTask = getTask();

        tTask.setFinished(System.currentTimeMillis());
        tTask.setLastUpdated(tTask.getFinished());
        tTask.setState(EUploadState.FAILED);
        if (tTask.getRetry() >= getJob().getUploadRetries()) {
            tTask.setComplete(true);
        }

        mUploadTaskDao.save(getTask());

        updateJob();
    }

    @Override
    public void onUploadSucceed() {
        IUploadTask tTask = getTask();

        tTask.setFinished(System.currentTimeMillis());
        tTask.setLastUpdated(tTask.getFinished());
        tTask.setState(EUploadState.SUCCEED);
        tTask.setComplete(true);

        mUploadTaskDao.save(getTask());

        updateJob();
    }

    /**
     * updateJob stores the finish time before the upload manager is told the upload is done.
     */
    @Override
    public void onUploadCompleted() {
        getJob().setFinished(System.currentTimeMillis());
        updateJob();
        mUploadManager.finishUpload(mDeviceUpload);
    }

    @Override
    public void setPackets(int[] pPackets) {
        getTask().setPackets(pPackets);

        mUploadTaskDao.save(getTask());

        updated();
    }

    /**
     * If the array is missing or the index is at or past its end, the packets stay unchanged, but
     * the task is still saved and updated() is still called.
     */
    @Override
    public void setPacket(int pPacketNo, int pState) {
        int[] tPackets = getTask().getPackets();
        if (tPackets != null && tPackets.length > pPacketNo) {
            tPackets[pPacketNo] = pState;
            showState(tPackets);
        }

        mUploadTaskDao.save(getTask());

        updated();
    }

    /**
     * Writes the states as trace lines of up to 120 digits. The first line is empty because the
     * flush also runs at i = 0, so 250 packets give an empty line, two lines of 120 and one of 10.
     */
    private void showState(int[] pPackets) {
        if (mLogger.isTraceEnabled()) {
            StringBuilder tStateString = new StringBuilder();
            for (int i = 0; i < pPackets.length; i++) {
                if (i % 120 == 0) {
                    mLogger.trace("[{}]: upload state: {}", getTask().getImei(), tStateString.toString());
                    tStateString = new StringBuilder();
                }
                tStateString.append(pPackets[i]);
            }
            mLogger.trace("[{}]: upload state: {}", getTask().getImei(), tStateString.toString());
        }
    }

    @Override
    public void onProgress(FUploadMessage pMessage, double pProgress) {
        updateTask(pMessage, pProgress);
    }

    /**
     * Passes -1 as progress, which updateTask treats as no progress value.
     */
    @Override
    public void onMessage(FUploadMessage pMessage) {
        updateTask(pMessage, -1);
    }

    /**
     * A null message changes nothing, progress included. A new key adds a log entry that starts
     * with the time since the task started, such as "0:01:05 - ", followed by the localized text.
     * Progress is stored only when it is non-negative and differs from the stored value. The save
     * and updated() happen only if something changed.
     */
    private final void updateTask(FUploadMessage pMessage, double pProgress) {
        boolean tModified = false;
        long tTimestamp = System.currentTimeMillis();

        if (pMessage != null) {
            if (pMessage.getUploadMessage() != null) {
                String tKey = pMessage.getUploadMessage().getLocalizationKey();
                if (tKey != null && !tKey.equals(mLastMessage)) {
                    StringBuilder tMsgBuilder = new StringBuilder();
                    tMsgBuilder.append(formatDuration(tTimestamp - getTask().getStarted()));
                    tMsgBuilder.append(" - ");
                    tMsgBuilder.append(mLocalizer.getL10nValue(tKey, pMessage.getParameters()));

                    getTask().addMessage(tMsgBuilder.toString());
                    tModified = true;
                    mLastMessage = tKey;
                }
            }

            if (pProgress >= 0 && pProgress != getTask().getProgress()) {
                getTask().setProgress(pProgress);
                tModified = true;
            }

            if (tModified) {
                getTask().setLastUpdated(tTimestamp);
                mUploadTaskDao.save(getTask());

                updated();

                mLogger.trace("### Message: [{}] - {}%: {} ", pMessage.getCurrentTrial(), getTask().getProgress(), getTask().getMessage());
            }
        }
    }

    /**
     * Folds the task states into one job state in list order. NEW tasks are skipped, and any
     * unlisted state such as RUNNING forces RUNNING. Once the folded state reports isRunning,
     * later SUCCEED, FAILED, ABORTED and RETRYING tasks leave it alone. SUCCEED never replaces
     * FAILED, so tasks SUCCEED, FAILED, SUCCEED give FAILED, and only NEW tasks give NEW.
     */
    private final void updateJob() {
        EUploadJobState tState = EUploadJobState.NEW;
        for (IUploadTask tTask : getJob().getTasks()) {
            switch (tTask.getState()) {
                case NEW:
                    break;
                case SUCCEED:
                    if (!tState.isRunning() && tState != EUploadJobState.FAILED) {
                        tState = EUploadJobState.SUCCEED;
                    }
                    break;
                case FAILED:
                    if (!tState.isRunning()) {
                        tState = EUploadJobState.FAILED;
                    }
                    break;
                case ABORTED:
                    if (!tState.isRunning()) {
                        tState = EUploadJobState.FAILED;
                    }
                    break;
                case RETRYING:
                    if (!tState.isRunning()) {
                        tState = EUploadJobState.IDLE;
                    }
                    break;
                default:
                    tState = EUploadJobState.RUNNING;
                    break;
            }
        }

        IUploadJob tJob = getJob();
        tJob.setState(tState);

        // Only the job row is written, so callers save the task themselves first.
        mUploadJobDao.updateWithoutTasks(tJob);
    }

    /**
     * Answers the finish request with YES automatically; all other requests get UNDEFINED.
     */
    @Override
    public EUserResponse onRequest(FUploadMessage pMessage, EUserResponse[] pResponses) {
        if (pMessage.getUploadMessage() == EUploadMessage.REQUEST_ONFINISH) {
            return EUserResponse.YES;
        }

        return EUserResponse.UNDEFINED;
    }

    public void changeState(EUploadState pState) {
        // no-op by default
    }

    @Override
    public void onStateChange(EUploadState pState) {
        // no-op by default
    }

    /**
     * Splits milliseconds into unpadded hours, minutes and seconds and drops the leftover
     * milliseconds, so 3725000 gives 1:02:05.
     */
    private final String formatDuration(long pTimeStamp) {
        return String.format("%d:%02d:%02d",
            pTimeStamp / 3600000,
            (pTimeStamp % 3600000) / 60000,
            (pTimeStamp % 60000 / 1000));
    }

    protected FLocalizer getLocalizer() {
        return null;
    }

    public final DeviceUpload getDeviceUpload() {
        return mDeviceUpload;
    }

    public final void setDeviceUpload(DeviceUpload pDeviceUpload) {
        mDeviceUpload = pDeviceUpload;
    }

    /**
     * getJob and getTask read from the DeviceUpload on each call, so setting a new DeviceUpload
     * moves every later callback to its job and task.
     */
    protected final IUploadJob getJob() {
        return getDeviceUpload().getUploadJob();
    }

    protected final IUploadTask getTask() {
        return getDeviceUpload().getUploadTask();
    }

    public final void setUploadManager(FUploadManager pUploadManager) {
        mUploadManager = pUploadManager;
    }

    public void setUploadSupport(FUploadSupport pUploadSupport) {
        mUploadSupport = pUploadSupport;
    }

    public final void setUploadJobDao(IUploadJobDao pUploadJobDao) {
        mUploadJobDao = pUploadJobDao;
    }

    public final void setUploadTaskDao(IUploadTaskDao pUploadTaskDao) {
        mUploadTaskDao = pUploadTaskDao;
    }

    public final void setLocalizer(FLocalizer pLocalizer) {
        mLocalizer = pLocalizer;
    }

}
