package de.jallefen.module.deviceserver.domain.transmission;

import java.time.Instant;
import java.util.List;

public interface Transmission {
	
	public long getTransmissionId();
	
	public String getDeviceId();
	
	/**
	 * The UTC time of arival to the Backend
	 * 
	 * @return
	 */
	public Instant getTransmissionTime();
	
	/**
	 * Wether this is a valid transmission and created on a connected device or not.
	 * If its false it is put arround to reprocess on available devices. So it 
	 * might not represent a fallcom device. 
	 * For avl transmissions a position is mandetory!
	 * 
	 * @return
	 */
	public boolean isValid();
	
	public Position getPosition();
	
	public Event getEvent();

	/**
	 * Through this wildcard type callers can read elements as KeyValue, but can add only null.
	 */
	public List<? extends KeyValue> getKeyValues();

}
