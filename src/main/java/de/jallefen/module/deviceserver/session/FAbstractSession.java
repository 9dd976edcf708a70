package de.jallefen.module.deviceserver.session;

import de.jallefen.FException;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.command.FCommandException;
import de.jallefen.module.deviceserver.command.FCommandManager;
import de.jallefen.module.deviceserver.command.FResponse;
import de.jallefen.module.deviceserver.command.FTaskTimeout;
import de.jallefen.module.deviceserver.command.ICommand;
import de.jallefen.module.deviceserver.command.ICommandReceiver;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * abstract representation of a specific session.<br>
 * contains command queue and queueing strategies.
 * <br>This class also executes the time out task.<br>
 * This class contains all logic to cope with the
 * response values of a device.
 */
public abstract class FAbstractSession {

  /** logger */
  protected FLogger mLogger = FLoggerFactory.getLogger(getClass());
  
  /** default size for command queue */
  private final static int QUEUE_SIZE = 50;

  /** size for the command queue */
  private int mQueueSize = QUEUE_SIZE;

  /** map of response command ids and the commands */
  private Map<Long, ICommand> mQueue;

  /** next free id for a new command */
  private long mNextFreeCommandId;

  /** command timeout task */
  private Timer mTimer;
  


  /**
   * Timeout tasks run on the shared Timer thread while answers may arrive on another, so the queue
   * is a ConcurrentHashMap.
   */
  public FAbstractSession() {
    mQueue = new ConcurrentHashMap<>();
    mTimer = FCommandManager.getInstance().getTimer();
    // Ids start at 0, so the first id handed out is 1.
    mNextFreeCommandId = Long.valueOf(0);
  }
  
  /**
   * gets the session key
   * @return session key
   */
  public abstract Long getSessionKey();


  /**
   * gets the command queue size
   * @return queue size
   */
  public final synchronized int getQueueSize() {
    return mQueueSize;
  }


  /**
   * sets maximum queue size
   * @param pQueueSize maximum queue size
   */
  public final synchronized void setQueueSize(int pQueueSize) {
    mQueueSize = pQueueSize;
  }


  /**
   * gets the queued commands count
   * @return number of commands in queue
   */
  private int getQueuedCommandCount() {
    return mQueue.size();
  }


  /**
   * clears the command queue
   */
  public void clearCommandQueue() {
    // Removing entries while iterating a ConcurrentHashMap throws no
    // ConcurrentModificationException.
    for(ICommand tCmd : mQueue.values()){
      if(tCmd.getTimeoutTask() != null){
        tCmd.getTimeoutTask().cancel();
        // Each command with a pending timeout is removed and its receiver gets a timeout response.
        // Commands without a timeout task are dropped by clear() with no notification.
        commandTimeoutReceived(tCmd.getId());
      }
    }
    mQueue.clear();
    mLogger.debug("[{}] Command queue cleared", getSessionKey());
  }

  
  /**
   * removes a command from the queue
   * @param pKey key of the command
   * @return queued command or NULL
   */
  private ICommand removeCommand(long pKey) {
    // The remove is atomic, so when an answer and a timeout race for the same id, only one caller
    // gets the command and the receiver is notified once.
    ICommand tCmd = mQueue.remove(pKey);
    if (tCmd != null && tCmd.getTimeoutTask() != null) {
      // Cancelling here stops the timeout from firing after an answer arrives.
      tCmd.getTimeoutTask().cancel();
    }
    return tCmd;
  }


  /**
   * handles a time out
   * @param pKey key of the command which timed out
   * @return queued command or NULL
   */
  public ICommand commandTimeoutReceived(long pKey) {
    // Returns null if the command was already answered or cleared.
    ICommand tCmd = removeCommand(pKey);
    if (tCmd != null) {
      mLogger.warn("[{}] Command timeout <{}> received after {}ms", getSessionKey(), pKey, tCmd.getTimeout());
      ICommandReceiver tReceiver = tCmd.getCommandReceiver();
      if (tReceiver != null) {
        FResponse tResponse = new FResponse();
        tResponse.setSuccess(false);
        tResponse.setTimeout(true);
        List<String> tResponseData = new ArrayList<String>();
        tResponseData.add("command timeout received");
        tResponse.setResponseData(tResponseData);
        tCmd.setResponse(tResponse);
        tReceiver.timeout(tCmd);
      }
      return tCmd;
    }
    return null;
  }


  /**
   * handle an answer
   * @param pTransmission answer transmission
   * @return queued command or NULL
   */
  public ICommand commandAnswerReceived(FCommandTransmission pTransmission) {
    // An answer for an unknown or already timed-out id returns null and notifies nobody.
    ICommand tCmd = removeCommand(pTransmission.getCommandId());
    if (tCmd != null) {
      mLogger.debug("[{}] command answer <{}> received.", getSessionKey(), pTransmission.getCommandId());
      ICommandReceiver tReceiver = tCmd.getCommandReceiver();
      if (tReceiver != null) {
        FResponse tResponse = new FResponse();
        tResponse.setResponseData(pTransmission.getContentData());
        tResponse.setResponseTransmission(pTransmission);
        tResponse.setTimeout(false);
        tCmd.setResponse(tResponse);
        tReceiver.received(tCmd);
      }
      return tCmd;
    }
    return null;
  }


  /**
   * gets the next free available command id<br>
   * if all are exhausted than it is reset and the first
   * possibility is returned
   * 
   * @return the next command id
   */
  public synchronized long getNextFreeCommandId() {
    // Counts up by one each call. At Long.MAX_VALUE it adds -Long.MAX_VALUE, so the next id is 0
    // and counting restarts at 1.
    return mNextFreeCommandId += (mNextFreeCommandId < Long.MAX_VALUE) ? 1 : -mNextFreeCommandId; 
  }


  /**
   * sends the given command
   * @param pTimeout timeout for command
   * @param pCmd command
   * @throws FException on error
   */
  public void send(ICommand pCmd, int pTimeout) throws FException {
    // The timeout is set before the main send, because that method schedules the timeout task with
    // it.
    pCmd.setTimeout(pTimeout);
    this.send(pCmd);
  }


  /**
   * sends the given command
   * @param pCmd command
   * @throws FException on error
   */
  public void send(ICommand pCmd) throws FException {
    // The limit is checked before the id, so a full queue rejects even a command without an id.
    if (getQueuedCommandCount() > getQueueSize()) {
      throw new FException("command rejected. Maximum queue limit reached.");
    }
    if(pCmd.getId() == null){
      throw new FException("command id mustn't be NULL!");
    }
    // The command must be in the queue before its timeout is scheduled, so that the timeout task
    // can find it by id.
    mQueue.put(pCmd.getId(), pCmd);
    if (pCmd.getTimeoutTask() != null) {
      // On a resend the earlier timeout task is cancelled, so only the newest task can time the
      // command out. purge() drops cancelled tasks from the shared timer.
      pCmd.getTimeoutTask().cancel();
      mTimer.purge();
    }
    FTaskTimeout tTask = new FTaskTimeout(this, pCmd);
    pCmd.setTimeSent(System.currentTimeMillis());
    pCmd.setTimeoutTask(tTask);
    // Every call counts as one more try, including the first.
    pCmd.incrementRetry();
    mTimer.schedule(tTask, pCmd.getTimeout());
  }


  /**
   * sends the given byte sequence
   * @param pBytes byte sequence
   * @throws FCommandException on error
   */
  public abstract void send(byte[] pBytes) throws FCommandException;

  
  /**
   * gets the device id for this session
   * @return the id for the device
   */
  @Override
  public abstract String toString();

}
