/*
 * Logs sensor readings at debug level rather than storing them.
 */
package de.jallefen.module.deviceserver.transmission.sensordata;

import de.jallefen.module.deviceserver.device.sensordata.Sensor;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensorDataTransmission extends FCommandTransmission {
	private Logger logger = LoggerFactory.getLogger(getClass());

	public void addSensorData(final Sensor sensor, final String value) {
		// A sensor named temp with value 21 and unit C logs "temp: 21C"; a null sensor throws
		// NullPointerException.
		logger.debug("{}: {}{}", sensor.getName(), value, sensor.getUnit());
	}
}
