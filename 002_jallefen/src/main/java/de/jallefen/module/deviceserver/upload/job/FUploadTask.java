/*
 * A persistable record of one upload to one device, identified by the device IMEI and the owning
 * job ID, and mapped field by field to the "uploadtasks" table through annotations. The int array
 * of packets is stored as a digit string by way of getPacketsValue and setPacketsValue. addMessage
 * sets the current message and also puts it at the front of a running log, which
 * getFormattedMessageLog passes through FHTMLEncoder for display. isRestartable combines the
 * separate completion flag with the FAILED or ABORTED state.
 */
package de.jallefen.module.deviceserver.upload.job;

import de.jallefen.entity.persistence.FPersistableEntity;
import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.EKeyMode;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.mapping.persistence.annotations.APersistableKey;
import de.jallefen.web.util.FHTMLEncoder;

@AMappable(FieldMode=EFieldMode.ANNOTATED)
@APersistable(Table=FUploadTask.UPLOADTASK_TABLE)
public class FUploadTask extends FPersistableEntity implements IUploadTask
{
   public static final String UPLOADTASK_TABLE="uploadtasks";
   
   /**
    * Column names; each matches the Column attribute of the field of the same name below, so
    * renaming a column means changing both.
    */
   public static final String UPLOADTASK_FIELD_TASKID="taskid";
   public static final String UPLOADTASK_FIELD_JOBID="jobid";
   public static final String UPLOADTASK_FIELD_IMEI="imei";
   public static final String UPLOADTASK_FIELD_STATE="state";
   public static final String UPLOADTASK_FIELD_RETRY="retry";
   public static final String UPLOADTASK_FIELD_COMPLETE="complete";
   public static final String UPLOADTASK_FIELD_CREATED="created";
   public static final String UPLOADTASK_FIELD_STARTED="started";
   public static final String UPLOADTASK_FIELD_FINISHED="finished";
   public static final String UPLOADTASK_FIELD_LASTUPDATED="lastupdated";
   public static final String UPLOADTASK_FIELD_PROGRESS="progress";
   public static final String UPLOADTASK_FIELD_MESSAGE="message";
   public static final String UPLOADTASK_FIELD_MESSAGEPARAMS="messageparams";
   public static final String UPLOADTASK_FIELD_PACKETS="packets";
   public static final String UPLOADTASK_FIELD_MESSAGELOG="messagelog";
   
   @AMappableField
   @APersistableField(Column="taskid")
   @APersistableKey(KeyMode=EKeyMode.AUTO)
   private long mTaskId;
   
   @AMappableField
   @APersistableField(Column="jobid")
   private int mJobId;
   
   @AMappableField
   @APersistableField(Column="imei")
   private long mImei;
   
   @AMappableField
   @APersistableField(Column="state")
   private EUploadState mState=EUploadState.NEW;
   
   @AMappableField
   @APersistableField(Column="retry")
   private int mRetry;
   
   @AMappableField
   @APersistableField(Column="complete")
   private boolean mComplete;
   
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
   @APersistableField(Column="lastupdated")
   private long mLastUpdated;
   
   @AMappableField
   @APersistableField(Column="progress")
   private double mProgress;
   
   @AMappableField
   @APersistableField(Column="message")
   private String mMessage;
   
   @AMappableField
   @APersistableField(Column="messageparams")
   private String mMessageParams;
   
   @AMappableField(Getter="getPacketsValue", Setter="setPacketsValue", Type=String.class)
   @APersistableField(Column="packets")
   private int[] mPackets;
   
   @AMappableField
   @APersistableField(Column="messagelog")
   private String mMessageLog;

   public FUploadTask()
   {
   }
   
   public FUploadTask(int pJobId)
   {
      this();
      mJobId=pJobId;
   }
   
   /**
    * Newest entry first, with entries separated by CR LF: with a log of "A", adding "B" gives
    * "B\r\nA". The first message becomes the whole log.
    */
   public void addMessage(String pMessage)
   {
      setMessage(pMessage);
      if(mMessageLog==null)
         mMessageLog=pMessage;
      else
         mMessageLog=pMessage+"\r\n"+mMessageLog;
   }
   
   /**
    * Both conditions are needed: a FAILED task whose complete flag is still false is not
    * restartable, and neither is a complete task in SUCCEED.
    */
   public boolean isRestartable()
   {
      return isComplete() && (getState()==EUploadState.FAILED || getState()==EUploadState.ABORTED);
   }
   
   public final int getProgressInPercent() 
   {
      // For example, a progress of 0.456 gives 45.6, which rounds to 46; Math.round returns a
      // long, so the result is cast to int.
      return (int)Math.round((mProgress*100)); 
   }

   public final long getTaskId()
   {
      return mTaskId;
   }

   public final void setTaskId(long pTaskId)
   {
      mTaskId=pTaskId;
   }

   public final int getJobId()
   {
      return mJobId;
   }

   public final void setJobId(int pJobId)
   {
      mJobId=pJobId;
   }

   public final long getImei()
   {
      return mImei;
   }

   public final void setImei(long pImei)
   {
      mImei=pImei;
   }

   public EUploadState getState()
   {
      return mState;
   }

   public void setState(EUploadState pState)
   {
      mState=pState;
   }

   public final int getRetry()
   {
      return mRetry;
   }

   public final void setRetry(int pRetry)
   {
      mRetry=pRetry;
   }

   public final boolean isComplete()
   {
      return mComplete;
   }

   public final void setComplete(boolean pComplete)
   {
      mComplete=pComplete;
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

   public final long getLastUpdated()
   {
      return mLastUpdated;
   }

   public final void setLastUpdated(long pLastUpdated)
   {
      mLastUpdated=pLastUpdated;
   }

   public final double getProgress()
   {
      return mProgress;
   }

   public final void setProgress(double pProgress)
   {
      mProgress=pProgress;
   }

   public final String getMessage()
   {
      return mMessage;
   }

   public final void setMessage(String pMessage)
   {
      mMessage=pMessage;
   }

   public final String getMessageParams()
   {
      return mMessageParams;
   }

   public final void setMessageParams(String pMessageParams)
   {
      mMessageParams=pMessageParams;
   }
   
   public final int[] getPackets()
   {
      return mPackets;
   }

   public final void setPackets(int[] pPackets)
   {
      mPackets=pPackets;
   }
   
   /**
    * Appends each element as decimal text with no separator, so {1,0,2} becomes "102"; a null or
    * empty array gives null rather than "".
    */
   public final String getPacketsValue()
   {
      if(mPackets==null || mPackets.length==0)
         return null;
      
      StringBuilder tValue=new StringBuilder();
      
      for(int i=0;i<mPackets.length;i++)
         tValue.append(mPackets[i]);
      
      return tValue.toString();
   }

   /**
    * The inverse of getPacketsValue: each character is parsed on its own, so "102" gives {1,0,2}.
    * A non-digit character makes Integer.parseInt throw NumberFormatException. Null or "" clears
    * the array.
    */
   public final void setPacketsValue(String pValue)
   {
      if(pValue==null || pValue.isEmpty())
      {
         mPackets=null;
         return;
      }
      
      mPackets=new int[pValue.length()];
      
      for(int i=0;i<pValue.length();i++)
         mPackets[i]=Integer.parseInt(pValue.substring(i, i+1));
   }

   public final String getMessageLog()
   {
      return mMessageLog;
   }

   public final void setMessageLog(String pMessageLog)
   {
      mMessageLog=pMessageLog;
   }
   
   /**
    * The stored log is left unchanged; only the returned copy is run through
    * FHTMLEncoder.encodeHtmlLinebreaks.
    */
   public String getFormattedMessageLog()
   {
      return FHTMLEncoder.encodeHtmlLinebreaks(getMessageLog());
   }
}
