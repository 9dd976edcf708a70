package de.jallefen.plugins.wizard.pages;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the wizard's pages hand on to each other by name: the serial port opened on the port page (under its port
 * name) for the page that sends the commands.
 */
public class StorageObject {

	private static final Map<String, Object> sObjects = new ConcurrentHashMap<>();

	/**
	 * @param pName the name to keep the object under
	 * @param pObject the object
	 */
	public static void setObject(String pName, Object pObject) {
		sObjects.put(pName, pObject);
	}

	/**
	 * @param pName the name the object was kept under
	 * @return the object, or null
	 */
	public static Object getObject(String pName) {
		return sObjects.get(pName);
	}

	/**
	 * @param pName the name the object was kept under
	 * @return the object no longer kept, or null
	 */
	public static Object removeObject(String pName) {
		return sObjects.remove(pName);
	}
}
