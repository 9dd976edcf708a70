package de.jallefen.module.deviceserver.upload;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.dao.IUploadJobDao;
import de.jallefen.module.deviceserver.dao.IUploadTaskDao;
import de.jallefen.module.deviceserver.upload.job.EUploadJobState;
import de.jallefen.module.deviceserver.upload.job.EUploadState;
import de.jallefen.module.deviceserver.upload.job.IUploadJob;
import de.jallefen.module.deviceserver.upload.job.IUploadTask;

/**
 * Bookkeeping of upload jobs and tasks shared by the upload manager and the upload observers.
 */
public class FUploadSupport {

    private FLogger mLogger = FLoggerFactory.getLogger(getClass());

    private IUploadJobDao mUploadJobDao;

    private IUploadTaskDao mUploadTaskDao;

    /**
     * Marks a task as aborted (and complete), stores it and updates its job.
     *
     * @param pJob the job of the task
     * @param pTask the task
     * @throws FUploadException if job or task is missing
     */
    public void markUploadTaskAborted(final IUploadJob pJob, final IUploadTask pTask) throws FUploadException {

        if (pJob == null || pTask == null) {
            throw new FUploadException("upload job and task must be not null");
        }
        final long tNow = System.currentTimeMillis();
        pTask.setState(EUploadState.ABORTED);
        pTask.setComplete(true);
        pTask.setFinished(tNow);
        pTask.setLastUpdated(tNow);
        if (mUploadTaskDao != null) {
            mUploadTaskDao.save(pTask);
        }
        updateJob(pJob);
    }

    /**
     * Sets a task back to new, so that it is uploaded again.
     *
     * @param pJob the job of the task
     * @param pTask the task
     */
    public void resetUploadTask(final IUploadJob pJob, final IUploadTask pTask) {

        pTask.setState(EUploadState.NEW);
        pTask.setComplete(false);
        pTask.setRetry(0);
        pTask.setProgress(0.0);
        pTask.setStarted(0);
        pTask.setFinished(0);
        pTask.setLastUpdated(System.currentTimeMillis());
        if (mUploadTaskDao != null) {
            mUploadTaskDao.save(pTask);
        }
        updateJob(pJob);
    }

    /**
     * Derives the job state from the states of its tasks and stores the job.
     *
     * @param pJob the job
     */
    public void updateJob(final IUploadJob pJob) {

        boolean tAllComplete = true;
        boolean tRunning = false;
        boolean tFailed = false;
        boolean tAborted = false;
        for (final IUploadTask tTask : pJob.getTasks()) {
            tAllComplete &= tTask.isComplete();
            tRunning |= tTask.getState() == EUploadState.RUNNING || tTask.getState() == EUploadState.RETRYING;
            tFailed |= tTask.isComplete() && tTask.getState() == EUploadState.FAILED;
            tAborted |= tTask.isComplete() && tTask.getState() == EUploadState.ABORTED;
        }
        final EUploadJobState tState;
        if (tAllComplete) {
            tState = tFailed ? EUploadJobState.FAILED : tAborted ? EUploadJobState.ABORTED : EUploadJobState.SUCCEED;
            if (pJob.getFinished() == 0) {
                pJob.setFinished(System.currentTimeMillis());
            }
        } else {
            tState = tRunning ? EUploadJobState.RUNNING : pJob.getStarted() == 0 ? EUploadJobState.NEW : EUploadJobState.IDLE;
            pJob.setFinished(0);
        }
        mLogger.debug("upload job [{}] state {}", pJob.getJobId(), tState);
        pJob.setState(tState);
        if (mUploadJobDao != null) {
            mUploadJobDao.save(pJob);
        }
    }

    /**
     * @param pUploadJobDao the job DAO (optional: without it jobs are not stored)
     */
    public void setUploadJobDao(final IUploadJobDao pUploadJobDao) {
        mUploadJobDao = pUploadJobDao;
    }

    /**
     * @param pUploadTaskDao the task DAO (optional: without it tasks are not stored)
     */
    public void setUploadTaskDao(final IUploadTaskDao pUploadTaskDao) {
        mUploadTaskDao = pUploadTaskDao;
    }
}
