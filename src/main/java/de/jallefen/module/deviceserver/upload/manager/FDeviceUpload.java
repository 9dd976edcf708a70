/*
 * Pairs an upload job with one of its tasks, and counts the pair as running while an FUpload is
 * attached. The constructor is private, so instances come only from the two factories.
 * createDeviceUpload checks for null and for matching job ids. createDeviceUploads makes one
 * instance per task of the job. Equality and hashing use the task id alone, so two instances for
 * the same task are equal even if their job objects or attached uploads differ. Scheduling values
 * are read from the task and the job on each call.
 */
package de.jallefen.module.deviceserver.upload.manager;

import de.jallefen.module.deviceserver.upload.FUpload;
import de.jallefen.module.deviceserver.upload.FUploadConfig;
import de.jallefen.module.deviceserver.upload.FUploadException;
import de.jallefen.module.deviceserver.upload.job.IUploadJob;
import de.jallefen.module.deviceserver.upload.job.IUploadTask;

import java.util.ArrayList;
import java.util.List;

public class FDeviceUpload implements IDeviceUpload {

  // Attributes:
  private IUploadJob mUploadJob;
  private IUploadTask mUploadTask;
  /**
   * Stays null until setUpload is called, and isRunning reads it.
   */
  private FUpload mUpload;

  // ************************************************************************
  // C L A S S   M E T H O D S
  // ************************************************************************

  public static final FDeviceUpload createDeviceUpload(final IUploadJob pUploadJob,
      final IUploadTask pUploadTask) throws FUploadException {
    if (pUploadJob == null || pUploadTask == null) {
      throw new FUploadException("Job and task must be not null.");
    }
    // Rejects a task that belongs to a different job, so the job's delay and config always apply
    // to its own tasks.
    if (pUploadJob.getJobId() != pUploadTask.getJobId()) {
      throw new FUploadException("Job and task must have the same jobid.");
    }
    return new FDeviceUpload(pUploadJob, pUploadTask);
  }

  public static final List<FDeviceUpload> createDeviceUploads(final IUploadJob pUploadJob)
      throws FUploadException {
    if (pUploadJob == null) {
      throw new FUploadException("Job must be not null.");
    }
    final List<FDeviceUpload> tDeviceUploads = new ArrayList<>();
    // Follows the order of the job's task list; an empty list yields an empty result.
    for (final IUploadTask tUploadTask : pUploadJob.getTasks()) {
      tDeviceUploads.add(new FDeviceUpload(pUploadJob, tUploadTask));
    }
    return tDeviceUploads;
  }

  // ************************************************************************
  // C O N S T R U C T O R S
  // ************************************************************************

  private FDeviceUpload(final IUploadJob pUploadJob, final IUploadTask pUploadTask) {
    mUploadJob = pUploadJob;
    mUploadTask = pUploadTask;
  }

  // ************************************************************************
  // P U B L I C   M E T H O D S
  // ************************************************************************

  public final boolean isRunning() {
    // Setting the upload back to null makes the pair count as not running again.
    return (mUpload != null);
  }

  public final boolean isComplete() {
    return mUploadTask.isComplete();
  }

  public long getNextUploadTime() {
    // For example, a task finished at 10000 with a job delay of 5000 is next due at 15000.
    return mUploadTask.getFinished() + mUploadJob.getUploadDelay();
  }

  public long getCreated() {
    return mUploadTask.getCreated();
  }

  public final int getJobId() {
    return mUploadJob.getJobId();
  }

  public final long getTaskId() {
    return mUploadTask.getTaskId();
  }

  public final long getImei() {
    return mUploadTask.getImei();
  }

  public final String getResourceKey() {
    return mUploadJob.getResourceKey();
  }

  public final FUploadConfig getUploadConfig() {
    return mUploadJob.getUploadConfig();
  }

  public final IUploadJob getJob() {
    return mUploadJob;
  }

  public final IUploadTask getTask() {
    return mUploadTask;
  }

  public final FUpload getUpload() {
    return mUpload;
  }

  public final void setUpload(FUpload pUpload) {
    mUpload = pUpload;
  }

  // ************************************************************************
  // O V E R R I D E N   M E T H O D S
  // ************************************************************************

  @Override
  public int hashCode() {
    // Uses the low 32 bits of the task id, which fits equals. For example, task ids 1 and
    // 4294967297 share hash 1 but are not equal.
    return new Long(getTaskId()).intValue();
  }

  @Override
  public boolean equals(final Object pObject) {
    if (pObject == null) {
      return false;
    }
    if (pObject == this) {
      return true;
    }
    // Needs an exact class match, so an instance of a subclass never equals a base instance.
    if (!pObject.getClass().equals(this.getClass())) {
      return false;
    }
    FDeviceUpload tDeviceUpload = (FDeviceUpload) pObject;
    return (tDeviceUpload.getTaskId() == this.getTaskId());
  }
}
