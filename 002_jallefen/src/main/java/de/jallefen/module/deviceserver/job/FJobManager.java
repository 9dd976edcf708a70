/*
 * Holds the process-wide set of jobs. Fixed jobs run on one shared Timer at their own interval.
 * Delayed jobs are stored as Spring bean names for each context and run when a device event
 * arrives. Spring supplies the bean factory through setBeanFactory, which must happen before
 * delayed jobs are added or triggered. Registration and shutdown are synchronized on the instance.
 */
package de.jallefen.module.deviceserver.job;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.job.delayed.EDelayedJobContext;
import de.jallefen.module.deviceserver.job.delayed.IDelayedJob;
import de.jallefen.module.deviceserver.job.fixed.FFixedJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

public class FJobManager implements BeanFactoryAware
{
	private FLogger mLogger	= FLoggerFactory.getLogger(this.getClass());
	private BeanFactory mBeanFactory = null;
	
	/**
	 * The field is volatile so that the double-checked locking in getInstance publishes a fully
	 * built instance.
	 */
	private static volatile FJobManager sInstance = null;	

	private Timer mTimer = null;
	private List<FFixedJob> mFixedJobs = null;
	private Map<EDelayedJobContext,List<String>> mDelayedJobs = null;

	/**
	 * Constructor
	 * Private to create only one instance. use getInstance() to get an instance.
	 */
	private FJobManager()
	{
		// store static instance
		mLogger.trace("creating delayed job manager ...");
		// The constructor also sets the field, so an instance created outside getInstance, such as
		// by Spring, becomes the one getInstance returns.
		sInstance = this;
		
		// create timer and job collections
		mLogger.trace("\tcreating timer");
		mTimer = new Timer();
		mFixedJobs = new ArrayList<FFixedJob>();
		mDelayedJobs = new HashMap<EDelayedJobContext, List<String>>();
	}
	
	public static final FJobManager getInstance()
	{
        if (sInstance == null) 
        {
            synchronized (FJobManager.class) 
            {
                if (sInstance == null) 
                {
                    sInstance = new FJobManager();
                }
            }
        }
        return sInstance;
    }

	public synchronized void shutdown()
	{
		mLogger.trace("job manager shutdown in progress ...");
		
		// stop all jobs
		mLogger.trace("\tstopping timer tasks");
		// Cancelling discards the scheduled tasks, and a cancelled Timer accepts no new tasks, so
		// any later addFixedJob fails.
		mTimer.cancel();
		mTimer.purge();
	}
	
	public synchronized void addFixedJob(FFixedJob pFixedJob)
	{
		if (pFixedJob == null)
		{
			mLogger.error("job must be specified");
			return;
		}
		
		// A TimerTask can be scheduled only once, so adding the same job object twice is refused
		// before it reaches the Timer.
		if (mFixedJobs.contains(pFixedJob))
		{
			mLogger.error("job already added");
			return;
		}

		mFixedJobs.add(pFixedJob);
		// The interval in milliseconds is both the first delay and the period. For example, 60000
		// runs first after one minute and then every minute. The interval must be positive or the
		// Timer throws.
		mTimer.scheduleAtFixedRate(pFixedJob, pFixedJob.getInterval(), pFixedJob.getInterval());		
	}
	
	public synchronized void addDelayedJob(EDelayedJobContext pContext, String pDelayedJobBean)
	{
		if (pContext == null)
		{
			mLogger.error("context must be specified");
			return;
		}
		
		if (pDelayedJobBean == null)
		{
			mLogger.error("job bean must be specified");
			return;
		}
		
		List<String> tDelayedJobs = mDelayedJobs.get(pContext);
		if (tDelayedJobs == null)
		{
			tDelayedJobs = new ArrayList<String>();
			// The context list is created before the bean checks, so a rejected bean can still
			// leave an empty list, which notifyOnDeviceConnect treats as no jobs.
			mDelayedJobs.put(pContext, tDelayedJobs);
		}

		if (!mBeanFactory.containsBean(pDelayedJobBean))
		{
			mLogger.error("job bean {} not found.", pDelayedJobBean);
			return;
		}
		
		// getBean is called here only to check the type, and the name is stored, not this object.
		// Duplicate names are not filtered, so a name added twice runs twice.
		if (IDelayedJob.class.isInstance(mBeanFactory.getBean(pDelayedJobBean)) == false)
		{
			mLogger.error("job bean {} must implement interface IDelayedJob.", pDelayedJobBean);
			return;
		}
		
		tDelayedJobs.add(pDelayedJobBean);
		mLogger.debug("add job {} to context {}", pDelayedJobBean, pContext);
	}	
	
	public synchronized void addDelayedJobs(EDelayedJobContext pContext, List<String> pDelayedJobBeans)
	{
		for (String tDelayedJobBean: pDelayedJobBeans)
		{
			this.addDelayedJob(pContext, tDelayedJobBean);
		}
	}
	
	
    public void notifyOnDeviceConnect(long pImei) 
    {
    	// get delayed jobs for connect context
    	mLogger.trace("[{}]: connect event for device received", pImei);
    	List<String> tConnectJobs = mDelayedJobs.get(EDelayedJobContext.CONNECT);
    	if (tConnectJobs == null || tConnectJobs.isEmpty())
    		return;
    	
    	for (String tConnectJob: tConnectJobs)
    	{
    		mLogger.trace("[{}]: start delayed job [{}] for device", pImei, tConnectJob);
    		// The bean is fetched again on every connect, so a non-singleton bean gives a fresh
    		// job per device. Jobs run in registration order on the caller's thread.
    		IDelayedJob tDelayedJob = (IDelayedJob) mBeanFactory.getBean(tConnectJob);
    		tDelayedJob.setImei(pImei);
    		tDelayedJob.execute();
    	}
    }

	@Override
    public void setBeanFactory(BeanFactory pBeanFactory) throws BeansException
    {
		mBeanFactory = pBeanFactory;
    }

}
