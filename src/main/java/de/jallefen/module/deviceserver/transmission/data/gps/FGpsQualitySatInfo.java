/*
 * Holds one satellite's id, azimuth, elevation and signal value and converts it to and from a
 * compact text form. toString joins the four numbers with underscores, and create parses that same
 * form back, returning null instead of throwing on bad input. FGpsQuality relies on this pair to
 * store its satellite list in one column.
 */
package de.jallefen.module.deviceserver.transmission.data.gps;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

public class FGpsQualitySatInfo implements IGpsQualitySatInfo
{
  /**
   * Shared by toString and create so the written and parsed formats stay in step.
   */
  private static final String INFO_DELIMITER = "_";
  private static FLogger      sLogger        = FLoggerFactory.getLogger(FGpsQualitySatInfo.class);

  @Expose
  @SerializedName("satid")
  private short               mSatId         = 0;
  @Expose
  @SerializedName("azimuth")
  private short               mAzimuth       = 0;
  @Expose
  @SerializedName("elevation")
  private byte                mElevation     = 0;
  @Expose
  @SerializedName("snr")
  private byte                mSnr           = 0;


  public FGpsQualitySatInfo()
  {
  }

  public FGpsQualitySatInfo(short pSatId, short pAzimuth, byte pElevation, byte pSnr)
  {
    this();
    mSatId = pSatId;
    mAzimuth = pAzimuth;
    mElevation = pElevation;
    mSnr = pSnr;
  }


  /**
   * Needs exactly four underscore-separated numbers, e.g. "12_250_40_35" gives satId 12, azimuth
   * 250, elevation 40 and snr 35. Null, empty, a different field count, or a number outside its
   * type's range, such as an elevation of 200 beyond byte's 127, yields null; only the number
   * errors are logged.
   */
  static final FGpsQualitySatInfo create(String pValue)
  {
    if (pValue == null || pValue.length() <= 0)
    {
      return null;
    }

    String[] tValues = pValue.split(INFO_DELIMITER);
    if (tValues.length != 4)
    {
      return null;
    }

    FGpsQualitySatInfo tGpsQualitySatInfo = new FGpsQualitySatInfo();
    try
    {
      tGpsQualitySatInfo.setSatId(Short.parseShort(tValues[0]));
      tGpsQualitySatInfo.setAzimuth(Short.parseShort(tValues[1]));
      tGpsQualitySatInfo.setElevation(Byte.parseByte(tValues[2]));
      tGpsQualitySatInfo.setSnr(Byte.parseByte(tValues[3]));
    }
    catch (NumberFormatException tException)
    {
      sLogger.error("failed to create FGpsQualitySatInfo from value " + pValue, tException);
      return null;
    }

    return tGpsQualitySatInfo;
  }

  @Override
  public final short getSatId()
  {
    return mSatId;
  }

  @Override
  public final void setSatId(short pSatId)
  {
    mSatId = pSatId;
  }

  @Override
  public final short getAzimuth()
  {
    return mAzimuth;
  }

  @Override
  public final void setAzimuth(short pAzimuth)
  {
    mAzimuth = pAzimuth;
  }

  @Override
  public final byte getElevation()
  {
    return mElevation;
  }

  @Override
  public final void setElevation(byte pElevation)
  {
    mElevation = pElevation;
  }

  @Override
  public final byte getSnr()
  {
    return mSnr;
  }

  @Override
  public final void setSnr(byte pSnr)
  {
    mSnr = pSnr;
  }

  /**
   * Produces the form create parses, e.g. satId 7, azimuth 200, elevation 30 and snr 25 give
   * "7_200_30_25".
   */
  @Override
  public String toString()
  {
    StringBuilder tToString = new StringBuilder(64);
    tToString.append(mSatId);
    tToString.append(INFO_DELIMITER);
    tToString.append(mAzimuth);
    tToString.append(INFO_DELIMITER);
    tToString.append(mElevation);
    tToString.append(INFO_DELIMITER);
    tToString.append(mSnr);
    return tToString.toString();
  }
}
