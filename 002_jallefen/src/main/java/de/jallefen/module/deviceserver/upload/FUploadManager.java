package de.jallefen.module.deviceserver.upload;

import de.jallefen.app.hook.IShutdown;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.command.transmitter.ETransmissionMode;
import de.jallefen.module.deviceserver.dao.IUploadJobDao;
import de.jallefen.module.deviceserver.dao.IUploadTaskDao;
import de.jallefen.module.deviceserver.resources.manager.FResourceManager;
import de.jallefen.module.deviceserver.resources.manager.IResourceListener;
import de.jallefen.module.deviceserver.resources.resource.FAbstractResource;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;
import de.jallefen.module.deviceserver.session.ISessionListener;
import de.jallefen.module.deviceserver.upload.job.IUploadJob;
import de.jallefen.module.deviceserver.upload.job.IUploadTask;
import de.jallefen.module.deviceserver.upload.manager.FDeviceUpload;
import de.jallefen.module.deviceserver.upload.manager.FDeviceUploadComparator;
import de.jallefen.module.deviceserver.upload.manager.IDeviceUpload;
import de.jallefen.module.deviceserver.upload.observer.FAbstractUploadObserver;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Upload manager controls all jobs and uploads and starts new uploads.<br>
 */
@ManagedResource(objectName="Jallefen-DeviceServer:name=UploadManager", description = "upload manager")
public class FUploadManager implements IShutdown, ISessionListener, IResourceListener {
   private FLogger mLogger = FLoggerFactory.getLogger(getClass());

   // singleton
   private volatile static FUploadManager sInstance = null;

   // managers
   private FServerSessionManager mSessionManager;
   private FResourceManager mResourceManager;

   // job factory
   private ObjectFactory<IUploadJob> mUploadJobFactory;

   // upload observer factory, prepared for multi observer but a single one is needed for the current protocol
   private ObjectFactory<FAbstractUploadObserver> mUploadObserverFactory = null;

   // support
   private FUploadSupport mUploadSupport;

   // DAO
   private IUploadJobDao mUploadJobDao;
   private IUploadTaskDao mUploadTaskDao;

   // settings
   private int mMaxUploads = 100; // maximum concurrent uploads
   private boolean mAutoRetry = false; // automatic retry failed uploads
   private boolean mAutoResume = false; // automatic resume after shutdown
   private long mRetryInterval = 60000; // retry after 1 minute

    // upload lists
    private Set<FDeviceUpload> mDeviceUploads;
    /**
     * Keyed by IMEI, so a device has at most one running upload. Entries are added in startUpload
     * and removed only in finishUpload. cancelUpload and removeJob read this map without holding
     * the manager's monitor.
     */
    private Map<Long, FDeviceUpload> mRunningUploads;

    /**
     * Returns the single manager instance. The constructor is private, so this is the only way to
     * obtain it.
     */
    public static final FUploadManager getInstance() {
        if (sInstance == null) {
            synchronized (FUploadManager.class) {
                if (sInstance == null) {
                    // The constructor assigns sInstance itself, so this new object is also what
                    // every later call returns from sInstance.
                    return new FUploadManager();
                }
            }
        }

        return sInstance;
    }

   private FUploadManager() {
      mLogger.debug("Initializing upload manager ...");
      // Registers through the static session manager instance, because mSessionManager is still
      // null at this point. It is only set later by setSessionManager.
      mLogger.trace("\tregistering session listener");
      // session listener
      FServerSessionManager.getInstance().addSessionListener(this);

      // init upload lists
      mDeviceUploads = new TreeSet<FDeviceUpload>(new FDeviceUploadComparator());
      // The TreeSet above uses FDeviceUploadComparator both for ordering and for
      // contains/add/remove. Two uploads it ranks equal therefore count as duplicates, and
      // findNextUpload scans in this order.
      mRunningUploads = new ConcurrentHashMap<Long, FDeviceUpload>();

      mLogger.info("Upload manager initialized");
      // Assigned last. getInstance returns this value on every call after the first.
      sInstance = this;
   }

   public void start() {
      // Must run after the DAO and manager setters. loadOnStartup reads mUploadJobDao, and addJob
      // may start uploads through the session and resource managers.
      mLogger.trace("\tloading unfinished jobs");
      // load jobs from database
      loadOnStartup();
   }

   /**
    * Load all unfinished jobs from database.<br>
    * Needed on restart of the server. All unfinished jobs will be added to the job queue to continue work.
    */
   private void loadOnStartup() {

       // load all jobs
       final List<IUploadJob> tJobs = mUploadJobDao.findAll();
       mLogger.debug("\tfound {} jobs in database", tJobs.size());
       // add all unfinished jobs to queue
       for (final IUploadJob tJob : tJobs) {
           // Completed jobs stay in the database untouched. Only incomplete ones are queued again.
           if (!tJob.isComplete()) {
               // add job to list
               try {
                   addJob(tJob);
               } catch (final FUploadException tException) {
                   // A job that can't be queued is logged and skipped, so the remaining jobs still
                   // load.
                   mLogger.error("failed to add uplod job", tException);
               }
           }
       }

    }

   /**
    * Close the upload manager.
    */
   public void shutdown() {
      // Only logs. Running uploads are not interrupted, and incomplete jobs stay in the database
      // for loadOnStartup on the next start.
      mLogger.debug("Upload manager closed.");
   }

   /**
    * Cleaning up uploads in memory and database. All completed jobs (database entry) and tasks (list and database)
    * will be deleted.
    */
   public void cleanup() throws FUploadException {
      // load all jobs
       final List<IUploadJob> tJobs = mUploadJobDao.findAll();

       // delete all completed tasks and jobs
       for (final IUploadJob tJob : tJobs) {
           // Any FUploadException ends the whole cleanup and leaves later jobs unprocessed.
           // removeJob refuses jobs with a running upload, and removeTask refuses tasks still in
           // the device upload list.
           if (tJob.isComplete()) {
               // delete job from database
               removeJob(tJob.getJobId());
           } else {
               // check all tasks for completion
               for (final IUploadTask tTask : tJob.getTasks()) {
                   if (tTask.isComplete()) {
                       // remove completed task
                       removeTask(tTask.getTaskId());
                   }
               }
           }
       }

    }

    public IUploadJob cleanupJob(final int pJobId) throws FUploadException {
        // receive job
        IUploadJob tJob = findJob(pJobId);
        // A job with no queued or running upload isn't found in memory, so the database is the
        // fallback.
        if (tJob == null) {
            // job may be completed - search completed job from database
            tJob = mUploadJobDao.findByKey(pJobId);

            if (tJob == null) {
                // job not found ...
                throw new FUploadException("Job not found.");
            }
        }

        // remove all completed tasks from job
        for (final IUploadTask tTask : tJob.getTasks()) {
            if (tTask.isComplete()) {
                // remove task from job
                tJob.removeTask(tTask.getTaskId());
            }
        }

        // check count of tasks inside job and job complete
        if (tJob.getTasks().size() == 0) {
            // no tasks inside job -> delete job from database (job still in running list if active)
            mUploadJobDao.delete(tJob);
        } else {
            // some tasks found in job -> update only inside database
            mUploadSupport.updateJob(tJob);

            // update database
            mUploadJobDao.save(tJob);
        }

        // When no tasks were left, the returned job has already been deleted from the database.
        return tJob;
    }

    /**
     * Get set of all queued upload jobs.
     *
     * @return list of upload jobs
     */
    public final Set<IUploadJob> getUploadJobs() {
        // Builds a new set on each call. A job with several queued tasks appears once, and jobs
        // without any entry in mDeviceUploads are not included.
        final Set<IUploadJob> tUploadJobs = new HashSet<IUploadJob>();

        for (final FDeviceUpload tDeviceUpload : mDeviceUploads) {
            // check if job already added
            if (!tUploadJobs.contains(tDeviceUpload.getJob())) {
                // add job to set
                tUploadJobs.add(tDeviceUpload.getJob());
            }
        }

        // return upload jobs
        return tUploadJobs;
    }

   /**
    * Create a new upload job for selected devices to upload a resource.
    *
    * @param pResourceKey key of the resource
    * @param pUploadConfig upload configuration
    * @param pImeis IMEI numbers of destination devices
    * @return new upload job
    */
   public final IUploadJob createJob(String pResourceKey, FUploadConfig pUploadConfig, long[] pImeis) {
      // select resource for devices
      FAbstractResource tResource = mResourceManager.getResource(pResourceKey);
      // An unknown resource key yields null instead of an exception. addJob throws if given that
      // null.
      if (tResource == null) {
         mLogger.error("failed to get resource: [{}]", pResourceKey);
         return null;
      }

      // create job
      final IUploadJob tJob = mUploadJobFactory.getObject();
      tJob.setCreated(System.currentTimeMillis());
      tJob.setResourceKey(pResourceKey);
      tJob.setResourceName(tResource.getName());
      tJob.setUploadConfig(pUploadConfig);

      // add all tasks
      for (final long tImei : pImeis) {
         // One task per IMEI in array order. An empty array yields a job without tasks, which
         // addJob rejects.
         tJob.addNewTask(tImei);
      }

      // The job is only built, not queued or saved. It runs only once passed to addJob.
      return tJob;
   }

    /**
     * Add a new job to the job queue.
     *
     * @param pJob
     *        valid new upload job
     * @throws FUploadException
     *         job add exception
     */
    public void addJob(final IUploadJob pJob) throws FUploadException {
        // check for new job
        if (pJob == null) {
            // Checks run in order: null, already complete, no unfinished tasks. Each failure
            // leaves the queue unchanged.
            throw new FUploadException("A job can't be null when adding to job list.");
        }
        final boolean isComplete = pJob.isComplete();
        if (isComplete) {
            throw new FUploadException("Job is already finished.");
        }

        // load all unfinished tasks from job
        final List<IUploadTask> tTasks = pJob.getUnfinishedTasks();
        if (tTasks.isEmpty()) {
            throw new FUploadException("Job has no runnable tasks.");
        }

        // Tasks already queued are skipped by addUpload without error, so re-adding a job queues
        // only its missing tasks. startUpload runs once, after all tasks are in.
        for (final IUploadTask tUploadTask : tTasks) {
            // add all upload tasks
            addUpload(pJob, tUploadTask);
        }

        // start uploads, if possible - else new job is queued
        startUpload();
    }

    /**
     * Create and add a device upload for upload management.
     *
     * @param pJob
     *        upload job the task belongs to
     * @param pTask
     *        upload task to add as device upload
     * @return new device upload, if a new upload was added, else {@code null}
     */
    public FDeviceUpload addUpload(final IUploadJob pJob, final IUploadTask pTask) throws FUploadException {
        // create a new upload instance
        final FDeviceUpload tDeviceUpload = FDeviceUpload.createDeviceUpload(pJob, pTask);

        // check for duplicates
        if (mDeviceUploads.contains(tDeviceUpload)) {
            // A duplicate is judged by FDeviceUploadComparator, not by equals. The new instance is
            // dropped, and the null return tells callers such as restartTask.
            mLogger.warn("skipping deviceupload with taskid [{}] because it already exists", pTask.getTaskId());
            return null;
        }

        // add to list of all tasks
        mDeviceUploads.add(tDeviceUpload);

        return tDeviceUpload;
    }

    /**
     * Find an upload job by its database job ID.
     *
     * @param pJobId
     *        job ID
     * @return upload job with given job ID, else {@code null}
     */
    public IUploadJob findJob(final int pJobId) {
        // search for task with given job id
        for (final FDeviceUpload tDeviceUpload : mDeviceUploads) {
            // Linear scan. A job is found only while at least one of its tasks is in
            // mDeviceUploads, so fully completed or aborted jobs return null.
            if (tDeviceUpload.getJobId() == pJobId) {
                return tDeviceUpload.getJob();
            }
        }

        return null;
    }

    /**
     * Remove the job from list and database it's not running.
     *
     * @param pJobId job database key
     */
    public void removeJob(final int pJobId) throws FUploadException {

       // check for running uploads of this job
       for (final FDeviceUpload tDeviceUpload : mRunningUploads.values()) {
           // Refused if any task of the job is running. Queued but idle uploads of the job are
           // removed below.
           if (tDeviceUpload.getJobId() == pJobId) {
               // job currently running
               throw new FUploadException("Remove job failed, currently running!");
            }
        }

        // remove device uploads from list
        final Iterator<FDeviceUpload> tDeviceUploadIterator = mDeviceUploads.iterator();
        // Iterator.remove keeps the TreeSet iteration valid while deleting.
        while (tDeviceUploadIterator.hasNext()) {
            if (tDeviceUploadIterator.next().getJobId() == pJobId) {
                // remove device upload
                tDeviceUploadIterator.remove();
            }
        }

        // remove job from database, all tasks will be removed too
        mUploadJobDao.deleteByKey(pJobId);
    }

    /**
     * Abort a job with all its tasks.
     *
     * @param pJobId
     *        job to abort
     * @return aborted job
     */
    public IUploadJob abortJob(final int pJobId) throws FUploadException {
        final IUploadJob tJob = findJob(pJobId);

        if (tJob == null) {
            // job not found
            throw new FUploadException("Abort job failed, not found!");
        }

        // Only tasks with an entry in mDeviceUploads are aborted, so abortTask's not-found
        // exception can't occur here. Running ones are only interrupted.
        for (final IUploadTask tTask : tJob.getTasks()) {
            // abort each task exists in device uploads
            if (findUpload(tTask.getTaskId()) != null) {
                abortTask(tTask);
            }
        }

        return tJob;
    }

    /**
     * Restart unfinished tasks in a given upload job.
     *
     * @param pJobId upload job ID
     *
     * @return updated upload job
     * @throws FUploadException
     *         {@code pJobId} doesn't fit to a queued job or an upload for this job is in progress
     */
    public final IUploadJob restartJob(final int pJobId) throws FUploadException {
        final IUploadJob tJob = findJob(pJobId);

        if (tJob == null) {
            // job not found
            throw new FUploadException("Abort job failed, not found!");
        }

        // restart all tasks inside job
        for (final IUploadTask tTask : tJob.getTasks()) {
            // restartTask throws for a task that is still queued. That exception ends the loop and
            // leaves later tasks of the job not restarted.
            if (tTask.isRestartable()) {
                // restart task
                restartTask(tJob, tTask);
            }
        }

        return tJob;
    }

    /**
     * Find an upload in device upload list.
     *
     * @param pTaskId
     *        task ID to find
     * @return device upload, if found, else {@code null}
     */
    public FDeviceUpload findUpload(final long pTaskId) {
        // search for task with given id
        for (final FDeviceUpload tDeviceUpload : mDeviceUploads) {
            // Returns the first match; the task ID is the lookup key.
            if (tDeviceUpload.getTaskId() == pTaskId) {
                return tDeviceUpload;
            }
        }

        return null;
    }

    /**
     * Abort a task if running and remove from upload list.<br>
     * Aborted task can be restarted later.
     *
     * @param pTask
     *        task to abort
     * @return device upload of aborted task
     */
    public IDeviceUpload abortTask(final IUploadTask pTask) throws FUploadException {
        if (pTask == null) {
            throw new FUploadException("upload task must be not null");
        }
        return abortTask(pTask.getTaskId());
    }

    /**
     * Abort a task if running, update task state and remove from upload list to allow restarting later.
     *
     * @param pTaskId task ID
     * @return aborted upload
     */
    public IDeviceUpload abortTask(final long pTaskId) throws FUploadException {
        // find task in list
        final FDeviceUpload tDeviceUpload = findUpload(pTaskId);

        // check task found
        if (tDeviceUpload == null) {
            // no task found
            throw new FUploadException("No task with ID [" + pTaskId + "] found");
        }

        // A running upload is only interrupted and stays in the list until its thread ends, see
        // finishUpload. An idle one is marked aborted and removed, so restartTask(long) later
        // reloads it from the database.
        if (tDeviceUpload.isRunning()) {
            // task is active -> abort
            tDeviceUpload.getUpload().interrupt();
        } else {

            // set in upload no longer in progress - updates also task state if it is the last task in job
            mUploadSupport.markUploadTaskAborted(tDeviceUpload.getJob(), tDeviceUpload.getTask());

            // remove device upload from list of device uploads
            mDeviceUploads.remove(tDeviceUpload);
        }

        return tDeviceUpload;
    }

    /**
     * Restart an aborted task. Task must be aborted before by calling {@code abortTask}.
     *
     * @param pTaskId task ID
     * @return new device upload
     * @throws FUploadException
     *         task is still in the device uploads, or task or its job is not found in database
     */
    public IDeviceUpload restartTask(final long pTaskId) throws FUploadException {
        // search task in device uploads
        FDeviceUpload tDeviceUpload = findUpload(pTaskId);

        // Any entry in mDeviceUploads, queued or running, blocks a restart. The task has to be
        // aborted first.
        if (tDeviceUpload != null) {
            // device upload not removed but still running
            throw new FUploadException("Upload task with ID [" + pTaskId + "] is in progress");
        }

        // task not found in device upload list - so it may be aborted - try to load from database
        final IUploadTask tTask = mUploadTaskDao.findByKey(pTaskId);
        if (tTask == null) {
            // task not found at all
            throw new FUploadException("Upload task with ID [" + pTaskId + "] not found");
        }

        // task found - try to find upload job to bind all tasks
        IUploadJob tJob = findJob(tTask.getJobId());
        // A job still in memory is used as it is. Only a job loaded from the database gets this
        // task attached below.
        if (tJob == null) {
            // upload job not found in device uploads, try to load from database
            tJob = mUploadJobDao.findByKey(tTask.getJobId());

            if (tJob == null) {
                throw new FUploadException("Upload job with ID [" + tTask.getJobId() + "] not found");
            }

            // bind task to job to update job if task finished
            tJob.addTask(tTask);
        }

        return restartTask(tJob, tTask);
    }

    /**
     * Restart a given task.
     *
     * @param pJob upload job with all valid tasks
     * @param pTask restartable task
     * @return new device upload
     * @throws FUploadException upload task is in progress
     */
    public final IDeviceUpload restartTask(final IUploadJob pJob, final IUploadTask pTask) throws FUploadException {
        // create a new upload instance and try to add to device upload list
        final IDeviceUpload tDeviceUpload = addUpload(pJob, pTask);

        // check, if successful added to device upload list
        if (tDeviceUpload == null) {
            // upload is already in progress
            throw new FUploadException("Upload task with ID [" + pTask.getTaskId() + "] is in progress");
        }

        // look up current data an number of packets for task
        mUploadSupport.resetUploadTask(pJob, pTask);

        // start next upload, if this upload is the new only one!
        startUpload();

        // The duplicate check comes before resetUploadTask, so a task already in progress is never
        // reset. By now startUpload may already have started this upload.
        return tDeviceUpload;
    }

    /**
     * Remove a task from job.<br>
     * A job with no tasks will be removed too.
     *
     * @param pTaskId
     *            task ID
     */
    public void removeTask(final long pTaskId) throws FUploadException {

        // check for running device upload
        if (findUpload(pTaskId) != null) {
            // too early
            throw new FUploadException("Upload task with ID [" + pTaskId + "] is in progress");
        }

        // get job related with task
        final IUploadJob tJob = mUploadJobDao.findByTaskId(pTaskId);

        // remove selected task from job
        if (!tJob.removeTask(pTaskId)) {
            // task not found on job, not possible ... database will be inconsistent, if this exception is thrown ...
            // but only if found task doesn't exists in job in database or upload manager
            throw new FUploadException("Upload task with ID [" + pTaskId + "] not found on job");
        }

        // looks good -> delete task from database list of tasks
        mUploadTaskDao.deleteByKey(pTaskId);

        // check for no more tasks left on job - delete job, if empty
        if (tJob.getTasks().size() == 0) {
            // no tasks remaining: job has no reason to exist -> delete job
            try {
                // A job left without tasks is deleted as well. A failure there is rethrown with a
                // generic message.
                removeJob(tJob.getJobId());
            } catch (final FUploadException tException) {
                throw new FUploadException("Failed to remove job.");
            }
        } else {
            // update modified job in database
            mUploadSupport.updateJob(tJob);
        }
    }

    /**
     * Check to start next upload.
     */
    synchronized void startUpload() {
        mLogger.debug("Check for new upload ...");
        // Lowering the limit below the current count doesn't stop running uploads. A limit of zero
        // or less blocks all new ones.
        if (mRunningUploads.size() >= getMaxUploads()) {
            mLogger.debug("    ... maximum count of uploads running.");
            return;
        }

        mLogger.debug("    ... searching next upload task ...");
        // find next possible upload
        final FDeviceUpload tDeviceUpload = findNextUpload();

        // check if an upload was found
        if (tDeviceUpload == null) {
            // not found -> wait
            mLogger.debug("    ... no runnable uploads found.");
            return;
        }

        // create upload observer for device
        final FAbstractUploadObserver tUploadObserver = mUploadObserverFactory.getObject();
        // Observer, FUpload, the link on the device upload and the mRunningUploads entry are all
        // in place before the upload starts, so cancelUpload can interrupt it from the first
        // moment.
        tUploadObserver.setDeviceUpload(tDeviceUpload);

        // create upload
        final FUpload tUpload =
                new FUpload(tUploadObserver, mSessionManager.getServerSession(tDeviceUpload.getImei()),
                        tDeviceUpload.getUploadConfig());

        // add upload to device upload
        tDeviceUpload.setUpload(tUpload);

        // add to uploads
        mRunningUploads.put(tDeviceUpload.getImei(), tDeviceUpload);

        // start upload
        tUpload.startUpload(mResourceManager.getResource(tDeviceUpload.getResourceKey()), ETransmissionMode.TCP);

        // Each level adds a new IMEI key to mRunningUploads, since findNextUpload skips IMEIs
        // already there. The recursion therefore stops after at most getMaxUploads() starts, or
        // when nothing runnable is left. All levels hold the manager's monitor.
        mLogger.debug("    ... new upload for IMEI [{}] started.", tDeviceUpload.getImei());

        // start next upload, which fit to requirements
        // TODO recursion without timeout
        // TODO check for network problems to prevent an endless loop
        startUpload();
    }

    /**
     * Find the next possible upload, if one found. Runs over all tasks in list until an acceptable upload was found.
     *
     * @return new upload task, if accepted
     */
    private FDeviceUpload findNextUpload() {
        // create a list of all devices with running uploads
        final Set<Long> tBlockedDevices = new HashSet<Long>();

        // check all uploads for finished or running ones
        if (mDeviceUploads.isEmpty()) {
            mLogger.debug("        ... no uploads left.");
        }

        final Iterator<FDeviceUpload> tDeviceUploadIterator = mDeviceUploads.iterator();
        // Skip rules, in order: complete (removed from the set), device already uploading, device
        // blocked earlier in this scan, no session, retry delay not reached, resource missing.
        // Skipped entries stay queued. The delay applies only once getRetry() is at least 1, so a
        // first attempt never waits. A waiting task blocks every later task of the same IMEI in
        // this scan, keeping a device's tasks in comparator order.
        while (tDeviceUploadIterator.hasNext()) {
            final FDeviceUpload tDeviceUpload = tDeviceUploadIterator.next();
            if (!tDeviceUpload.isRunning()) {
                // no device upload running for this upload task

                // check for completed uploads
                if (tDeviceUpload.isComplete()) {
                    // upload already complete
                    mLogger.debug("        ... skipping complete upload with taskid [{}].", tDeviceUpload.getTaskId());
                    // remove completed upload from list of device uploads
                    tDeviceUploadIterator.remove();
                } else {
                    // check for running upload for this device
                    if (mRunningUploads.containsKey(tDeviceUpload.getImei())) {
                        // skip task while device upload running
                        mLogger.debug("        ... skipping task for IMEI [{}], currently upload in progress.",
                                tDeviceUpload.getImei());
                    } else if (tBlockedDevices.contains(tDeviceUpload.getImei())) {
                        // upload of this device will be wait for upload delay
                        mLogger.debug("        ... skipping task for IMEI [{}], device blocked with waiting upload.",
                                tDeviceUpload.getImei());
                    } else {
                        // no current upload for this device -> start new upload task
                        if (mSessionManager.getServerSession(tDeviceUpload.getImei()) == null) {
                            // device not connected, skip next upload
                            mLogger.debug("        ... skipping task for IMEI [{}], no server session found.",
                                    tDeviceUpload.getImei());
                        } else {
                            // device connected - check for memory of a failed former communication
                            if ((tDeviceUpload.getTask().getRetry() >= 1)
                                    && (tDeviceUpload.getNextUploadTime() > System.currentTimeMillis())) {
                                // upload is not runnable, task must wait for upload delay
                                mLogger.debug(
                                        "        ... skipping task for IMEI [{}], blocking until end of upload delay.",
                                        tDeviceUpload.getImei());

                                // block future uploads to this device
                                tBlockedDevices.add(tDeviceUpload.getImei());
                            } else {
                                // session found and runnable upload
                                // check for resource
                                if (mResourceManager.getResource(tDeviceUpload.getResourceKey()) == null) {
                                    // resource not available
                                    mLogger.debug("        ... skipping task, resource [{}] is not available.",
                                            tDeviceUpload.getResourceKey());
                                } else {
                                    // Returned unmodified; the caller attaches the upload and
                                    // registers it as running.
                                    return tDeviceUpload;
                                }
                            }
                        }
                    }
                }
            } else {
                mLogger.debug("        ... skipping upload with taskid [{}], task currently running.",
                        tDeviceUpload.getTaskId());
            }
        }

        // no runnable upload found
        return null;
    }

    /**
     * Cancel an upload.<br>
     * Interrupts the associated upload thread.<br>
     * Just interrupts, uploads will be deleted finally after upload thread finished.
     *
     * @param pImei IMEI of upload to be cancelled
     */
    public void cancelUpload(final long pImei) {
      mLogger.debug("Canceling uploads for IMEI [{}] ...", pImei);

      // Only interrupts. The entry stays in mRunningUploads until finishUpload removes it, and
      // queued uploads for this IMEI stay queued.
      FDeviceUpload tDeviceUpload = mRunningUploads.get(pImei);
      if (tDeviceUpload == null || tDeviceUpload.getUpload() == null) {
         // no upload started
         mLogger.debug("    ... no running uploads found.");
         return;
      }

      // cancel upload
      tDeviceUpload.getUpload().interrupt();

      mLogger.debug("    ... upload interrupted.");
   }

    /**
     * Finish upload running for IMEI of the device.
     *
     * @param pDeviceUpload
     *        Device upload to finish
     */
    public synchronized void finishUpload(final FDeviceUpload pDeviceUpload) {
        // The IMEI slot is freed and the upload detached before startUpload, so the same device
        // can receive its next task within this call.
        mLogger.debug("Finishing upload for IMEI [{}] ...", pDeviceUpload.getImei());

        // remove upload from list
        mRunningUploads.remove(pDeviceUpload.getImei());

        // remove running upload from device upload
        pDeviceUpload.setUpload(null);

        // Incomplete uploads stay in mDeviceUploads and can be picked again, subject to the retry
        // delay.
        if (pDeviceUpload.isComplete()) {
            // remove completed upload from list of device uploads
            mDeviceUploads.remove(pDeviceUpload);
        }

        // start next upload, which fit to requirements if one available
        startUpload();
    }

   /**
    * Start a new upload when a client connects to the manager.
    */
   @Override
   public void sessionAdded(FAbstractServerSession pServerSession) {
      // start new upload if one available
      startUpload();
   }

    /**
     * Cancel the running upload of the device whose session was removed.
     */
    @Override
    public synchronized void sessionRemoved(final FAbstractServerSession pServerSession) {
        // cancel running uploads
        cancelUpload(pServerSession.getSessionKey());
    }

   /**
    * sessionRemoved above looks up the running upload by session key, which has to match the IMEI
    * keys of mRunningUploads. A replaced session neither cancels nor starts uploads.
    */
   @Override
   public void sessionReplaced(FAbstractServerSession pServerSession) {
      // nothing to do
   }

   public void setUploadObserverFactory(ObjectFactory<FAbstractUploadObserver> pUploadObserverFactory) {
      mUploadObserverFactory = pUploadObserverFactory;
      if (mUploadObserverFactory != null) {
         // getObject() is called here only for logging, so one observer instance is created and
         // discarded.
         mLogger.debug("observer class set to: {}", mUploadObserverFactory.getObject().getClass().getName());
      }
   }

   @ManagedAttribute(description = "Maximum number of concurrent uploads.")
   public int getMaxUploads() {
      return mMaxUploads;
   }

   @ManagedAttribute(description = "Setup the maximum number of concurrent uploads.")
   public void setMaxUploads(int pMaxUploads) {
      // Takes effect at the next startUpload call. Raising the limit does not start queued uploads
      // by itself.
      this.mMaxUploads = pMaxUploads;
      mLogger.info("Number of maximum concurrent uploads changed to {}", pMaxUploads);
   }

   @ManagedAttribute(description = "Will be an upload retried automatically after a failure. (NOT SUPPORTED YET)")
   public boolean isAutoRetry() {
      return mAutoRetry;
   }

   @ManagedAttribute(description = "Define whether an upload should be retried automatically after a failure. (NOT SUPPORTED YET)")
   public void setAutoRetry(boolean pAutoRetry) {
      mAutoRetry = pAutoRetry;
      mLogger.info(mAutoRetry ? "Upload auto retry enabled" : "Upload auto retry disabled");
   }

   @ManagedAttribute(description = "Will be an upload resumed automatically after a server shutdown (NOT SUPPORTED YET)")
   public boolean isAutoResume() {
      return mAutoResume;
   }

   @ManagedAttribute(description = "Define whether an upload should be resumed automatically after a server shutdown (NOT SUPPORTED YET)")
   public void setAutoResume(boolean pAutoResume) {
      mAutoResume = pAutoResume;
      mLogger.info(mAutoResume ? "Upload auto resume enabled" : "Upload auto resume disabled");
   }

   @ManagedAttribute(description = "Interval between failed upload and auto retry, if enabled (milliseconds)")
   public long getRetryInterval() {
      return mRetryInterval;
   }

   @ManagedAttribute(description = "Define interval between failed upload and auto retry (milliseconds). Auto retry must be enabled!")
   public void setRetryInterval(long pRetryInterval) {
      mRetryInterval = pRetryInterval;
      // Logged in whole seconds by integer division: 90000 ms shows as 90, 1500 ms as 1.
      mLogger.info("Interval between failed upload and auto retry changed to {} seconds.", mRetryInterval / 1000);
   }

   /**
    * An added resource doesn't trigger startUpload. Waiting uploads for it start at the next new
    * session, finished upload or added job.
    */
   @Override
   public void onResourceAdded(FAbstractResource pResource) {

   }

   /**
    * Removal doesn't cancel running uploads. Queued ones for this resource are skipped by
    * findNextUpload until it is available again.
    */
   @Override
   public void onResourceRemoved(FAbstractResource pResource) {

   }

   public final void setSessionManager(FServerSessionManager pSessionManager) {
      mSessionManager = pSessionManager;
   }

    public final void setResourceManager(final FResourceManager pResourceManager) {
        mResourceManager = pResourceManager;
        // Each call registers this manager as a resource listener.
        mResourceManager.addResourceListener(this);
    }

    public void setUploadSupport(final FUploadSupport pUploadSupport) {
        mUploadSupport = pUploadSupport;
    }

    public final void setUploadJobFactory(ObjectFactory<IUploadJob> pUploadJobFactory) {
        mUploadJobFactory = pUploadJobFactory;
    }

    public final void setUploadJobDao(IUploadJobDao pUploadJobDao) {
        mUploadJobDao = pUploadJobDao;
    }

    public void setUploadTaskDao(IUploadTaskDao pUploadTaskDao) {
        mUploadTaskDao = pUploadTaskDao;
    }
}
