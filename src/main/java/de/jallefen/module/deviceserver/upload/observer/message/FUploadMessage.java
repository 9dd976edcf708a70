/*
 * Wraps one EUploadMessage with an Object array of parameters and optional retry data (maximum
 * retries, current trial, timeout), which stay null until set. The message constant is final, but
 * the parameters and retry fields can change later; the retry accessors are synchronized, so a
 * value set on one thread is visible to readers on another.
 */
package de.jallefen.module.deviceserver.upload.observer.message;

public class FUploadMessage {

  private final EUploadMessage mUploadMessage;
  private Object[] mParameters;
  private Byte mMaxRetries = null;
  private Long mCurrentTrial = null;
  private Long mTimeout = null;

  public FUploadMessage(EUploadMessage pUploadMessage) {
    // Passes an empty array, so a message built this way starts with no parameters rather than
    // null.
    this(pUploadMessage, new Object[0]);
  }
  public FUploadMessage(EUploadMessage pUploadMessage, 
                        Object... pParameters) {
    super();
    mUploadMessage = pUploadMessage;
    mParameters = pParameters;
  }

  public final EUploadMessage getUploadMessage() {
    return mUploadMessage;
  }

  /**
   * Returns the stored array itself, not a copy, so changes a caller makes to it show up in this
   * message.
   */
  public final Object[] getParameters() {
    return mParameters;
  }
  
  public final void setParameters(Object... pParameters) {
    mParameters = pParameters;
  }
  
  public final synchronized void setMaxRetries(Byte pMaxRetries) {
    mMaxRetries = pMaxRetries;
  }
  
  public final synchronized Byte getMaxRetries() {
    return mMaxRetries;
  }
  
  public final synchronized void setCurrentTrial(Long pCurrentTrial) {
    mCurrentTrial = pCurrentTrial;
  }
  
  public final synchronized Long getCurrentTrial() {
    return mCurrentTrial;
  }
  
  public final synchronized void setTimeout(Long pTimeout) {
    mTimeout = pTimeout;
  }
  
  public final synchronized Long getTimeout() {
    return mTimeout;
  }
}
