/*
 * Contract for one upload task as the job code and the persistence layer see it; FUploadTask
 * implements it. Beyond plain accessors it offers the message log, the restart check, progress in
 * whole percent, and the string form of the packet array.
 */
package de.jallefen.module.deviceserver.upload.job;

import de.jallefen.entity.persistence.IPersistableEntity;

public interface IUploadTask extends IPersistableEntity
{
   /**
    * Replaces the current message and adds it to the front of the message log.
    */
   void addMessage(String pMessage);
   
   boolean isRestartable();
   
   int getProgressInPercent();

   long getTaskId();

   void setTaskId(long pTaskId);

   int getJobId();

   void setJobId(int pJobId);

   long getImei();

   void setImei(long pImei);

   EUploadState getState();

   void setState(EUploadState pState);

   int getRetry();

   void setRetry(int pRetry);

   boolean isComplete();

   void setComplete(boolean pComplete);

   long getCreated();

   void setCreated(long pCreated);

   long getStarted();

   void setStarted(long pStarted);

   long getFinished();

   void setFinished(long pFinished);

   long getLastUpdated();

   void setLastUpdated(long pLastUpdated);

   double getProgress();

   void setProgress(double pProgress);

   String getMessage();

   void setMessage(String pMessage);

   String getMessageParams();

   void setMessageParams(String pMessageParams);

   int[] getPackets();

   void setPackets(int[] pPackets);

   /**
    * The digit-string form of getPackets that the mapper stores in the packets column; null when
    * there are no packets.
    */
   String getPacketsValue();

   void setPacketsValue(String pValue);

   String getMessageLog();

   void setMessageLog(String pMessageLog);
   
   String getFormattedMessageLog();
}
