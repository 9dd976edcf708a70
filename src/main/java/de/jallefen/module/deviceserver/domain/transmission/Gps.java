package de.jallefen.module.deviceserver.domain.transmission;

import java.time.Instant;

/**
 * <p>The interface represents the base GPS information that are available whenever the GPS signal is available.</p>
 *
 */
public interface Gps {
	/**
	 * @return The IMEI number of the device that transmitted this value.
	 */
	@Deprecated
	public long getImei();

	/**
	 * @return The unix timestamp of the GPS position.
	 */
	@Deprecated
	public long getGpsTimestamp();

	/**
	 * @return The instant the gps position was valid
	 */
	default public Instant getGpsTime(){
		// The timestamp is read as milliseconds since the epoch, e.g. 1500 gives 1.5 s after the
		// epoch.
		return Instant.ofEpochMilli(this.getGpsTimestamp());
	}

	/**
	 * @return The latitude (-90 to +90).
	 */
	public double getLatitude();

	public double getLatitudeDegree();

	/**
	 * @return The longitude (-180 to +180).
	 */
	public double getLongitude();

	public double getLongitudeDegree();

	/**
	 * @return The speed of the device in km/h.
	 */
	public double getSpeed();

	/**
	 * @return The bearing to the north in degree.
	 */
	public double getHeading();

	/**
	 * @return The altitude in meter above the WGS-84 datum earth ellipsoid.
	 */
	public double getAltitude();
}
