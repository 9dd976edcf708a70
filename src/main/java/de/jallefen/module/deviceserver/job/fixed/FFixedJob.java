/*
 * Base for timer tasks that carry their own interval, which the job manager uses as both the first
 * delay and the repeat period.
 */
package de.jallefen.module.deviceserver.job.fixed;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import java.util.TimerTask;

public abstract class FFixedJob extends TimerTask
{
	protected FLogger mLogger = FLoggerFactory.getLogger(getClass());
	
	private long mInterval = 0;
	
	public FFixedJob(long pInterval)
	{
		mInterval = pInterval;
	}

	public long getInterval()
	{
		return mInterval;
	}
}
