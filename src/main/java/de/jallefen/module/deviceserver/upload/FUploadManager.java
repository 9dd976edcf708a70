package de.jallefen.module.deviceserver.upload;

import de.jallefen.app.hook.IShutdown;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.dao.IUploadJobDao;
import de.jallefen.module.deviceserver.dao.IUploadTaskDao;
import de.jallefen.module.deviceserver.resources.manager.FResourceManager;
import de.jallefen.module.deviceserver.resources.manager.IResourceListener;
import de.jallefen.module.deviceserver.resources.resource.FAbstractResource;
import de.jallefen.module.deviceserver.service.device.upload.UploadImpl;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;
import de.jallefen.module.deviceserver.session.ISessionListener;
import de.jallefen.module.deviceserver.upload.deviceupload.DeviceUpload;
import de.jallefen.module.deviceserver.upload.deviceupload.DeviceUploadComparator;
import de.jallefen.module.deviceserver.upload.deviceupload.DeviceUploadFactory;
import de.jallefen.module.deviceserver.upload.job.IUploadJob;
import de.jallefen.module.deviceserver.upload.job.IUploadTask;
import de.jallefen.module.deviceserver.upload.observer.FAbstractUploadObserver;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Server object for handling all running uploads.
 */
@ManagedResource(objectName = "de.jallefen.deviceserver:type=upload,name=UploadManager", description = "upload manager")
public class FUploadManager implements IShutdown, ISessionListener, IResourceListener {

    //== FIELDS ========================================================================================================

    private FLogger mLogger = FLoggerFactory.getLogger(getClass());
    private FServerSessionManager mSessionManager;
    private FResourceManager mResourceManager;
    private ObjectFactory<IUploadJob> mUploadJobFactory;
    private ObjectFactory<FAbstractUploadObserver> mUploadObserverFactory = null;
    @Autowired
    private DeviceUploadFactory deviceUploadFactory;
    private FUploadSupport mUploadSupport;
    private IUploadJobDao mUploadJobDao;
    private IUploadTaskDao mUploadTaskDao;
    /**
     * Default limit of concurrent uploads, changeable over JMX.
     */
    private int mMaxUploads = 100;
    private boolean mAutoRetry = false;
    private boolean mAutoResume = false;
    /**
     * 1 * 60 * 1000 = 60000 ms, one minute.
     */
    private long mRetryInterval = 1 * 60 * 1000;
    private Set<DeviceUpload> deviceUploads;
    private Map<Long, DeviceUpload> mRunningUploads;

    //== CONSTRUCTORS ==================================================================================================

    public FUploadManager() {
        // Registers with the static session manager instance, not the one set through
        // setSessionManager.
        FServerSessionManager.getInstance().addSessionListener(this);
        // Order and identity in this queue come from DeviceUploadComparator, not equals. contains
        // and remove match by comparator, and iteration order decides which upload findNextUpload
        // picks first.
        deviceUploads = new TreeSet<>(new DeviceUploadComparator());
        // Keyed by IMEI, so at most one upload runs per device at a time.
        mRunningUploads = new ConcurrentHashMap<>();
    }

    //== PUBLIC METHODS ================================================================================================

    // Handle shutdown of the server
    @Override
    public void shutdown() {
        // Only logs; running and queued uploads are left as they are.
        mLogger.debug("Upload manager closed.");
    }

    @Override
    public void sessionAdded(final FAbstractServerSession pServerSession) {
        // A new session may make waiting uploads for its device runnable.
        startUpload();
    }

    @Override
    public synchronized void sessionRemoved(final FAbstractServerSession pServerSession) {
        // The session key is used as the IMEI.
        cancelUpload(pServerSession.getSessionKey());
    }

    @Override
    public void sessionReplaced(final FAbstractServerSession pServerSession) {
    }

    @Override
    public void onResourceAdded(final FAbstractResource pResource) {
    }

    @Override
    public void onResourceRemoved(final FAbstractResource pResource) {
    }

    // Initialize the manager once the application is ready.
    @EventListener(ApplicationReadyEvent.class)
    public void start() {
        mLogger.info("Initializing upload manager ...");

        // Runs on ApplicationReadyEvent, after the setters have wired the DAOs and managers.
        loadOnStartup();
    }

    @Deprecated
    public List<de.jallefen.module.deviceserver.service.device.upload.Upload> getActiveUploadsByDeviceId(final String deviceId) {
        // Throws NumberFormatException for a device ID that is not a decimal number.
        final long imei = Long.parseLong(deviceId);

        // Reads only the in-memory queue. The resource passed to UploadImpl is null if the
        // resource manager no longer knows it.
        return deviceUploads.stream()
            .filter(deviceUpload -> deviceUpload.getImei() == imei)
            .filter(deviceUpload -> !deviceUpload.getUploadTask().isComplete())
            .map(tUpload -> new UploadImpl(tUpload.getUploadJob(), tUpload.getUploadTask(), mResourceManager.getResource(tUpload.getUploadJob().getResourceKey())))
            .collect(Collectors.toList());
    }

    // Remove all completed jobs and completed tasks from the database
    public void cleanup() throws FUploadException {
        // For each upload job in the database ...
        List<IUploadJob> tJobs = mUploadJobDao.findAll();
        // The first exception from removeJob or removeTask ends the cleanup, and jobs already
        // handled stay removed. removeJob fails while an upload of the job runs, removeTask while
        // the task is still queued.
        for (IUploadJob tJob : tJobs) {
            // If upload job is complete ...
            if (tJob.isComplete()) {
                // ... remove upload job from database and memory.
                removeJob(tJob.getJobId());
            }
            // If upload job is not complete ...
            else {
                // ... for each upload task of upload job ...
                for (IUploadTask tTask : tJob.getTasks()) {
                    // ... if upload task is complete ...
                    if (tTask.isComplete()) {
                        // ... remove upload task from database and if upload job has no more upload tasks, remove upload job, too(from database).
                        removeTask(tTask.getTaskId());
                    }
                }
            }
        }
    }

    // Remove completed tasks from job by job ID and, if no more upload tasks there, remove upload job, too.
    public IUploadJob cleanupJob(final int pJobId) throws FUploadException {
        // Look up the upload job in memory, then in the database.
        IUploadJob tJob = findJob(pJobId);
        // The in-memory job is preferred so queued uploads see the same object; the database is
        // only the fallback.
        if (null == tJob) {
            tJob = mUploadJobDao.findByKey(pJobId);
            if (null == tJob) {
                throw new FUploadException("Job not found.");
            }
        }
        // For each upload task of upload job ...
        for (IUploadTask tTask : tJob.getTasks()) {
            // ... if upload task is complete ...
            if (tTask.isComplete()) {
                // ... remove upload task from upload job.
                tJob.removeTask(tTask.getTaskId());
            }
        }
        // A job left without tasks is deleted from the database. Otherwise the support object
        // updates it before it is saved.
        if (tJob.getTasks().size() == 0) {
            // ... and finally remove upload job from database.
            mUploadJobDao.delete(tJob);
        }
        else {
            // ... and update upload job.
            mUploadSupport.updateJob(tJob);
            mUploadJobDao.save(tJob);
        }
        return tJob;
    }

    // Create a new upload job with resource, config and device IMEIs.
    public final IUploadJob createJob(final String pResourceKey, final FUploadConfig pUploadConfig, final long... pImeis) {
        // Get resource and check for existence
        final FAbstractResource tResource = mResourceManager.getResource(pResourceKey);
        // A missing resource is logged and answered with null rather than an exception.
        if (null == tResource) {
            mLogger.error("failed to get resource: [{}]", pResourceKey);
            return null;
        }
        // Create upload job
        final IUploadJob tJob = mUploadJobFactory.getObject();
        tJob.setCreated(System.currentTimeMillis());
        tJob.setResourceKey(pResourceKey);
        tJob.setResourceName(tResource.getName());
        tJob.setUploadConfig(pUploadConfig);
        // Add upload tasks
        for (final long tImei : pImeis) {
            // One task per IMEI, duplicates included.
            tJob.addNewTask(tImei);
        }
        // Store upload job
        mUploadJobDao.save(tJob);
        // Add job to queue
        try {
            // If the job cannot be queued, for example because it has no unfinished tasks, the
            // saved job is deleted again and null is returned.
            addJob(tJob);
        }
        catch (final FUploadException tException) {
            mUploadJobDao.delete(tJob);
            mLogger.error("failed to create upload job");
            return null;
        }
        return tJob;
    }

    // Add existing upload job
    public void addJob(final IUploadJob pJob) throws FUploadException {
        // Check upload job for not null
        if (null == pJob) {
            throw new FUploadException("A job can't be null when adding to job list.");
        }
        // Check upload job for already completed
        if (pJob.isComplete()) {
            throw new FUploadException("Job is already finished.");
        }
        // Get unfinished upload tasks of upload job
        final List<IUploadTask> tTasks = pJob.getUnfinishedTasks();
        // Check for runnable upload tasks
        if (tTasks.isEmpty()) {
            throw new FUploadException("Job has no runnable tasks.");
        }
        // For all unfinished tasks of upload job ...
        for (final IUploadTask tUploadTask : tTasks) {
            // ... add upload to upload list.
            addUpload(pJob, tUploadTask);
        }
        // Start uploads
        startUpload();
    }

    public DeviceUpload addUpload(final IUploadJob pJob, final IUploadTask pTask) throws FUploadException {
        DeviceUpload deviceUpload = deviceUploadFactory.createDeviceUpload(pJob, pTask);

        if (deviceUpload == null) {
            throw new FUploadException("failed to create device upload for job [" + pJob.getJobId() + "], task [" + pTask.getTaskId() + "]");
        }

        // A duplicate is logged and null is returned instead of an exception. restartTask turns
        // that null into an exception, while addJob ignores it.
        if (deviceUploads.contains(deviceUpload)) {
            mLogger.warn("skipping deviceupload with taskid [{}] because it already exists", pTask.getTaskId());
            return null;
        }

        deviceUploads.add(deviceUpload);

        return deviceUpload;
    }

    public Optional<DeviceUpload> getUploadById(final UUID uploadId) {
        Optional<DeviceUpload> deviceUpload = deviceUploads.stream()
            .filter(upload -> uploadId.toString().equals(upload.getUploadTask().getUploadId()))
            .findAny();

        if (!deviceUpload.isPresent()) {
            IUploadTask task = mUploadTaskDao.findByUploadId(uploadId);
            if (task != null) {
                IUploadJob job = mUploadJobDao.findByKey(task.getJobId());
                if (job != null) {
                    // The upload rebuilt from the database is returned but not added to the queue.
                    // Optional.of requires a non-null value, so the factory must return one here.
                    deviceUpload = Optional.of(deviceUploadFactory.createDeviceUpload(job, task));
                }
            }
        }

        return deviceUpload;
    }

    // Get job by job ID
    public IUploadJob findJob(final int pJobId) {
        // Finds a job only through its queued uploads, so a job with no queued upload returns
        // null.
        for (final DeviceUpload tDeviceUpload : deviceUploads) {
            IUploadJob uploadJob = tDeviceUpload.getUploadJob();

            if (uploadJob.getJobId() == pJobId) {
                return uploadJob;
            }
        }

        return null;
    }

    // Remove all upload tasks of job from upload list and delete job from database.
    public void removeJob(final int pJobId) throws FUploadException {
        // Check if one upload of upload job is running ...
        for (final DeviceUpload tDeviceUpload : mRunningUploads.values()) {
            if (tDeviceUpload.getUploadJob().getJobId() == pJobId) {
                throw new FUploadException("Remove job failed, currently running!");
            }
        }
        // For all uploads in upload list ...
        final Iterator<DeviceUpload> tDeviceUploadIterator = deviceUploads.iterator();
        while (tDeviceUploadIterator.hasNext()) {
            // ... if upload job is same to searched upload job ...
            if (tDeviceUploadIterator.next().getUploadJob().getJobId() == pJobId) {
                // ... remove upload from upload list.
                tDeviceUploadIterator.remove();
            }
        }
        // Delete upload job from database.
        mUploadJobDao.deleteByKey(pJobId);
    }

    // Abort all upload tasks of the job.
    public IUploadJob abortJob(final int pJobId) throws FUploadException {
        // If upload job not found ...
        IUploadJob tJob = findJob(pJobId);
        if (null == tJob) {
            throw new FUploadException("Abort job failed, not found!");
        }
        // ... For all upload tasks of upload job ...
        for (final IUploadTask tTask : tJob.getTasks()) {
            // ... abort upload task, if it is still in the upload queue.
            if (findUpload(tTask.getTaskId()) != null) {
                abortTask(tTask);
            }
        }
        return tJob;
    }

    public final IUploadJob restartJob(final int pJobId) throws FUploadException {
        // If upload job not found ...
        IUploadJob tJob = findJob(pJobId);
        if (null == tJob) {
            throw new FUploadException("Abort job failed, not found!");
        }
        // Stops at the first task that fails to restart; tasks restarted before it stay queued.
        for (final IUploadTask tTask : tJob.getTasks()) {
            if (tTask.isRestartable()) {
                restartTask(tJob, tTask);
            }
        }
        return tJob;
    }

    public DeviceUpload findUpload(final long pTaskId) {
        for (final DeviceUpload tDeviceUpload : deviceUploads) {
            if (tDeviceUpload.getUploadTask().getTaskId() == pTaskId) {
                return tDeviceUpload;
            }
        }
        return null;
    }

    // Abort upload task.
    public DeviceUpload abortTask(final IUploadTask pTask) throws FUploadException {
        if (pTask == null) {
            throw new FUploadException("upload task must be not null");
        }

        return abortTask(pTask.getTaskId());
    }

    // Abort upload task.
    public DeviceUpload abortTask(final long pTaskId) throws FUploadException {
        // If upload task not found ...
        final DeviceUpload tDeviceUpload = findUpload(pTaskId);
        if (null == tDeviceUpload) {
            throw new FUploadException("No task with ID [" + pTaskId + "] found");
        }
        // If upload task is currently running ...
        if (tDeviceUpload.isRunning()) {
            // ... abort upload task.
            tDeviceUpload.abort();
        }
        // If upload task is not running ...
        else {
            // ... mark task in database as aborted ...
            mUploadSupport.markUploadTaskAborted(tDeviceUpload.getUploadJob(), tDeviceUpload.getUploadTask());
            // ... and remove task from upload queue.
            deviceUploads.remove(tDeviceUpload);
        }
        return tDeviceUpload;
    }

    // Restart upload task.
    public DeviceUpload restartTask(final long pTaskId) throws FUploadException {
        // If upload task is running ...
        DeviceUpload tDeviceUpload = findUpload(pTaskId);
        // Any queue entry counts, whether waiting or running.
        if (null != tDeviceUpload) {
            throw new FUploadException("Upload task with ID [" + pTaskId + "] is in progress");
        }
        // Get upload task from DB and check for existence.
        final IUploadTask tTask = mUploadTaskDao.findByKey(pTaskId);
        if (tTask == null) {
            throw new FUploadException("Upload task with ID [" + pTaskId + "] not found");
        }
        // If upload job not found ...
        IUploadJob tJob = findJob(tTask.getJobId());
        if (null == tJob) {
            // ... get upload job from database ...
            tJob = mUploadJobDao.findByKey(tTask.getJobId());
            // ... or thrown an exception if job is also not found in DB.
            if (null == tJob) {
                throw new FUploadException("Upload job with ID [" + tTask.getJobId() + "] not found");
            }
            // If job found in database, add upload task to job.
            tJob.addTask(tTask);
        }
        return restartTask(tJob, tTask);
    }

    // Restart task
    public final DeviceUpload restartTask(final IUploadJob pJob, final IUploadTask pTask) throws FUploadException {
        // Queued before the reset, so a task already in the queue is never reset.
        DeviceUpload deviceUpload = addUpload(pJob, pTask);
        if (deviceUpload == null) {
            throw new FUploadException("Upload task with ID [" + pTask.getTaskId() + "] is in progress");
        }
        // Reset upload task
        mUploadSupport.resetUploadTask(pJob, pTask);
        // Start upload
        startUpload();
        return deviceUpload;
    }

    public void removeTask(final long pTaskId) throws FUploadException {
        // If upload task is running ...
        if (null != findUpload(pTaskId)) {
            // Refuses while the task is queued, whether waiting or running.
            throw new FUploadException("Upload task with ID [" + pTaskId + "] is in progress");
        }
        // Get the upload job object from database.
        final IUploadJob tJob = mUploadJobDao.findByTaskId(pTaskId);
        // Remove upload task from upload job, and if successful ...
        if (tJob.removeTask(pTaskId)) {
            // Delete upload task from database.
            mUploadTaskDao.deleteByKey(pTaskId);
            // If upload job contains no more upload tasks ...
            if (tJob.getTasks().size() == 0) {
                try {
                    // ... remove upload job from database.
                    removeJob(tJob.getJobId());
                }
                catch (final FUploadException tException) {
                    throw new FUploadException("Failed to remove job.");
                }
            }
            else {
                // ... and store upload job with updated list of upload tasks.
                mUploadSupport.updateJob(tJob);
            }
        }
        else {
            throw new FUploadException("Upload task with ID [" + pTaskId + "] not found on job");
        }
    }

    // Start runnable uploads as long as the upload maximum is not reached.
    synchronized void startUpload() {
        mLogger.debug("Check for new upload ...");
        // If the number of running uploads reaches it's maximum ...
        if (mRunningUploads.size() >= getMaxUploads()) {
            mLogger.debug("    ... maximum count of uploads running.");
            return;
        }
        mLogger.debug("    ... searching next upload task ...");
        // Get the next upload from upload list that is runnable.
        final DeviceUpload deviceUpload = findNextUpload();
        // If no upload to run found ...
        if (null == deviceUpload) {
            mLogger.debug("    ... no runnable uploads found.");
            return;
        }
        // If a runnable device was found, init the upload ...
        deviceUpload.prepare();
        // Add upload to running uploads map.
        mRunningUploads.put(deviceUpload.getImei(), deviceUpload);
        // Start upload ...
        deviceUpload.start();
        mLogger.debug("    ... new upload for IMEI [{}] started.", deviceUpload.getImei());
        // Trigger to check for next runnable device upload ...
        startUpload();
    }

    public void cancelUpload(final long pImei) {
        mLogger.debug("Canceling uploads for IMEI [{}] ...", pImei);

        // Only a running upload is touched; waiting entries for the IMEI stay queued.
        final DeviceUpload tDeviceUpload = mRunningUploads.get(Long.valueOf(pImei));
        if (tDeviceUpload == null || !tDeviceUpload.isRunning()) {
            mLogger.debug("    ... no running uploads found.");
            return;
        }
        tDeviceUpload.abort();
        mLogger.debug("    ... upload interrupted.");
    }

    public synchronized void finishUpload(final DeviceUpload deviceUpload) {
        mLogger.debug("Finishing upload for IMEI [{}] ...", deviceUpload.getImei());
        // Remove upload job from running list
        mRunningUploads.remove(Long.valueOf(deviceUpload.getImei()));

        deviceUpload.finish();

        if (deviceUpload.isComplete()) {
            deviceUploads.remove(deviceUpload);
        }

        // Fills the slot this upload freed.
        startUpload();
    }

    public void setUploadObserverFactory(final ObjectFactory<FAbstractUploadObserver> pUploadObserverFactory) {
        mUploadObserverFactory = pUploadObserverFactory;
        if (null != mUploadObserverFactory) {
            // getObject is called just to log the class, which may create an observer instance.
            mLogger.debug("observer class set to: {}", mUploadObserverFactory.getObject().getClass().getName());
        }
    }

    public final void setSessionManager(final FServerSessionManager pSessionManager) {
        mSessionManager = pSessionManager;
    }

    public final void setResourceManager(final FResourceManager pResourceManager) {
        mResourceManager = pResourceManager;
        // Each call registers this manager again as a resource listener.
        mResourceManager.addResourceListener(this);
    }

    public void setUploadSupport(final FUploadSupport pUploadSupport) {
        mUploadSupport = pUploadSupport;
    }

    public final void setUploadJobFactory(final ObjectFactory<IUploadJob> pUploadJobFactory) {
        mUploadJobFactory = pUploadJobFactory;
    }

    public final void setUploadJobDao(final IUploadJobDao pUploadJobDao) {
        mUploadJobDao = pUploadJobDao;
    }

    public void setUploadTaskDao(final IUploadTaskDao pUploadTaskDao) {
        mUploadTaskDao = pUploadTaskDao;
    }

    public final Set<IUploadJob> getUploadJobs() {
        final Set<IUploadJob> tUploadJobs = new HashSet<>();

        for (final DeviceUpload tDeviceUpload : deviceUploads) {
            // Each job is collected once, as decided by its equals and hashCode.
            if (!tUploadJobs.contains(tDeviceUpload.getUploadJob())) {
                tUploadJobs.add(tDeviceUpload.getUploadJob());
            }
        }

        return tUploadJobs;
    }

    public Set<DeviceUpload> getUploads() {
        // A read-only view that reflects later changes to the queue.
        return Collections.unmodifiableSet(deviceUploads);
    }

    // With this attribute, one can set and read the number of maximum concurrent uploads.
    @ManagedAttribute(description = "Maximum number of concurrent uploads.")
    public int getMaxUploads() {
        return mMaxUploads;
    }

    @ManagedAttribute(description = "Setup the maximum number of concurrent uploads.")
    public void setMaxUploads(final int pMaxUploads) {
        mMaxUploads = pMaxUploads;
        mLogger.info("Number of maximum concurrent uploads changed to {}", pMaxUploads);
    }

    @ManagedAttribute(description = "Will be an upload retried automatically after a failure. (NOT SUPPORTED YET)")
    public boolean isAutoRetry() {
        return mAutoRetry;
    }

    @ManagedAttribute(description = "Define whether an upload should be retried automatically after a failure. (NOT SUPPORTED YET)")
    public void setAutoRetry(final boolean pAutoRetry) {
        mAutoRetry = pAutoRetry;
        mLogger.info(mAutoRetry ? "Upload auto retry enabled" : "Upload auto retry disabled");
    }

    @ManagedAttribute(description = "Will be an upload resumed automatically after a server shutdown (NOT SUPPORTED YET)")
    public boolean isAutoResume() {
        return mAutoResume;
    }

    @ManagedAttribute(description = "Define whether an upload should be resumed automatically after a server shutdown (NOT SUPPORTED YET)")
    public void setAutoResume(final boolean pAutoResume) {
        mAutoResume = pAutoResume;
        mLogger.info(mAutoResume ? "Upload auto resume enabled" : "Upload auto resume disabled");
    }

    @ManagedAttribute(description = "Interval between failed upload and auto retry, if enabled (milliseconds)")
    public long getRetryInterval() {
        return mRetryInterval;
    }

    @ManagedAttribute(description = "Define interval between failed upload and auto retry (milliseconds). Auto retry must be enabled!")
    public void setRetryInterval(final long pRetryInterval) {
        mRetryInterval = pRetryInterval;
        // Integer division, so 1500 ms is logged as 1 second.
        mLogger.info("Interval between failed upload and auto retry changed to {} seconds.", mRetryInterval / 1000);
    }

    //== PRIVATE METHODS ===============================================================================================

    // Get all upload jobs from database and add the unfinished ones to the upload manager.
    private void loadOnStartup() {
        // Get all upload jobs from database ...
        List<IUploadJob> tJobs = mUploadJobDao.findAll();
        mLogger.info("\tfound {} jobs in database", tJobs.size());

        // ... for all jobs still in database ...
        for (IUploadJob tJob : tJobs) {
            // if job is not finished ...
            if (!tJob.isComplete()) {
                // A job that cannot be queued is logged and skipped, so one bad job does not stop
                // the others. Each addJob call also tries to start uploads.
                try {
                    // ... and add job to upload list and start upload.
                    addJob(tJob);
                }
                catch (final FUploadException tException) {
                    mLogger.error("failed to add uplod job", tException);
                }
            }
        }
    }

    // Run through entire upload list for new upload tasks that can be run.
    private DeviceUpload findNextUpload() {
        // Create a list of devices that are blocked because of a device upload is in progress.
        // It's needed because a device must only be upload after a defined period.
        final Set<Long> tBlockedDevices = new HashSet<>();

        // Check if device upload list is empty ...
        if (deviceUploads.isEmpty()) {
            mLogger.debug("        ... no uploads left.");
        }
        // For each upload in the upload list ...
        final Iterator<DeviceUpload> tDeviceUploadIterator = deviceUploads.iterator();
        while (tDeviceUploadIterator.hasNext()) {
            final DeviceUpload deviceUpload = tDeviceUploadIterator.next();
            // If device upload is running ...
            if (deviceUpload.isRunning()) {
                mLogger.debug("        ... skipping upload with taskid [{}], task currently running.", deviceUpload.getUploadTask().getTaskId());
                continue;
            }
            // If upload task is already complete ...
            if (deviceUpload.isComplete()) {
                // ... remove upload task from upload list.
                mLogger.debug("        ... skipping complete upload with taskid [{}].", deviceUpload.getUploadTask().getTaskId());
                // Removing through the iterator keeps the scan valid while completed entries are
                // dropped.
                tDeviceUploadIterator.remove();
                continue;
            }
            // If a upload task exists for a device that exists in running uploads list ...
            if (mRunningUploads.containsKey(Long.valueOf(deviceUpload.getImei()))) {
                mLogger.debug("        ... skipping task for IMEI [{}], currently upload in progress.", deviceUpload.getImei());
                // ... skip device (new uploads must be waiting that old one finished).
                continue;
            }
            // If device is exclusively blocked by a upload task ...
            if (tBlockedDevices.contains(Long.valueOf(deviceUpload.getImei()))) {
                mLogger.debug("        ... skipping task for IMEI [{}], device blocked with waiting upload.", deviceUpload.getImei());
                // ... skip device (new upload tasks for this device must be waiting that old one finished).
                continue;
            }
            // Check if a session for upload device exists.
            // If no session exists, skip this job, to prevent blocking of a faulty device.
            FAbstractServerSession tSession = mSessionManager.getServerSession(Long.valueOf(deviceUpload.getImei()));
            if (tSession == null) {
                mLogger.debug("        ... skipping task for IMEI [{}], no server session found.", deviceUpload.getImei());
                // ... skip device (new job must be running later).
                continue;
            }
            // If upload task for this device must be delayed ...
            if (deviceUpload.getUploadTask().getRetry() >= 1 && deviceUpload.getNextUploadTime() > System.currentTimeMillis()) {
                mLogger.debug("        ... skipping task for IMEI [{}], blocking until end of upload delay.", deviceUpload.getImei());
                // ... save the device IMEI this device in blocked list ...
                tBlockedDevices.add(Long.valueOf(deviceUpload.getImei()));
                // ... skip this device (new upload tasks for this device must be waiting that old one finished).
                continue;
            }
            // If resource file for upload task not exists ...
            if (mResourceManager.getResource(deviceUpload.getUploadJob().getResourceKey()) == null) {
                mLogger.debug("        ... skipping task, resource [{}] is not available.", deviceUpload.getUploadJob().getResourceKey());
                // ... skip upload task, because it's not runnable.
                continue;
            }
            // if upload task can be started ...
            return deviceUpload;
        }
        // If no more runnable upload task found ...
        return null;
    }
}
