/*
 * Upload job lifecycle states, each flagged for whether the job counts as running.
 */
package de.jallefen.module.deviceserver.upload.job;

public enum EUploadJobState
{
   NEW(false), IDLE(true), RUNNING(true), SUCCEED(false), ABORTED(false), FAILED(false);
   
   /**
    * True only for IDLE and RUNNING.
    */
   private boolean mRunning;
   
   /**
    * Non-public constructor
    */
   EUploadJobState(boolean pRunning)
   {
      mRunning=pRunning;
   }
   
   public boolean isRunning()
   {
      return mRunning;
   }
}
