package de.jallefen.module.deviceserver.session;

import de.jallefen.module.deviceserver.device.IDevice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * abstract type of a server session.<br>
 * contains device specific information and command sending strategies.
 */
public abstract class FAbstractServerSession extends FAbstractSession {

  /** user defined session jobs */
  private final Set<ISessionJob> mSessionJobs = new HashSet<ISessionJob>();


  /**
   * adds a session job to this session
   * @param pSessionJob session job to add
   * @return true, if session job was added
   */
  public boolean addSessionJob(ISessionJob pSessionJob) {
    // Jobs added this way are not checked against other jobs of the same type.
    return addSessionJob(pSessionJob, false);
  }

  
  /**
   * adds a session job to this session
   * 
   * @param pSessionJob
   *          session job to add
   * @param pIsSingle
   *          true, if this job can be added exactly once per session
   * @return true, if session job was added
   */
  public boolean addSessionJob(ISessionJob pSessionJob, boolean pIsSingle) {
    // A null job is rejected without touching the set.
    if (pSessionJob == null) {
      return false;
    }
    // Adding the same job instance twice returns false. This check runs before the lock is taken,
    // so the add inside the lock decides the final result.
    if (mSessionJobs.contains(pSessionJob)) {
      return false;
    }
    // HashSet is not thread-safe, so every read and write of the set holds this lock.
    synchronized (mSessionJobs) {
      if (!pIsSingle) {
        return mSessionJobs.add(pSessionJob);
      } else {
        // isAssignableFrom also matches subclasses, so any job whose class is the new job's class
        // or a subclass of it blocks the add.
        if (!hasSessionJobOfType(pSessionJob.getClass())) {
          return mSessionJobs.add(pSessionJob);
        }
        return false;
      }
    }
  }
  
  
  /**
   * gets the session jobs from this session by class
   * @param <T> must be a ISessionJob
   * @param pSessionJobClass class of the session job
   * @return the session jobs by type
   */
  @SuppressWarnings("unchecked")
  public <T extends ISessionJob> List<T> getSessionJobs(Class<T> pSessionJobClass) {
    // The result is always a new list, never null, and is empty for a null class or when no job
    // matches.
    List<T> tSessionJobs = new ArrayList<T>();
    if (pSessionJobClass != null) {
      synchronized (mSessionJobs) {
        for(ISessionJob tSessionJob : mSessionJobs){
          // Subclasses of the requested type are included.
          if(pSessionJobClass.isAssignableFrom(tSessionJob.getClass())){
            tSessionJobs.add((T)tSessionJob);
          }
        }
      }
    }
    return tSessionJobs;
  }
  


  /**
   * cancels running jobs by type
   * @param pSessionJobClass type of the jobs to cancel
   * @return true on success, false on error
   */
  public boolean cancelSessionJobs(Class<? extends ISessionJob> pSessionJobClass) {
    if (pSessionJobClass == null) {
      return false;
    }
    // With no matching jobs the result stays true.
    boolean tSuccess = true;
    synchronized (mSessionJobs) {
      for (ISessionJob tSessionJob : mSessionJobs) {
        if (pSessionJobClass.isAssignableFrom(tSessionJob.getClass())) {
          // Cancelling goes on for the remaining jobs after a failure. Cancelled jobs stay in the
          // set until removeSessionJob is called.
          if (!tSessionJob.cancelJob()) {
            tSuccess = false;
          }
        }
      }
    }
    return tSuccess;
  }


  /**
   * checks whether this session has a session job by type
   * @param pSessionJobClass type of session job
   * @return true, if there is a session job of this type
   */
  public boolean hasSessionJobOfType(Class<? extends ISessionJob> pSessionJobClass) {
    if (pSessionJobClass == null) {
      return false;
    }
    synchronized (mSessionJobs) {
      for (ISessionJob tSessionJob : mSessionJobs) {
        // Subclass instances count as a match.
        if (pSessionJobClass.isAssignableFrom(tSessionJob.getClass())){
          return true;
        }
      }
    }
    return false;
  }


  /**
   * removes a session job from session.<br> this operation will
   * not cancel it, if it not already ended or was cancelled!
   * @param pSessionJob session job to remove
   * @return true, if session job was removed
   */
  public boolean removeSessionJob(ISessionJob pSessionJob) {
    if (pSessionJob == null) {
      return false;
    }
    synchronized (mSessionJobs) {
      // Returns false if the job was not in the set.
      return mSessionJobs.remove(pSessionJob);
    }
  }


  /**
   * gets device of this session
   * @return device
   */
  public abstract IDevice getDevice();
  
  /**
   * replaces this session with the new one
   * @param pNewServerSession new server session
   */
  public abstract void replaceWithSession(FAbstractServerSession pNewServerSession) throws FServerSessionException;
  
  /**
   * closes this session
   */
  public abstract void close();
}
