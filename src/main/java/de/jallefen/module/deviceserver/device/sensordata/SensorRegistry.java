/*
 * Registers sensors by parameter id, starting with four built-in ones shared by every registry
 * instance.
 */
package de.jallefen.module.deviceserver.device.sensordata;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SensorRegistry {
    
    private static final Sensor SENSOR_TEMPERATURE  = new Sensor(1, "temp");
    private static final Sensor SENSOR_HUMIDITY     = new Sensor(2, "hum");
    private static final Sensor SENSOR_LIGHT        = new Sensor(3, "light");
    private static final Sensor SENSOR_PRESSURE     = new Sensor(4, "pa");
    
    private Map<String, Sensor> sensors;
    
    public SensorRegistry() {
        this.sensors = new HashMap<>();
        
        addSensor(SENSOR_TEMPERATURE);
        addSensor(SENSOR_HUMIDITY);
        addSensor(SENSOR_LIGHT);
        addSensor(SENSOR_PRESSURE);
    }
    
    public void addSensor(Sensor sensor) {
        Preconditions.checkArgument(sensor != null, "Sensor must be not null");
        // A sensor whose parameter id is already present replaces the earlier one, so there is one
        // sensor per parameter id.
        this.sensors.put(sensor.getParamId(), sensor);
    }
    
    public Collection<Sensor> getSensors() {
        // Read-only view over the live map values; later additions show up in it, and the order is
        // not defined.
        return Collections.unmodifiableCollection(this.sensors.values());
    }
    
}
