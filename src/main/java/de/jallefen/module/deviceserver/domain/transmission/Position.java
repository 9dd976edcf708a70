package de.jallefen.module.deviceserver.domain.transmission;

import java.time.Instant;

public interface Position {
	
	/**
	 * The UTC time the postion was valid
	 * 
	 * @return
	 */
	public Instant getPositionTime();
	
	/**
	 * Boxed, so an implementation can return null. Unboxing such a value throws
	 * NullPointerException.
	 */
	public Double getLatitude();
	
	public Double getLongitude();
	
	public Double getHeading();
	
	public Double getSpeed();
	
	public Double getAltitude();
}
