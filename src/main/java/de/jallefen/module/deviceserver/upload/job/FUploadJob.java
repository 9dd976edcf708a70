/*
 * A persistable upload job in the "uploadjobs" table that holds the upload settings and a map of
 * its tasks, one per device IMEI. New tasks come from createTask and addNewTask, which give them
 * this job's ID and creation time. The mapper loads and stores the one-to-many relation through
 * createTask, getTasks and setTasks. Completion, progress and last-update time are computed from
 * the tasks on each call and are never stored on the job. getUploadConfig and setUploadConfig
 * convert the settings fields to and from FUploadConfig.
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

@AMappable(FieldMode=EFieldMode.ANNOTATED)
@APersistable(Table=FUploadJob.UPLOADJOB_TABLE)
public class FUploadJob extends FPersistableEntity implements IUploadJob
{
   protected FLogger mLogger=FLoggerFactory.getLogger(getClass());
   
   public static final String UPLOADJOB_TABLE="uploadjobs";

   /**
    * Column names, each matching the Column attribute of the field below with the same name.
    */
   public static final String UPLOADJOB_FIELD_JOBID="jobid";
   public static final String UPLOADJOB_FIELD_RESOURCEKEY="resourcekey";
   public static final String UPLOADJOB_FIELD_RESOURCENAME="resourcename";
   public static final String UPLOADJOB_FIELD_STATE="state";
   public static final String UPLOADJOB_FIELD_CREATED="created";
   public static final String UPLOADJOB_FIELD_STARTED="started";
   public static final String UPLOADJOB_FIELD_FINISHED="finished";
   public static final String UPLOADJOB_FIELD_SLOTS="slots";
   public static final String UPLOADJOB_FIELD_MAXRETRIES="maxretries";
   public static final String UPLOADJOB_FIELD_PACKETSIZE="packetsize";
   public static final String UPLOADJOB_FIELD_TIMEOUT="timeout";
   public static final String UPLOADJOB_FIELD_UPLOADRETRIES="uploadretries";
   public static final String UPLOADJOB_FIELD_UPLOADDELAY="uploaddelay";
   public static final String UPLOADJOB_FIELD_KEEPCONFIG="keepconfig";
   
   @AMappableField
   @APersistableField(Column="jobid")
   @APersistableKey(KeyMode=EKeyMode.AUTO)
   private int mJobId;
   
   @AMappableField
   @APersistableField(Column="resourcekey")
   private String mResourceKey;
   
   @AMappableField
   @APersistableField(Column="resourcename")
   private String mResourceName;
   
   @AMappableField
   @APersistableField(Column="state")
   private EUploadJobState mState=EUploadJobState.NEW;
   
   @AMappableField
   @APersistableField(Column="created")
   private long mCreated;
   
   @AMappableField
   @APersistableField(Column="started")
   private long mStarted;
   
   @AMappableField
   @APersistableField(Column="finished")
   private long mFinished;
   
   @AMappableField
   @APersistableField(Column="maxretries")
   private byte mMaxRetries;
   
   @AMappableField
   @APersistableField(Column="slots")
   private byte mSlots;
   
   @AMappableField
   @APersistableField(Column="packetsize")
   private int mPacketSize;
   
   @AMappableField
   @APersistableField(Column="timeout")
   private int mTimeout;

   @AMappableField
   @APersistableField(Column="uploadretries")
   private int mUploadRetries;
   
   @AMappableField
   @APersistableField(Column="uploaddelay")
   private long mUploadDelay;
   
   @AMappableField
   @APersistableField(Column="keepconfig")
   private boolean mKeepConfig;
   
   @AMappableField(Getter="getTasks", Setter="setTasks", FactoryMethod="createTask", Type=ArrayList.class)
   @APersistableRelation(Optional=true, RelationType=ERelationType.ONE_TO_MANY)
   private Map<Long, IUploadTask> mTasks;
   
   public FUploadJob()
   {
      // ConcurrentHashMap iterators never throw ConcurrentModificationException, so the loops
      // below can run while tasks are added. The map rejects null values, so a null task cannot be
      // added.
      mTasks=new ConcurrentHashMap<Long, IUploadTask>();
   }
   
   /**
    * Also the factory method named in the mapping annotation. The task returned here is not yet in
    * the map; addNewTask or addTask puts it there.
    */
   public FUploadTask createTask()
   {
      FUploadTask tTask=new FUploadTask(mJobId);
      return tTask;
   }
   
   /**
    * The IMEI is set before addTask because that is the map key. The task's creation time is
    * copied from the job, and its last-update time starts equal to it, so a fresh job's
    * getLastUpdated equals its creation time.
    */
   public FUploadTask addNewTask(long pImei)
   {
      FUploadTask tTask=createTask();
      tTask.setImei(pImei);
      tTask.setCreated(getCreated());
      tTask.setLastUpdated(tTask.getCreated());
      addTask(tTask);
      return tTask;
   }
   
   /**
    * Replaces any task already stored for the same IMEI.
    */
   public void addTask(IUploadTask pTask)
   {
      mTasks.put(pTask.getImei(), pTask);
   }
   
   /**
    * Linear scan over the values; it removes only the first task whose ID matches, through the
    * iterator that the values view supports. Returns false if no task matched.
    */
   public boolean removeTask(long pTaskId)
   {
      Iterator<IUploadTask> tUploadTaskIterator=mTasks.values().iterator();
      while(tUploadTaskIterator.hasNext())
         if(tUploadTaskIterator.next().getTaskId()==pTaskId)
         {
            tUploadTaskIterator.remove();
            return true;
         }
      return false;
   }
   
   /**
    * Linear scan by task ID; returns null when no task matches.
    */
   public IUploadTask getTask(long pTaskId)
   {
      for(IUploadTask tTask : mTasks.values())
         if(tTask.getTaskId()==pTaskId)
            return tTask;
      return null;
   }
   
   /**
    * Builds a new list on each call, so adding to or removing from it leaves the job's tasks
    * untouched.
    */
   public List<IUploadTask> getUnfinishedTasks()
   {
      List<IUploadTask> tTasks=new ArrayList<IUploadTask>();
      for(IUploadTask tTask : mTasks.values())
         if(!tTask.isComplete())
            tTasks.add(tTask);
      return tTasks;
   }
   
   public FUploadConfig getUploadConfig()
   {
      // A new config object is built from the current fields on every call.
      return new FUploadConfig(mSlots, mPacketSize, mTimeout, mMaxRetries, mKeepConfig, mUploadRetries, mUploadDelay);
   }
   
   /**
    * Copies all seven settings; the argument must not be null.
    */
   public void setUploadConfig(FUploadConfig pUploadConfig)
   {
      setMaxRetries(pUploadConfig.getMaxRetries());
      setPacketSize(pUploadConfig.getPacketSize());
      setSlots(pUploadConfig.getSlots());
      setTimeout(pUploadConfig.getTimeout());
      setKeepConfig(pUploadConfig.isKeepConfig());
      setUploadRetries(pUploadConfig.getUploadRetries());
      setUploadDelay(pUploadConfig.getUploadDelay());
   }
   
   /**
    * The flags are ANDed together, so a job with no tasks counts as complete. Tasks flagged true,
    * true and false give false.
    */
   public boolean isComplete()
   {
      boolean tComplete=true;
      for(IUploadTask tUploadTask : mTasks.values())
         tComplete&=tUploadTask.isComplete();
      return tComplete;
   }

   /**
    * The plain mean of the task fractions: tasks at 0.5 and 1.0 give 0.75. With no tasks this is
    * 0.0/0, which is NaN.
    */
   public double getProgress()
   {
      double tProgress=0.0;
      for(IUploadTask tUploadTask : mTasks.values())
         tProgress+=tUploadTask.getProgress();
      return tProgress/mTasks.size();
   }

   public int getProgressInPercent() 
   {
      // 0.75 gives 75. The NaN from a job with no tasks rounds to 0, because Math.round(NaN)
      // returns 0.
      return (int)Math.round((getProgress()*100)); 
   }
   
   /**
    * The latest last-update time among the tasks; 0 when there are no tasks. The job has no
    * lastupdated column of its own.
    */
   public long getLastUpdated()
   {
      long tLastUpdated=0;
      for(IUploadTask tUploadTask : mTasks.values())
         if(tUploadTask.getLastUpdated()>tLastUpdated)
            tLastUpdated=tUploadTask.getLastUpdated();
      return tLastUpdated;
   }

   public final int getJobId()
   {
      return mJobId;
   }

   public final void setJobId(int pJobId)
   {
      mJobId=pJobId;
   }

   public final String getResourceKey()
   {
      return mResourceKey;
   }

   public final void setResourceKey(String pResourceKey)
   {
      mResourceKey=pResourceKey;
   }

   public final String getResourceName()
   {
      return mResourceName;
   }

   public final void setResourceName(String pResourceName)
   {
      mResourceName=pResourceName;
   }

   public EUploadJobState getState()
   {
      return mState;
   }

   public void setState(EUploadJobState pState)
   {
      mState=pState;
   }

   public final long getCreated()
   {
      return mCreated;
   }

   public final void setCreated(long pCreated)
   {
      mCreated=pCreated;
   }

   public final long getStarted()
   {
      return mStarted;
   }

   public final void setStarted(long pStarted)
   {
      mStarted=pStarted;
   }

   public final long getFinished()
   {
      return mFinished;
   }

   public final void setFinished(long pFinished)
   {
      mFinished=pFinished;
   }

   public int getMaxRetries()
   {
      return mMaxRetries;
   }

   public void setMaxRetries(byte pMaxRetries)
   {
      mMaxRetries=pMaxRetries;
   }

   public byte getSlots()
   {
      return mSlots;
   }

   public void setSlots(byte pSlots)
   {
      mSlots=pSlots;
   }

   public int getPacketSize()
   {
      return mPacketSize;
   }

   public void setPacketSize(int pPacketSize)
   {
      mPacketSize=pPacketSize;
   }

   public int getTimeout()
   {
      return mTimeout;
   }

   public void setTimeout(int pTimeout)
   {
      mTimeout=pTimeout;
   }

   public final int getUploadRetries()
   {
      return mUploadRetries;
   }

   public final void setUploadRetries(int pUploadRetries)
   {
      mUploadRetries=pUploadRetries;
   }

   public final long getUploadDelay()
   {
      return mUploadDelay;
   }

   public final void setUploadDelay(long pUploadDelay)
   {
      mUploadDelay=pUploadDelay;
   }

   public final boolean isKeepConfig()
   {
      return mKeepConfig;
   }
   
   public final void setKeepConfig(boolean pKeepConfig)
   {
      mKeepConfig=pKeepConfig;
   }
   
   /**
    * Returns a new list, so callers can iterate over it or change it without affecting the map.
    */
   public final synchronized Collection<IUploadTask> getTasks()
   {
      return new ArrayList<IUploadTask>(mTasks.values());
   }

   /**
    * Replaces all tasks and keys them again by IMEI. If two tasks in the list share an IMEI, the
    * later one is kept.
    */
   public void setTasks(ArrayList<FUploadTask> pTasks)
   {
      mTasks.clear();
      for(FUploadTask tTask : pTasks)
         mTasks.put(tTask.getImei(), tTask);
   }
}
