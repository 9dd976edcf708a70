package de.jallefen.module.deviceserver.transmission.data.gps;

import de.jallefen.module.deviceserver.domain.transmission.Gps;
import de.jallefen.module.deviceserver.transmission.data.ITransmissionData;

/**
 * The interface IGps
 * extends the interface {@link ITransmissionData}
 * and {@link Gps}.
 * <p>
 * Interface to represent GPS position data
 * delivered by a mobile device.
 */
public interface IGps
extends
  ITransmissionData,
  Gps
{

  // >> Getters and Setters
  @Override
  public long getGpsTimestamp();
  /**
   * Only the getters carry Override, since Gps supplies read access. The setters exist only on
   * this interface.
   */
  public void setGpsTimestamp(long pGpsTimestamp);

  public boolean isFix();
  public void setFix(boolean pFix);

  public boolean isLastValid();
  public void setLastValid(boolean pLastValid);

  @Override
  public double getLatitude();
  @Override
  public double getLatitudeDegree();
  public void setLatitude(double pLatitude);

  @Override
  public double getLongitude();
  @Override
  public double getLongitudeDegree();
  public void setLongitude(double pLongitude);

  @Override
  public double getSpeed();
  /**
   * The unit overloads exist only here. The plain getSpeed comes from Gps.
   */
  public double getSpeed(ESpeedUnit pUnit);
  public void setSpeed(double pSpeed);
  public void setSpeed(double pSpeed, ESpeedUnit pUnit);

  @Override
  public double getHeading();
  public void setHeading(double pHeading);

  @Override
  public double getAltitude();
  public void setAltitude(double pAltitude);

}
