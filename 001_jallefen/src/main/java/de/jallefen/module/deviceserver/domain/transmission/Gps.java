/*
 * Read-only view of one GPS fix for a device: imei, timestamp, latitude and longitude each through
 * two getters, speed, heading and altitude.
 */
package de.jallefen.module.deviceserver.domain.transmission;

public interface Gps {

   public long getImei();
   
   public long getGpsTimestamp();

   public double getLatitude();
   
   public double getLatitudeDegree();
   
   public double getLongitude();
   
   public double getLongitudeDegree();
   
   public double getSpeed();
   
   public double getHeading();
   
   public double getAltitude();
}
