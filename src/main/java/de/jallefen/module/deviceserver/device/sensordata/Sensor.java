/*
 * Pairs a numeric sensor id with a parameter id that keys its localized name and unit, for example
 * l10n.sensor.temp.name.
 */
package de.jallefen.module.deviceserver.device.sensordata;

import java.util.ResourceBundle;

public class Sensor {
    
    /**
     * Loaded once per class for the default locale.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("l10n.sensor");
    
    private int id;
    private String paramId;

    public Sensor(int id, String paramId) {
        this.id = id;
        this.paramId = paramId;
    }

    public int getId() {
        return id;
    }

    public String getParamId() {
        return paramId;
    }

    public String getName() {
        // A missing key makes getString throw MissingResourceException.
        return bundle.getString("l10n.sensor." + getParamId() + ".name");
    }
    
    public String getUnit() {
        return bundle.getString("l10n.sensor." + getParamId() + ".unit");
    }
    
}
