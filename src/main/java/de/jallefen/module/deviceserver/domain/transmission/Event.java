package de.jallefen.module.deviceserver.domain.transmission;

import java.time.Instant;

/**
 * Type and sub type are plain strings, so compare them with equals.
 */
public interface Event {
	
	/**
	 * Returns the time at which the event has been raised.
	 *
	 * @return
	 */
	public Instant getEventTime();

	/**
	 * Returns the Type of the Event. (e.g. OPERATION)
	 *
	 * @return
	 */
	public String getType();

	/**
	 * Returns the sub type of the event. (e.g. VIBRATION)
	 *
	 * @return
	 */
	public String getSubType();

	/**
	 * Returns the message of the event.
	 *
	 * @return
	 */
	public String getMessage();
}
