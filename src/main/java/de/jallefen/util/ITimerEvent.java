package de.jallefen.util;

/**
 * Callback of a {@link FStopWatch}: informed when the watch starts, ticks, stops or is reset.
 */
public interface ITimerEvent
{
  /**
   * Called when the stopwatch was started.
   * @param pTotalTime total time measured so far in milliseconds.
   */
  void started(long pTotalTime);

  /**
   * Called once per period while the stopwatch runs.
   * @param pTotalTime total time measured so far in milliseconds.
   */
  void tick(long pTotalTime);

  /**
   * Called when the stopwatch was stopped.
   * @param pTotalTime total time measured in milliseconds.
   */
  void stopped(long pTotalTime);

  /**
   * Called when the stopwatch was reset to zero.
   */
  void resetted();
}
