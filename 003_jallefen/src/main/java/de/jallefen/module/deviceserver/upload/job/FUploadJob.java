/*
 * Holds one persisted upload job: its transfer settings, timestamps, state and a map of per-device
 * tasks keyed by IMEI. The persistence and mapping annotations tie each marked field to a column
 * of the uploadjobs table, and they reach the tasks as a one-to-many relation through getTasks,
 * setTasks and createTask. Job status is worked out from the tasks on each call, for completion,
 * average progress and latest update, and none of it is stored. getUploadConfig and
 * setUploadConfig move the seven transfer settings into and out of one FUploadConfig object.
 * Lookups by task id scan the map values, because the map key is the IMEI.
 */
package de.jallefen.module.deviceserver.upload.job;

import de.jallefen.entity.persistence.FPersistableEntity;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.EKeyMode;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.mapping.persistence.annotations.APersistableKey;
import de.jallefen.mapping.persistence.annotations.APersistableRelation;
import de.jallefen.mapping.persistence.relation.ERelationType;
import de.jallefen.module.deviceserver.upload.FUploadConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only fields marked AMappableField are mapped, and the entity is stored in the table named by
 * UPLOADJOB_TABLE.
 */
@AMappable(FieldMode = EFieldMode.ANNOTATED)
@APersistable(Table = FUploadJob.UPLOADJOB_TABLE)
public class FUploadJob extends FPersistableEntity implements IUploadJob {
	public static final String UPLOADJOB_TABLE = "uploadjobs";

	/**
	 * Each column constant is used by one field's APersistableField annotation below, so changing
	 * a constant changes the column that field is stored in.
	 */
	public static final String UPLOADJOB_FIELD_JOBID = "jobid";

	public static final String UPLOADJOB_FIELD_RESOURCEKEY = "resourcekey";

	public static final String UPLOADJOB_FIELD_RESOURCENAME = "resourcename";

	public static final String UPLOADJOB_FIELD_STATE = "state";

	public static final String UPLOADJOB_FIELD_CREATED = "created";

	public static final String UPLOADJOB_FIELD_STARTED = "started";

	public static final String UPLOADJOB_FIELD_FINISHED = "finished";

	public static final String UPLOADJOB_FIELD_SLOTS = "slots";

	public static final String UPLOADJOB_FIELD_MAXRETRIES = "maxretries";

	public static final String UPLOADJOB_FIELD_PACKETSIZE = "packetsize";

	public static final String UPLOADJOB_FIELD_TIMEOUT = "timeout";

	public static final String UPLOADJOB_FIELD_UPLOADRETRIES = "uploadretries";

	public static final String UPLOADJOB_FIELD_UPLOADDELAY = "uploaddelay";

	public static final String UPLOADJOB_FIELD_KEEPCONFIG = "keepconfig";

	protected FLogger mLogger = FLoggerFactory.getLogger(getClass());

	/**
	 * The persistence layer assigns this key (EKeyMode.AUTO), and createTask copies whatever value
	 * it holds at that moment.
	 */
	@AMappableField
	@APersistableField(Column = UPLOADJOB_FIELD_JOBID)
	@APersistableKey(KeyMode = EKeyMode.AUTO)
	private int mJobId;

	@AMappableField
	@APersistableField(Column = UPLOADJOB_FIELD_RESOURCEKEY)
	private String mResourceKey;

	@AMappableField
	@APersistableField(Column = UPLOADJOB_FIELD_RESOURCENAME)
	private String mResourceName;

	/**
	 * A new job starts in NEW and stays there until setState changes it.
	 */
	@AMappableField
	@APersistableField(Column = UPLOADJOB_FIELD_STATE)
	private EUploadJobState mState = EUploadJobState.NEW;

	@AMappableField
	@APersistableField(Column = UPLOADJOB_FIELD_CREATED)
	private long mCreated;

	@AMappableField
	@APersistableField(Column = UPLOADJOB_FIELD_STARTED)
	private long mStarted;

	@AMappableField
	@APersistableField(Column = UPLOADJOB_FIELD_FINISHED)
	private long mFinished;

	/**
	 * Stored as a byte, so setMaxRetries and setSlots take values only in -128..127, and
	 * getMaxRetries widens the value to int.
	 */
	@AMappableField
	@APersistableField(Column = UPLOADJOB_FIELD_MAXRETRIES)
	private byte mMaxRetries;

	@AMappableField
	@APersistableField(Column = UPLOADJOB_FIELD_SLOTS)
	private byte mSlots;

	@AMappableField
	@APersistableField(Column = UPLOADJOB_FIELD_PACKETSIZE)
	private int mPacketSize;

	@AMappableField
	@APersistableField(Column = UPLOADJOB_FIELD_TIMEOUT)
	private int mTimeout;

	@AMappableField
	@APersistableField(Column = UPLOADJOB_FIELD_UPLOADRETRIES)
	private int mUploadRetries;

	@AMappableField
	@APersistableField(Column = UPLOADJOB_FIELD_UPLOADDELAY)
	private long mUploadDelay;

	@AMappableField
	@APersistableField(Column = UPLOADJOB_FIELD_KEEPCONFIG)
	private boolean mKeepConfig;

	/**
	 * Tasks are keyed by device IMEI, so a job holds at most one task per device, and the mapper
	 * reads and writes them as a list through getTasks and setTasks.
	 */
	@AMappableField(Type = ArrayList.class, Getter = "getTasks", Setter = "setTasks", FactoryMethod = "createTask")
	@APersistableRelation(RelationType = ERelationType.ONE_TO_MANY, Optional = true)
	private Map<Long, IUploadTask> mTasks = new ConcurrentHashMap<>();

	@Override
	public FUploadTask createTask() {
		// The job id is passed by value, so a later setJobId does not reach tasks that already
		// exist.
		return new FUploadTask(mJobId);
	}

	@Override
	public FUploadTask addNewTask(final long pImei) {
		// The new task takes the job's creation time as both its created and last-updated stamps,
		// then goes into the map under its IMEI and replaces any earlier task for that device.
		FUploadTask tTask = createTask();
		tTask.setImei(pImei);
		tTask.setCreated(getCreated());
		tTask.setLastUpdated(tTask.getCreated());
		addTask(tTask);

		return tTask;
	}

	public void addTask(IUploadTask pTask) {
		mTasks.put(pTask.getImei(), pTask);
	}

	/**
	 * Scans the values for a matching task id because the map is keyed by IMEI, removes only the
	 * first match and returns false when no task has that id.
	 */
	public boolean removeTask(long pTaskId) {
		Iterator<IUploadTask> tUploadTaskIterator = mTasks.values().iterator();
		while (tUploadTaskIterator.hasNext()) {
			if (tUploadTaskIterator.next().getTaskId() == pTaskId) {
				tUploadTaskIterator.remove();
				return true;
			}
		}

		return false;
	}

	/**
	 * Linear search by task id that returns null when no task matches.
	 */
	public IUploadTask getTask(long pTaskId) {
		for (IUploadTask tTask : mTasks.values()) {
			if (tTask.getTaskId() == pTaskId) {
				return tTask;
			}
		}

		return null;
	}

	@Override
	public List<IUploadTask> getUnfinishedTasks() {
		// Builds a fresh list of the tasks not yet complete, and it is empty when all tasks are
		// complete or there are none.
		List<IUploadTask> tTasks = new ArrayList<>();
		for (IUploadTask tTask : mTasks.values()) {
			if (!tTask.isComplete()) {
				tTasks.add(tTask);
			}
		}

		return tTasks;
	}

	@Override
	public FUploadConfig getUploadConfig() {
		// Each call packs the current settings into a new FUploadConfig, and changes to that
		// object reach the job only when it is passed to setUploadConfig.
		return new FUploadConfig(mSlots, mPacketSize, mTimeout, mMaxRetries, mKeepConfig, mUploadRetries, mUploadDelay);
	}

	@Override
	public void setUploadConfig(FUploadConfig pUploadConfig) {
		// Copies all seven settings from the config and mirrors getUploadConfig.
		setMaxRetries(pUploadConfig.getMaxRetries());
		setPacketSize(pUploadConfig.getPacketSize());
		setSlots(pUploadConfig.getSlots());
		setTimeout(pUploadConfig.getTimeout());
		setKeepConfig(pUploadConfig.isKeepConfig());
		setUploadRetries(pUploadConfig.getUploadRetries());
		setUploadDelay(pUploadConfig.getUploadDelay());
	}

	@Override
	public boolean isComplete() {
		// Starts at true, so a job with no tasks counts as complete, and &= checks every task,
		// e.g. complete, incomplete, complete gives false.
		boolean tComplete = true;

		for (IUploadTask tUploadTask : mTasks.values()) {
			tComplete &= tUploadTask.isComplete();
		}

		return tComplete;
	}

	@Override
	public double getProgress() {
		// Mean of the tasks' progress values, e.g. tasks at 0.5, 1.0 and 0.0 sum to 1.5 and give
		// 0.5.
		double tProgress = 0;

		for (IUploadTask tUploadTask : mTasks.values()) {
			tProgress += tUploadTask.getProgress();
		}

		return tProgress / mTasks.size();
	}

	@Override
	public int getProgressInPercent() {
		// Scales the fraction to a rounded percentage: 0.456 becomes 45.6 and rounds to 46.
		return (int) Math.round(getProgress() * 100.0);
	}

	public long getLastUpdated() {
		// Latest lastUpdated among the tasks, or 0 when there are no tasks or none has a positive
		// stamp.
		long tLastUpdated = 0;

		for (IUploadTask tUploadTask : mTasks.values()) {
			if (tUploadTask.getLastUpdated() > tLastUpdated) {
				tLastUpdated = tUploadTask.getLastUpdated();
			}
		}

		return tLastUpdated;
	}

	/**
	 * @return the jobId
	 */
	public final int getJobId() {
		return mJobId;
	}

	/**
	 * @param pJobId
	 *            the jobId to set
	 */
	public final void setJobId(final int pJobId) {
		mJobId = pJobId;
	}

	/**
	 * @return the resourceKey
	 */
	public final String getResourceKey() {
		return mResourceKey;
	}

	/**
	 * @param pResourceKey
	 *            the resourcekey to set
	 */
	public final void setResourceKey(final String pResourceKey) {
		mResourceKey = pResourceKey;
	}

	/**
	 * @return the resourceName
	 */
	public final String getResourceName() {
		return mResourceName;
	}

	/**
	 * @param pResourceName
	 *            the resourceName to set
	 */
	public final void setResourceName(final String pResourceName) {
		mResourceName = pResourceName;
	}

	/**
	 * @return the state
	 */
	public EUploadJobState getState() {
		return mState;
	}

	/**
	 * @param pState
	 *            the state to set
	 */
	public void setState(EUploadJobState pState) {
		this.mState = pState;
	}

	/**
	 * @return the created
	 */
	public final long getCreated() {
		return mCreated;
	}

	/**
	 * @param pCreated
	 *            the created to set
	 */
	public final void setCreated(final long pCreated) {
		mCreated = pCreated;
	}

	/**
	 * @return the started
	 */
	public final long getStarted() {
		return mStarted;
	}

	/**
	 * @param pStarted
	 *            the started to set
	 */
	public final void setStarted(final long pStarted) {
		mStarted = pStarted;
	}

	/**
	 * @return the finished
	 */
	public final long getFinished() {
		return mFinished;
	}

	/**
	 * @param pFinished
	 *            the finished to set
	 */
	public final void setFinished(final long pFinished) {
		mFinished = pFinished;
	}

	public int getMaxRetries() {
		return mMaxRetries;
	}

	public void setMaxRetries(byte pMaxRetries) {
		this.mMaxRetries = pMaxRetries;
	}

	/**
	 * @return the slots
	 */
	public byte getSlots() {
		return mSlots;
	}

	/**
	 * @param pSlots
	 *            the slots to set
	 */
	public void setSlots(byte pSlots) {
		this.mSlots = pSlots;
	}

	/**
	 * @return the packet size
	 */
	public int getPacketSize() {
		return mPacketSize;
	}

	/**
	 * @param pPacketSize
	 *            the packet size to set
	 */
	public void setPacketSize(int pPacketSize) {
		this.mPacketSize = pPacketSize;
	}

	/**
	 * @return the timeout
	 */
	public int getTimeout() {
		return mTimeout;
	}

	/**
	 * @param pTimeout
	 *            the timeout to set
	 */
	public void setTimeout(int pTimeout) {
		this.mTimeout = pTimeout;
	}

	public final int getUploadRetries() {
		return mUploadRetries;
	}

	public final void setUploadRetries(int pUploadRetries) {
		this.mUploadRetries = pUploadRetries;
	}

	public final long getUploadDelay() {
		return mUploadDelay;
	}

	public final void setUploadDelay(long pUploadDelay) {
		this.mUploadDelay = pUploadDelay;
	}

	/**
	 * @return the keep config flag
	 */
	public final boolean isKeepConfig() {
		return mKeepConfig;
	}

	/**
	 * @param pKeepConfig
	 *            the keep config flag to set
	 */
	public final void setKeepConfig(boolean pKeepConfig) {
		this.mKeepConfig = pKeepConfig;
	}

	public final synchronized Collection<IUploadTask> getTasks() {
		// Returns a copy, so callers can iterate over it or change it without touching the job's
		// map.
		return new ArrayList<>(mTasks.values());
	}

	public void setTasks(ArrayList<FUploadTask> pTasks) {
		// Replaces all tasks and keys each one again by IMEI, so when two tasks share a device
		// only the later one in the list stays.
		mTasks.clear();
		for (FUploadTask tTask : pTasks) {
			mTasks.put(tTask.getImei(), tTask);
		}
	}
}
