/*
 * Declares the GPS fix record carried as transmission data: timestamp, fix and last-valid flags,
 * position, speed with unit conversion, heading and altitude, each as getters and setters.
 * FGpsToNmea reads the timestamp, fix flag, position, speed in knots and heading from it to build
 * a GPRMC sentence.
 */
package de.jallefen.module.deviceserver.transmission.data.gps;

import de.jallefen.module.deviceserver.transmission.data.ITransmissionData;

public interface IGps extends ITransmissionData
{
  public long getGpsTimestamp();

  public void setGpsTimestamp(long pGpsTimestamp);


  public boolean isFix();

  public void setFix(boolean pFix);


  public boolean isLastValid();

  public void setLastValid(boolean pLastValid);


  /**
   * FGpsToNmea formats the absolute value of this number directly and uses its sign to pick the
   * hemisphere letter, so a negative value is written as S.
   */
  public double getLatitude();

  /**
   * @return latitude in degree with decimal places
   */
  public double getLatitudeDegree();

  public void setLatitude(double pLatitude);


  public double getLongitude();

  /**
   * @return longitude in degree with decimal places
   */
  public double getLongitudeDegree();

  public void setLongitude(double pLongitude);


  public double getSpeed();

  public double getSpeed(ESpeedUnit pUnit);

  public void setSpeed(double pSpeedKph);

  public void setSpeed(double pSpeed, ESpeedUnit pUnit);


  public double getHeading();

  public void setHeading(double pHeading);


  public double getAltitude();

  public void setAltitude(double pAltitude);
}
