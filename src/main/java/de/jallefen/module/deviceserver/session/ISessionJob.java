package de.jallefen.module.deviceserver.session;

/**
 * A job running within a device session (e.g. a history download or an AGPS upload).
 */
public interface ISessionJob {

  /**
   * Cancels the job.
   * 
   * @return <code>true</code> if it was cancelled
   */
  boolean cancelJob();
}
