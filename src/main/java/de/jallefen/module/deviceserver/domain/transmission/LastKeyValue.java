package de.jallefen.module.deviceserver.domain.transmission;

/**
 * Unlike Position and Transmission, the time here is a raw long, not an Instant.
 */
public interface LastKeyValue extends KeyValue {
	/**
	 * Returns the time the value has been received in millis as UTC time.
	 *
	 * @return
	 */
	public long getTime();
}
