package de.jallefen.module.deviceserver;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Holds the Spring context for bean lookups. getBean throws NullPointerException until Spring has
 * called setApplicationContext.
 */
public class FDeviceServerConfig implements ApplicationContextAware {

	private FLogger mLogger = FLoggerFactory.getLogger(getClass());

	/**
	 * Volatile DeviceServerConfig singleton instance
	 */
	private static volatile FDeviceServerConfig sInstance = null;

	/**
	 * Access to current application context object
	 */
	private ApplicationContext mApplicationContext = null;

	private static final String DEFAULT_DATABASE = "Database";
	/**
	 * Stays "Database" until setDatabase is called.
	 */
	private String mDatabase = DEFAULT_DATABASE;

	/**
	 * Private constructor - Make common dcs config singleton work
	 */
	private FDeviceServerConfig() {
		// If Spring creates this bean, this assignment makes getInstance return that same object
		// instead of building a second one.
		sInstance = this;
	}

	/**
	 * Get singleton instance of configuration.
	 * 
	 * @return Config instance
	 */
	public static final FDeviceServerConfig getInstance() {
		// Double-checked locking. The volatile field makes an instance published by one thread
		// visible to the others.
		if (sInstance == null) {
			synchronized (FDeviceServerConfig.class) {
				if (sInstance == null) {
					sInstance = new FDeviceServerConfig();
				}
			}
		}
		return sInstance;
	}

	/**
	 * Get bean instance from current application context.
	 * 
	 * @param pBean
	 *            Bean identifier
	 * @return bean instance
	 */
	public Object getBean(String pBean) {
		// Works only after the application context has been set.
		return mApplicationContext.getBean(pBean);
	}

	/**
	 * Get bean instance from current application context.
	 * 
	 * @param <T>
	 *            Bean class type
	 * @param pClass
	 *            Bean class
	 * @return bean instance
	 */
	public <T> T getBean(Class<T> pClass) {
		return mApplicationContext.getBean(pClass);
	}

	/**
	 * Get the configured database.
	 * 
	 * @return database
	 */
	public final String getDatabase() {
		return mDatabase;
	}

	/**
	 * Set the database to use.
	 * 
	 * @param pDatabase
	 *            deviceserver database
	 */
	public final void setDatabase(String pDatabase) {
		mDatabase = pDatabase;
		mLogger.debug("config deviceserver: use database [{}]", pDatabase);
	}

	/* **************************************************************************
	 * Methods of interface ApplicationContextAware
	 * **************************************************************************
	 */

	/**
	 * Store the current application context.
	 * 
	 * @param pApplicationContext
	 *            Current Spring context
	 */
	public final void setApplicationContext(ApplicationContext pApplicationContext) {
		mApplicationContext = pApplicationContext;
	}

}
