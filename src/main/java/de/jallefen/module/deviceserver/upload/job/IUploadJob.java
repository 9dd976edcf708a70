/*
 * Contract for an upload job, joining the persistable entity interface with the upload service's
 * UploadJob type; FUploadJob implements it. The two default methods turn the numeric ID and the
 * enum state into the service's strings: job ID 42 gives "42", and state RUNNING gives "RUNNING",
 * because EUploadJobState does not override toString. Beyond that, the interface covers task
 * creation and lookup, aggregate progress and completion, and the upload settings both as single
 * fields and as one FUploadConfig.
 */
package de.jallefen.module.deviceserver.upload.job;

import de.jallefen.entity.persistence.IPersistableEntity;
import de.jallefen.module.deviceserver.service.device.upload.UploadJob;
import de.jallefen.module.deviceserver.upload.FUploadConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface IUploadJob extends IPersistableEntity, UploadJob
{
   /** @return the job ID as the upload service names it */
   default String getId() { return String.valueOf(getJobId()); }

   /** @return the job's state as the upload service names it */
   default String getUploadState() { return String.valueOf(getState()); }

   /**
    * Returns a task carrying this job's ID, but does not add it to the job.
    */
   FUploadTask createTask();
   
   /**
    * Creates a task for the given IMEI and adds it, replacing any task already stored for that
    * IMEI.
    */
   FUploadTask addNewTask(long pImei);
   
   void addTask(IUploadTask pTask);
   
   boolean removeTask(long pTaskId);
   
   IUploadTask getTask(long pTaskId);
   
   List<IUploadTask> getUnfinishedTasks();
   
   FUploadConfig getUploadConfig();
   
   void setUploadConfig(FUploadConfig pUploadConfig);
   
   /**
    * True when every task is flagged complete, and also when there are no tasks.
    */
   boolean isComplete();

   double getProgress();

   int getProgressInPercent();
   
   long getLastUpdated();

   int getJobId();

   void setJobId(int pJobId);

   String getResourceKey();

   void setResourceKey(String pResourceKey);

   String getResourceName();

   void setResourceName(String pResourceName);

   EUploadJobState getState();
   
   void setState(EUploadJobState pState);

   long getCreated();

   void setCreated(long pCreated);

   long getStarted();

   void setStarted(long pStarted);

   long getFinished();

   void setFinished(long pFinished);

   int getMaxRetries();

   void setMaxRetries(byte pMaxRetries);

   byte getSlots();

   void setSlots(byte pSlots);

   int getPacketSize();

   void setPacketSize(int pPacketSize);

   int getTimeout();

   void setTimeout(int pTimeout);

   int getUploadRetries();

   void setUploadRetries(int pUploadRetries);

   long getUploadDelay();

   void setUploadDelay(long pUploadDelay);

   boolean isKeepConfig();
   
   void setKeepConfig(boolean pKeepConfig);
   
   /**
    * A copy of the current tasks, not a live view.
    */
   Collection<IUploadTask> getTasks();

   void setTasks(ArrayList<FUploadTask> pTasks);
}
