/*
 * Lets only one process at a time hold an OS-level exclusive lock on a .lock file in the working
 * directory. lockApplication opens the file, tries the lock without blocking and writes the start
 * time into it. releaseApplication later frees the lock, closes the stream and deletes the file.
 * The open stream and the lock stay in fields between the two calls, and getUpTime measures from
 * the last lock attempt.
 */
package de.jallefen.app.lock;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Date;

public class FApplicationLock
{
	private static final String LOCKFILE = ".lock";
        
	// -----------------------------------------------------------
	// private attributes
	// -----------------------------------------------------------
	private final FLogger mLogger = FLoggerFactory.getLogger(getClass());
	private final File mLockFile = new File(System.getProperty("user.dir"), LOCKFILE);
    private FileOutputStream mOut = null;
    private FileLock mLock = null;
    private long mStartTime = 0;

	// -----------------------------------------------------------
	// public methods
	// -----------------------------------------------------------
    public boolean lockApplication()
    {
        FileChannel tChannel = null;
        
        try
        {
        	// Set before the attempt, so even a failed call resets the base that getUpTime
        	// measures from.
        	mStartTime = System.currentTimeMillis();
        	
        	// Opening for writing truncates whatever an earlier run left in the file.
        	mOut = new FileOutputStream(mLockFile);
            tChannel = mOut.getChannel();
            // tryLock returns null when another process holds the lock; if this JVM already holds
            // it, it throws OverlappingFileLockException, which the catch below turns into false.
            mLock = tChannel.tryLock();
            
            if (mLock == null)
            {
                return false;
            }
            else
            {
            	mLogger.info("Application locked");
                // the stream stays open, closing it would release the lock
                mOut.write(new Date(mStartTime).toString().getBytes());
            }
        }
        catch (Exception tException)
        {
            mLogger.error("Failed to lock application [" + mLockFile.getAbsolutePath() + "]", tException);
            return false;
        }
        return true;
        
    }
	// -----------------------------------------------------------
    public void releaseApplication()
    {
        if (mOut == null || mLock == null) 
        {
            return;
        }
            
        try
        {
            mLock.release();
            mOut.close();
            mLockFile.delete();
            mLogger.info("Application released");
        }
        catch (Exception e)
        {
            mLogger.error("Error during releasing application lock!");
        }
        // Cleared even when the release failed, so a second call returns at the guard above
        // instead of releasing twice.
        mLock = null;
        mOut = null;
        
    }
	// -----------------------------------------------------------
    public long getUpTime()
    {
        return System.currentTimeMillis() - mStartTime;
    }
}
