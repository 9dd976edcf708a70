package de.jallefen.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A stop watch (or stopwatch) is a timer typically used to measure an interval of time.
 */
public class FStopWatch
{
  /** member state of the ITimerEvent/observer **/
  private ITimerEvent                mCallback;

  private long                       mLapTime;
  private long                       mTotalTime;

  /** java timing facility **/
  private Timer                      mTimer;
  private long                       mResolution = 1000L;

  private enum ETimerState { /** the IDLE state */
    IDLE, /** the RUNNING state */
    RUNNING }

  private ETimerState                mState;

  /**
   * Default constructor for the JALLEFEN stopwatch.
   * 
   * Does not supply a callback (observer)! Use getter methods to access the values.
   */
  public FStopWatch()
  {
    mTotalTime = 0;
    mTimer = new Timer();
    mState = ETimerState.IDLE;
  }

  /**
   * Constructor for the JALLEFEN stopwatch.
   * 
   * Callback for observing or updating, etc.
   * @param pEvent The single listener interface as callback mechanism.
   */
  public FStopWatch(final ITimerEvent pEvent)
  {
    this();
    mCallback = pEvent;
  }

  /**
   * Starts the JALLEFEN stopwatch.
   */
  public void start()
  {
    if (mState.equals(ETimerState.IDLE)) {
      // A new Timer is made on each start because a cancelled Timer cannot schedule tasks again.
      mTimer = new Timer();
      synchronized (mTimer) {
        /** initial timing of the lap */
        mLapTime = System.currentTimeMillis();
        // The period is read only here, so setPeriod takes effect on the next start; it must be
        // positive or scheduling throws IllegalArgumentException. The first run has no delay, adds
        // about 0 ms and reports the current total at once.
        mTimer.scheduleAtFixedRate(new TimerTask()
        {
          @Override
          public void run()
          {
            final long tTime = System.currentTimeMillis();
            // Only the time since the previous tick is added, so pauses between stop and start are
            // never counted.
            mTotalTime += tTime - mLapTime;
            mLapTime = tTime;
            /** callback */
            if (mCallback != null) {
              // tick is called on the Timer's own thread, not the caller's.
              mCallback.tick(mTotalTime);
            }
          }
        }, 0L, mResolution);
        /** setup state */
        mState = ETimerState.RUNNING;
      }
      /** callback */
      if (mCallback != null) {
        mCallback.started(mTotalTime);
      }
    }
  }

  /**
   * Stops the stopwatch.
   */
  public void stop()
  {
    if (mState.equals(ETimerState.RUNNING)) {
      synchronized (mTimer) {
        final long tTime = System.currentTimeMillis();
        // Adds the part of the period since the last tick, so sub-period time is kept.
        mTotalTime += tTime - mLapTime;
        mTimer.cancel();
        /** setup state */
        mState = ETimerState.IDLE;
        /** callback */
        if (mCallback != null) {
          mCallback.stopped(mTotalTime);
        }
      }
    }
  }

  /**
   * Resets the stopwatch and the status IDLE.
   */
  public void reset()
  {
    // Cancels a running watch without calling stopped.
    synchronized (mTimer) {
      mTimer.cancel();
      mState = ETimerState.IDLE;
      mTotalTime = 0L;
      /** callback */
      if (mCallback != null) {
        mCallback.resetted();
      }
    }
  }

  /**
   * Format time stamp.
   * @param pMs time in milliseconds.
   * @return time stamp as mm:ss.mmm.
   */
  public String format(final long pMs)
  {
    final StringBuilder tS = new StringBuilder();
    // For example, 125042 ms gives 2 min, 5 s and 42 ms, so "02:05.042". Minutes do not wrap at
    // 60.
    final long tMin = pMs / 60000;
    tS.append(tMin < 10 ? '0' : "");
    tS.append(String.valueOf(tMin));
    tS.append(':');
    final long tSec = ((pMs - (tMin * 60000)) / 1000);
    tS.append(tSec < 10 ? '0' : "");
    tS.append(String.valueOf(tSec));
    tS.append('.');
    final long tMil = (pMs % 1000);
    if (tMil == 0) {
      tS.append("000");
    } else {
      if (tMil < 10) {
        tS.append("00");
        tS.append(String.valueOf(tMil));
      } else if (tMil < 100) {
        tS.append("0");
        tS.append(String.valueOf(tMil));
      } else {
        tS.append(String.valueOf(tMil));
      }
    }
    return tS.toString();
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    final StringBuffer tSb = new StringBuffer();
    tSb.append("[");
    tSb.append(format(mTotalTime));
    tSb.append("]");
    return tSb.toString();
  }

  /**
   * @return the mPeriod
   */
  public final synchronized long getPeriod()
  {
    return mResolution;
  }

  /**
   * @param pPeriod the mPeriod to set
   */
  public final synchronized void setPeriod(final long pPeriod)
  {
    mResolution = pPeriod;
  }

  /**
   * @return the mState
   */
  public final synchronized ETimerState getState()
  {
    return mState;
  }

  /**
   * @return the mTotalTime
   */
  public final synchronized long getTotalTime()
  {
    return mTotalTime;
  }
}
