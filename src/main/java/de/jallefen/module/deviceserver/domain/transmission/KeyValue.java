package de.jallefen.module.deviceserver.domain.transmission;

/**
 * Key and value are both text, so numbers keep their written form, such as a decimal comma.
 */
public interface KeyValue {
	
	/**
	 * Returns the id of the value, e.g. FA 292
	 *
	 * @return
	 */
	public String getKey();

	/**
	 * Returns the value of the key, e.g. 25,80
	 *
	 * @return
	 */
	public String getValue();

}
