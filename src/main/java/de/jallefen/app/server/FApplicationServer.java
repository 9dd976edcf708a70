/*
 * Central application container: a process-wide singleton that registers working directories,
 * holds named modules and drives their start and stop. Construction runs the preInitialize hook,
 * registers the root, temp and etc directories and attaches itself to a JVM shutdown hook. start
 * redirects System.out and System.err into loggers and then starts every module in registration
 * order; stop restores the streams and stops the modules. shutdown chains stop, the doShutdown
 * hook and the release of an injected FApplicationLock. main builds the server as a bean from a
 * Spring XML file and starts it.
 */
package de.jallefen.app.server;

import de.jallefen.FException;
import de.jallefen.app.EAppPlatform;
import de.jallefen.app.hook.FShutdownHook;
import de.jallefen.app.hook.IShutdown;
import de.jallefen.app.lock.FApplicationLock;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.logging.Level;
import de.jallefen.logging.RedirectToLogPrintStream;
import de.jallefen.util.FFileUtils;

import java.io.File;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Spring exports the bean over JMX under this object name only when an MBean exporter that reads
 * these annotations is configured.
 */
@ManagedResource(
        objectName = "Jallefen-Core:name=ApplicationServer",
        description = "Jallefen Application Server")
public class FApplicationServer implements IShutdown, IApplicationModule
{
	// -----------------------------------------------------------
	// public static fields
	// -----------------------------------------------------------
	public static String ROOT_DIR = "root";
	/**
	 * These and ROOT_DIR are keys into the directory map; they are not final, so reassigning one
	 * changes which entry the constructor writes and getPath reads.
	 */
	public static String ETC_DIR = "etc";
	public static String TMP_DIR = "tmp";

	// -----------------------------------------------------------
	// protected fields
	// -----------------------------------------------------------
	protected final FLogger mLogger = FLoggerFactory.getLogger(getClass());

    // -----------------------------------------------------------
	// private static attributes
	// -----------------------------------------------------------
	private static volatile FApplicationServer sInstance = null;

	// -----------------------------------------------------------
	// private non static attributes
	// -----------------------------------------------------------
	private final Map<String, String> mDirectories;
	/**
	 * LinkedHashMap keeps insertion order, which is the order in which start and stop walk the
	 * modules; every method except getModules locks on this map.
	 */
	private Map<String, IApplicationModule> mModules = null;
	/**
	 * Injected through setLock; nothing in this class acquires it; it is only read for uptime and
	 * released in shutdown.
	 */
	private FApplicationLock mLock = null;
	/**
	 * Originals captured by startApplication so that stopApplication can put them back.
	 */
	private PrintStream mBackupSystemOut;
    private PrintStream mBackupSystemError;
	
	// -----------------------------------------------------------
	// public static methods
	// -----------------------------------------------------------
	public static final FApplicationServer getInstance()
	{
		// Double-checked locking, which relies on sInstance being volatile so other threads see a
		// fully constructed object.
		if (sInstance == null)
		{
			synchronized (FApplicationServer.class)
			{
				if (sInstance == null)
				{
					sInstance = new FApplicationServer();
				}
			}
		}
		return sInstance;
	}

	// -----------------------------------------------------------
	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException("class is singleton");
	}

	// -----------------------------------------------------------
	protected FApplicationServer()
	{
		// Any construction, not only the one in getInstance, replaces the shared instance.
		sInstance = this;

		mLogger.info("Starting Application server on [{}] cpu's...", Runtime.getRuntime().availableProcessors());
			
		//
		// init fields
		//
		mDirectories = new ConcurrentHashMap<String, String>();
		mModules = new LinkedHashMap<String, IApplicationModule>();

		//
		//	preinitialize application
		//
		if (!preInitialize())
		{
			// flow control for preinitialization
			mLogger.error("failed to preinitialize application, exiting ...");
			// Exits the JVM from inside the constructor, before the shutdown hook is registered,
			// so no half-built server is ever returned.
			System.exit(0);
		}

		//
		//	intialize application paths
		//
		//	root directory
		File tRoot = new File(System.getProperty("user.dir"));
		// A slash is appended before conversion because the etc path below is formed by appending
		// "etc" directly to the stored root.
		if (tRoot.isDirectory())
		{
			final String tPath = FFileUtils.convertPath(tRoot + "/");
			mLogger.info("initializing root directory: {}", tPath);
			addPath(ROOT_DIR, tPath);
		}

		//	temp directory
		File tDir = new File(System.getProperty("java.io.tmpdir"));

		if (tDir.isDirectory())
		{
			final String tPath = FFileUtils.convertPath(tDir + "/");
			mLogger.info("initializing temp directory: {}", tPath);
			addPath(TMP_DIR, tPath);
		}

		//	etc directory
		mLogger.info("initializing etc directory: {}", getPath(ROOT_DIR) + "etc");
		// addPath creates etc with mkdir when it is missing, which works only if the root
		// directory itself exists.
		addPath(ETC_DIR, getPath(ROOT_DIR) + "etc");

		//
		//	install shutdown hook
		//
		FShutdownHook tHook = FShutdownHook.getHook();
		// Registers this server as a callback on the shared hook, which is then installed as a JVM
		// shutdown hook.
		tHook.addCallback(this);
		
		Runtime.getRuntime().addShutdownHook(tHook);
	}

    // -----------------------------------------------------------
    public boolean preInitialize()
    {
    	// Hook for subclasses, called from the constructor before any directory is registered; an
    	// override runs before the subclass's own field initializers, so it must not depend on
    	// them.
    	return true;
    }
    
	// -----------------------------------------------------------
    public boolean addPath(String pKey, String pPath)
    {
    	File tDir = new File(pPath);
    	
    	// The path is stored only if it already is a directory or mkdir creates it; mkdir creates
    	// just the last level, so a missing parent gives false and getPath returns null for that
    	// key.
    	if (tDir.isDirectory())
    	{
    		mDirectories.put(pKey, pPath);
    		return true;
    	}
    	else if (tDir.mkdir())
    	{
    		mDirectories.put(pKey, pPath);
    		return true;
    	}
    	return false;
    }
	
	// -----------------------------------------------------------
	public String getPath(String pKey)
	{
		return mDirectories.get(pKey);
	}
	
	// -----------------------------------------------------------
	public Map<String, IApplicationModule> getModules()
	{
		// Returns the live map itself, without taking the lock that the other module methods use.
		return mModules;
	}
	public void setModules(Map<String, IApplicationModule> pModules) throws FException
	{
		// ---------------------------------------------------
		synchronized (mModules)
        {
			// Merges into the existing map rather than replacing it; a duplicate key throws
			// midway, and keys added before it stay registered.
			for (String tModule: pModules.keySet())
			{
				if (mModules.containsKey(tModule)) 
				{
					throw new FException("There already exists a module under the given key [" + tModule + "].");
				}
				else 
				{
					mLogger.info("Adding module {} to application ...", tModule);
					mModules.put(tModule, pModules.get(tModule));
                }
			}
        }
	}

    // -----------------------------------------------------------
	public void addModule(String pKey, IApplicationModule pModule) throws Exception
	{
		// ---------------------------------------------------
		if (pKey == null || pKey.length() == 0)
		{
			throw new FException("You must specify a key for the module registration.");
		}
		// ---------------------------------------------------
		if (pModule == null)
		{
			throw new FException("The module parameter can't be null.");
		}
		// ---------------------------------------------------
		synchronized (mModules)
        {
			// Duplicate keys are rejected rather than overwriting the module already registered.
			if (mModules.containsKey(pKey)) 
			{
				throw new FException("There already exists a module under the given key [" + pKey + "].");
			}
			else 
			{
				mLogger.info("Adding module {} to application ...", pKey);
				mModules.put(pKey, pModule);
            }
        }
		mLogger.debug("added module [{}] with key [{}]", pModule.getClass().getName(), pKey);
	}

	// -----------------------------------------------------------
	public void removeModule(String pKey) throws Exception
	{
		// ---------------------------------------------------
		if (pKey == null || pKey.length() == 0)
		{
			throw new FException("You must specify a key for the module.");
		}
		// ---------------------------------------------------
		synchronized (mModules)
        {
			// The module is not stopped here, and an unknown key is silently ignored.
			mModules.remove(pKey);
        }
		mLogger.debug("removed module with key [{}]", pKey);
	}

	// -----------------------------------------------------------
	public IApplicationModule getModule(String pKey)
	{
		// ---------------------------------------------------
		synchronized (mModules)
        {
			return mModules.get(pKey);
        }
	}
	// -----------------------------------------------------------
	public EAppPlatform getPlatform()
	{
		// Lower-cased so the checks below ignore case, e.g. "Mac OS X" becomes "mac os x" and
		// matches the mac prefix.
		final String tOsName = System.getProperty("os.name").toLowerCase();

		if (tOsName.length() == 0)
		{
			return EAppPlatform.UNKNOWN;            
		}
        
		if (tOsName.contains("windows"))
		{
			return EAppPlatform.WINDOWS;
		}
        
		if (tOsName.equals("linux"))
		{
			return EAppPlatform.LINUX;
		}
        
		if (tOsName.startsWith("mac"))
		{
			return EAppPlatform.OSX;
		}
        
		// E.g. "freebsd" matches the bsd test; names that none of the tests catch end up as
		// UNKNOWN.
		if (tOsName.contains("unix") 
				|| tOsName.contains("bsd") 
				|| tOsName.contains("solaris"))
		{
			return EAppPlatform.UNIX;
		}
        
		return EAppPlatform.UNKNOWN;
	}

    // -----------------------------------------------------------
	@Override
    public void start() throws FException
	{
    	// ---------------------------------------------------
		mLogger.info("Application server starting ... ");

		// ---------------------------------------------------
		startApplication();

		// ---------------------------------------------------
		mLogger.info("Application server ... starting submodules.");
		// On the first failure, shutdown stops every registered module, including ones not yet
		// started, so a module's stop must cope with never having started.
		synchronized (mModules)
        {
        	final Set<Map.Entry<String, IApplicationModule>> tEntries =  mModules.entrySet(); 
			for (Map.Entry<String, IApplicationModule> tEntry : tEntries)
			{
				try
				{
					IApplicationModule tModule = tEntry.getValue();
					tModule.start();
				}
				catch (Exception tException)
				{
					mLogger.error("Couldn't start module [{}] due to exception: {}", tEntry.getKey(), tException.getMessage());
					// This also restores the standard streams and releases the lock before the
					// wrapped exception propagates to the caller.
					shutdown();
					throw new FException("Error starting application", tException);
				}
			}
        }
		mLogger.info("Application server ... submodules started successfully.");
		
		// ---------------------------------------------------
		mLogger.info("Application server is up and running.");
	}
	
	// -----------------------------------------------------------
	public void startApplication() throws FException
	{
		//
		//	redirect system out & error 
		//
		mLogger.info("Backup system output and error streams");
		
		mBackupSystemOut = System.out;
		mBackupSystemError = System.err;
		
		mLogger.info("Redirect system out to logger de.jallefen.system.out with level INFO");
		System.setOut(new RedirectToLogPrintStream("de.jallefen.SystemOut", Level.INFO, mBackupSystemOut));
		
		mLogger.info("Redirect system error to logger de.jallefen.system.err with level ERROR");
		System.setErr(new RedirectToLogPrintStream("de.jallefen.system.error", Level.ERROR,  mBackupSystemError));
	}

	// -----------------------------------------------------------
    @Override
    public void stop()
	{
    	// Streams are restored before any module stops, so output written while modules stop goes
    	// to the original streams.
    	stopApplication();
    	
		mLogger.info("Application server ... stopping submodules.");

		synchronized (mModules)
        {
        	final Set<Map.Entry<String, IApplicationModule>> tEntries =  mModules.entrySet(); 
			for (Map.Entry<String, IApplicationModule> tEntry : tEntries)
			{
				try
				{
					IApplicationModule tModule = tEntry.getValue();
					tModule.stop();
				}
				catch (Exception e)
				{
					// A failing module is logged and skipped, so the remaining modules are still
					// stopped.
					mLogger.error("Couldn't stop module [{}] due to exception: {}", tEntry.getKey(), e.getMessage());
				}
			}
        }
		
		mLogger.info("Application server ... submodules stopped successfully.");
	}

	// -----------------------------------------------------------
	public void stopApplication()
	{
		//
		//	switch back output & error stream
		//
		mLogger.info("Restore system output and error streams");

		System.setOut(mBackupSystemOut);
		System.setErr(mBackupSystemError);
	}

    // -----------------------------------------------------------
	public long getUpTime()
	{
		// Milliseconds since the lock's last lockApplication call, or 0 when no lock was injected.
		if (mLock != null)
		{
			return mLock.getUpTime();
		}
		return 0;
	}

    // -----------------------------------------------------------
    @Override
    public void shutdown()
	{
		// The order is stop, then doShutdown, then the lock release, so the lock is held until all
		// modules are down.
		mLogger.info("Application server preparing for shutdown.");
		
		//-------------------------------------------------
		stop();

	    //-------------------------------------------------
		doShutdown();
		
		//-------------------------------------------------
		mLogger.info("Application server shutdown complete.");
		
		//-------------------------------------------------
		if (mLock != null)
		{
			mLock.releaseApplication();
			mLogger.info("Application lock released");
		}
	}

    // -----------------------------------------------------------
    protected void doShutdown()
    {
    	
    }

    // -----------------------------------------------------------
	public static void main(String[] pArgs) throws Exception
	{
		// Expects the path of a Spring XML file as the first argument; with no argument, pArgs[0]
		// throws ArrayIndexOutOfBoundsException. Creating the bean runs the constructor, which
		// makes it the singleton.
		new FileSystemXmlApplicationContext(pArgs[0]).getBean(FApplicationServer.class).start();
	}

	// -----------------------------------------------------------
	public FApplicationLock getLock()
	{
		return mLock;
	}

	// -----------------------------------------------------------
	public void setLock(FApplicationLock pLock)
	{
		this.mLock = pLock;
	}

}
