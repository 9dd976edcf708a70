/*
 * Starts the device server: it takes the application lock, loads the Spring context "mainContext"
 * from spring-main.xml, fetches the FApplicationServer bean and starts it. A second launch that
 * cannot get the lock only logs an error.
 */
package de.jallefen.module.deviceserver;

import de.jallefen.FException;
import de.jallefen.app.lock.FApplicationLock;
import de.jallefen.app.server.FApplicationServer;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.access.SingletonBeanFactoryLocator;

public class FDeviceServer extends FApplicationServer {

	/**
	 * Starts the application server from the spring context unless another
	 * instance already holds the application lock.
	 * 
	 * @param pArgs
	 *            ignored
	 */
	public static void main(String[] pArgs) {
		FLogger tLogger = FLoggerFactory.getLogger(FDeviceServer.class);

		FApplicationLock tLock = new FApplicationLock();
		// Without the lock no context is loaded and nothing starts.
		if (tLock.lockApplication()) {
			BeanFactory tFactory = SingletonBeanFactoryLocator.getInstance("spring-main.xml")
					.useBeanFactory("mainContext").getFactory();

			FApplicationServer tApplicationServer = (FApplicationServer) tFactory
					.getBean(FApplicationServer.class);
			try {
				tApplicationServer.start();
			} catch (FException tException) {
				tException.printStackTrace();
			}

			// The lock is handed to the server after start returns, even when start threw.
			tApplicationServer.setLock(tLock);
		} else {
			tLogger.error("application already started");
		}
	}
}
