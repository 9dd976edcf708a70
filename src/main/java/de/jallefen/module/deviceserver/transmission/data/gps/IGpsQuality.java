/*
 * Declares the satellite quality values a GPS fix carries as getters and setters, plus a factory
 * for satellite detail entries; FGpsQuality implements it.
 */
package de.jallefen.module.deviceserver.transmission.data.gps;

public interface IGpsQuality
{
  public byte getSatsInUse();

  public void setSatsInUse(byte pSatsInUse);


  public byte getSatsInView();

  public void setSatsInView(byte pSatsInView);


  public boolean isAutoFix();

  public void setAutoFix(boolean pAutoFix);


  public EGpsFixType getFixType();

  public void setFixType(EGpsFixType pFixType);


  public float getPDOP();

  public void setPDOP(float pPdop);


  public float getHDOP();

  public void setHDOP(float pHdop);


  public float getVDOP();

  public void setVDOP(float pVdop);


  public Short[] getSatIdsInUse();

  public void setSatIdsInUse(Short[] pSatIdsInUse);


  /**
   * Lets callers build entries of the implementation's own type, which FGpsQuality needs because
   * its default array only accepts FGpsQualitySatInfo.
   */
  public IGpsQualitySatInfo createGpsQualitySatInfo();

  public IGpsQualitySatInfo[] getSatInfos();

  public void setSatInfos(IGpsQualitySatInfo[] pSatInfos);

}
