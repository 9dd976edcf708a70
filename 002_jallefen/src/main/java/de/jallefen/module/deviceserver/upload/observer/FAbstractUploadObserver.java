/*
 * Records the progress of one device upload into its persisted task and job. Each callback updates
 * the task's timestamps, state, retry count, packets, progress or localized messages and saves the
 * task through the task DAO. The job's state is then rebuilt from the states of all its tasks and
 * saved without the tasks. The job and task come from the FDeviceUpload given to setDeviceUpload,
 * so that setter and the DAO, localizer, support and manager setters must run before any callback.
 * Subclasses react through updated(). onUploadCompleted stamps the job's finish time and hands the
 * device upload back to the upload manager.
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
import de.jallefen.module.deviceserver.upload.job.EUploadJobState;
import de.jallefen.module.deviceserver.upload.job.EUploadState;
import de.jallefen.module.deviceserver.upload.job.IUploadJob;
import de.jallefen.module.deviceserver.upload.job.IUploadTask;
import de.jallefen.module.deviceserver.upload.manager.FDeviceUpload;
import de.jallefen.module.deviceserver.upload.observer.message.EUploadMessage;
import de.jallefen.module.deviceserver.upload.observer.message.EUserResponse;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;

public abstract class FAbstractUploadObserver implements IUploadObserver {

  /**
   * Bound to the runtime subclass, so log lines name the concrete observer.
   */
  private FLogger mLogger = FLoggerFactory.getLogger(this.getClass());

  private FUploadManager mUploadManager;
  private FUploadSupport mUploadSupport;
  private IUploadJobDao mUploadJobDao;
  private IUploadTaskDao mUploadTaskDao;

  private FDeviceUpload mDeviceUpload;
  private FLocalizer mLocalizer;

  /**
   * Localization key of the last message added to the task. updateTask skips a message with the
   * same key, so a run of identical keys adds one entry. It is never reset, so this also holds
   * across retries.
   */
  private String mLastMessage;

  // ************************************************************************
  // P U B L I C   M E T H O D S
  // ************************************************************************

  @Override
	public void onUploadStarted() {
    IUploadTask tTask = getTask();
    // first store upload start time
    tTask.setStarted(System.currentTimeMillis());
    // The last-updated time is copied from the start time, so both carry the same instant.
    tTask.setLastUpdated(tTask.getStarted());
    // increment the retry count here
    tTask.setRetry(tTask.getRetry() + 1);
    // The retry count is incremented first, so the first attempt has retry 1 and adds no message.
    // The second attempt has 2 and adds the RETRY text with 2 as its parameter.
    if (tTask.getRetry() > 1) {
      tTask.addMessage(this.mLocalizer.getL10nValue(EUploadMessage.RETRY.getLocalizationKey(),
          new Object[] { tTask.getRetry() }));
    }

    // then update task-state
    tTask.setState(EUploadState.RUNNING);
    this.mUploadTaskDao.save(this.getTask());

    // then update job-state and start time
    IUploadJob tJob = getJob();
    // Only the first task start sets the job's start time; later tasks and retries keep it.
    if (tJob.getStarted() == 0) {
      tJob.setStarted(System.currentTimeMillis());
    }
    // The job state is derived only after the task has been saved as RUNNING, so that task counts
    // toward it.
    updateJob();
    updated();
  }

  public void onUploadAborted() {
    // just mark the Task aborted, Job is finished when onUploadCompleted() is called
    try {
      // A failure here is only logged, so callers of onUploadAborted never see it.
      mUploadSupport.markUploadTaskAborted(getJob(), getTask());
    } catch (FUploadException tException) {
      mLogger.error("failed to mark task aborted", tException);
    }
  }

  public void onUploadFailed() {
    // first update task-state
    IUploadTask tTask = getTask();
    tTask.setFinished(System.currentTimeMillis());
    tTask.setLastUpdated(tTask.getFinished());
    tTask.setState(EUploadState.FAILED);
    // With 3 upload retries, a failure on retry 1 or 2 leaves the task incomplete, and a failure
    // on retry 3 or higher completes it.
    if (tTask.getRetry() >= this.getJob().getUploadRetries()) {
      // maximum retries exceed, the task is done
      tTask.setComplete(true);
    }
    this.mUploadTaskDao.save(this.getTask());

    // then update job-state
    updateJob();
  }

  public void onUploadSucceed() {
    // first update task-state
    IUploadTask tTask = getTask();
    tTask.setFinished(System.currentTimeMillis());
    tTask.setLastUpdated(tTask.getFinished());
    tTask.setState(EUploadState.SUCCEED);

    // task is done
    tTask.setComplete(true);
    this.mUploadTaskDao.save(this.getTask());

    // then update job-state
    updateJob();
  }

  public void onUploadCompleted() {
    // The finish time is set before updateJob so that the saved job row includes it.
    getJob().setFinished(System.currentTimeMillis());
    updateJob();
    this.mUploadManager.finishUpload(this.mDeviceUpload);
  }

  public void setPackets(int[] pPackets) {
    // Replaces the task's packet array; setPacket later writes single entries into the array it
    // gets from the task.
    getTask().setPackets(pPackets);
    this.mUploadTaskDao.save(getTask());
    updated();
  }

  public void setPacket(int pPacketNo, int pState) {
    int[] tPackets = getTask().getPackets();
    // For a missing array or an index outside it, nothing is written, but the task is still saved
    // and updated() is still called.
    if (tPackets != null && pPacketNo >= 0 && tPackets.length > pPacketNo) {
      tPackets[pPacketNo] = pState;
      // Show State
      this.showState(tPackets);
    }
    this.mUploadTaskDao.save(getTask());
    updated();
  }

  private void showState(int[] pPackets) {
    if (mLogger.isTraceEnabled()) {
      StringBuilder tStateString = new StringBuilder();
      for (int i = 0; i < pPackets.length; i++) {
        // Logs 120 packet states per trace line. At i = 0 the builder is still empty, so the first
        // line is blank. For 250 packets the lines hold 0, 120, 120 and then 10 states.
        if (i % 120 == 0) {
          mLogger.trace("[{}]: upload state: {}", getTask().getImei(), tStateString.toString());
          tStateString = new StringBuilder();
        }
        tStateString.append(pPackets[i]);
      }
      mLogger.trace("[{}]: upload state: {}", getTask().getImei(), tStateString.toString());
    }
  }

  public void onProgress(FUploadMessage pMessage, double pProgress) {
    updateTask(pMessage, pProgress);
  }

  public 	void onMessage(FUploadMessage pMessage) {
    // A progress of -1 fails the check in updateTask, so a plain message never changes progress.
    updateTask(pMessage, -1);
  }
  
  private final void updateTask(FUploadMessage pMessage, double pProgress) {
    boolean tModified = false; // if nothing changed, don't update task

    long tTimestamp = System.currentTimeMillis();
    // With a null message nothing is recorded, not even a valid progress.
    if (pMessage != null) {
      if (pMessage.getUploadMessage() != null) {
        String tKey = pMessage.getUploadMessage().getLocalizationKey();
        if (tKey != null) {
          // Messages are compared by key, not by text, so the same key with new parameters is
          // dropped while it is the last key.
          if (!tKey.equals(mLastMessage)) {
            StringBuilder tMsgBuilder = new StringBuilder();
            // The prefix is the time since the task started; for example, 3725000 ms gives
            // "1:02:05".
            tMsgBuilder.append(formatDuration(tTimestamp - getTask().getStarted())).append(" - ")
                .append(this.mLocalizer.getL10nValue(tKey, pMessage.getParameters()));
            getTask().addMessage(tMsgBuilder.toString());
            tModified = true;
            this.mLastMessage = tKey;
          }
        }
      }
      // The exact double comparison saves on any change in progress, however small.
      if (pProgress >= 0 && pProgress != getTask().getProgress()) {
        getTask().setProgress(pProgress);
        tModified = true;
      }
      // Only a real change saves the task, stamps last-updated and calls updated().
      if (tModified) {
        getTask().setLastUpdated(tTimestamp);
        this.mUploadTaskDao.save(getTask());
        updated();
        this.mLogger.trace("### Message: [{}] - {}%: {} ", new Object[] {pMessage.getCurrentTrial(),
            getTask().getProgress(), getTask().getMessage()});
      }
    }
  }

  // This is the implementation of Job which state depends on tasks
  private final void updateJob() {
    // A job whose task list is empty is saved as NEW.
    EUploadJobState tState = EUploadJobState.NEW;
    for (IUploadTask tTask : getJob().getTasks()) {
      // The result can depend on task order. While the current value's isRunning() is false, a
      // later RETRYING task can turn FAILED or SUCCEED into IDLE, and a later FAILED or ABORTED
      // task can turn SUCCEED or IDLE into FAILED. SUCCEED never replaces FAILED.
      switch (tTask.getState()) {
      case FAILED:
        if (!tState.isRunning()) {
          tState = EUploadJobState.FAILED;
        }
        continue;
      case ABORTED:
        if (!tState.isRunning()) {
          tState = EUploadJobState.FAILED;
        }
        continue;
      case SUCCEED:
        if (!tState.isRunning() && tState != EUploadJobState.FAILED) {
          tState = EUploadJobState.SUCCEED;
        }
        continue;
      case RETRYING:
        if (!tState.isRunning()) {
          tState = EUploadJobState.IDLE;
        }
        continue;
      case NEW:
        continue;
      // Any task state outside the five listed sets RUNNING without the isRunning() guard.
      default:
        tState = EUploadJobState.RUNNING;
      }
    }
    IUploadJob tJob = getJob();
    tJob.setState(tState);
    // Only the job row is written here; each callback saves its own task separately.
    this.mUploadJobDao.updateWithoutTasks(tJob);
  }

  public EUserResponse onRequest(FUploadMessage pMessage, EUserResponse[] pResponses) {
    // Only REQUEST_ONFINISH is answered YES automatically; every other request gets UNDEFINED
    // whatever responses are offered.
    if (pMessage.getUploadMessage() == EUploadMessage.REQUEST_ONFINISH) {
      return EUserResponse.YES;
    }
    return EUserResponse.UNDEFINED;
  }


  public void changeState(EUploadState pState) {
    // do nothing ...
  }

  public void onStateChange(EUploadState pState) {
  }


  // ************************************************************************
  // P R O T E C T E D   M E T H O D S
  // ************************************************************************

  protected abstract void updated();


  // ************************************************************************
  // P R I V A T E   M E T H O D S
  // ************************************************************************

  private final String formatDuration(long pTimeStamp) {
    // Hours are not wrapped, and minutes and seconds take two digits; for example, 90061000 ms
    // gives "25:01:01".
    return String.format("%d:%02d:%02d", pTimeStamp / 3600000, (pTimeStamp % 3600000) / 60000,
        (pTimeStamp % 60000) / 1000);
  }

  // ************************************************************************
  // S E T T E R
  // ************************************************************************

  public final FDeviceUpload getDeviceUpload() {
    return this.mDeviceUpload;
  }

  public final void setDeviceUpload(FDeviceUpload pDeviceUpload) {
    this.mDeviceUpload = pDeviceUpload;
  }

  protected final IUploadJob getJob() {
    // Needs setDeviceUpload to have been called; getTask relies on this too.
    return getDeviceUpload().getJob();
  }

  protected final IUploadTask getTask() {
    return getDeviceUpload().getTask();
  }

  protected FLocalizer getLocalizer() {
    return null;
  }

  public final void setUploadManager(FUploadManager pUploadManager) {
    this.mUploadManager = pUploadManager;
  }

  public void setUploadSupport(FUploadSupport pUploadSupport) {
    this.mUploadSupport = pUploadSupport;
  }

  public final void setUploadJobDao(IUploadJobDao pUploadJobDao) {
    this.mUploadJobDao = pUploadJobDao;
  }

  public final void setUploadTaskDao(IUploadTaskDao pUploadTaskDao) {
    this.mUploadTaskDao = pUploadTaskDao;
  }

  public final void setLocalizer(FLocalizer pLocalizer) {
    this.mLocalizer = pLocalizer;
  }
  
}
