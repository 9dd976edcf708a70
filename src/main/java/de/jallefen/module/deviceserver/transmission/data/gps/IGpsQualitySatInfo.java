/*
 * Declares one satellite's id, azimuth, elevation and signal value as getter and setter pairs.
 */
package de.jallefen.module.deviceserver.transmission.data.gps;

public interface IGpsQualitySatInfo
{

  public short getSatId();

  public void setSatId(short pSatId);


  public short getAzimuth();

  public void setAzimuth(short pAzimuth);


  public byte getElevation();

  public void setElevation(byte pElevation);


  public byte getSnr();

  public void setSnr(byte pSnr);
}
