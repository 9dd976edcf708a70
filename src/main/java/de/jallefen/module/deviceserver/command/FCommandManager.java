/*
 * Process-wide singleton owning one java.util.Timer thread named TimeoutCheck, which getTimer
 * hands out for scheduling. Shutdown cancels the timer and clears the instance.
 */
package de.jallefen.module.deviceserver.command;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import java.util.Timer;

public class FCommandManager {

    private static FLogger sLogger = FLoggerFactory.getLogger(FCommandManager.class);
    /**
     * Created eagerly when the class loads, so the timer thread starts on first use of the class.
     */
    private static FCommandManager sInstance = new FCommandManager();

    private Timer mTimerTimeoutCheck = null;

    /*************************************************
     * Constructor
     *************************************************/
    private FCommandManager() {
        this.mTimerTimeoutCheck = new Timer("TimeoutCheck");
    }

    public static FCommandManager getInstance() {
        return sInstance;
    }

    /*************************************************
     * Methods
     *************************************************/

    /**
     * Triggers the shutdown of the timer tasks.
     */
    public synchronized void shutdown() {
        sLogger.trace("command manager shutdown in progress ...");
        sLogger.trace("\tstopping timer tasks");
        // Cancelling drops all scheduled tasks and makes later scheduling on this timer throw
        // IllegalStateException.
        this.mTimerTimeoutCheck.cancel();
        this.mTimerTimeoutCheck.purge();

        sLogger.trace("\tremoving instance");
        // From here on getInstance returns null, and nothing recreates the instance.
        sInstance = null;
        sLogger.info("command manager shutdown complete");
    }

    public final synchronized Timer getTimer() {
        return this.mTimerTimeoutCheck;
    }

}
