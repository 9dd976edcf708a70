/*
 * Holds satellite quality figures for a GPS fix: satellite counts, fix type and auto-fix flag,
 * PDOP, HDOP and VDOP values, the ids of satellites in use and per-satellite details. Scalar
 * fields map one-to-one to columns and JSON keys. The two arrays are mapped instead through the
 * getDb/setDb accessor pairs, which flatten them to a semicolon-separated string and rebuild them
 * into a fresh 12-slot array. The typed array getters allocate 12 empty slots whenever the field
 * is null, so they never return null.
 */
package de.jallefen.module.deviceserver.transmission.data.gps;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.module.deviceserver.transmission.data.FTransmissionData;
import de.jallefen.util.FStringUtils;

@AMappable(FieldMode = EFieldMode.ANNOTATED)
@APersistable(Table = "gpsqualities")
public class FGpsQuality extends FTransmissionData implements IGpsQuality
{
  /**
   * Separates array elements in the column strings; FGpsQualitySatInfo uses '_' inside each
   * element, so the two delimiters never clash.
   */
  private static final String DELIMITER = ";";

  @AMappableField
  @APersistableField(Column = "satsinuse")
  @Expose
  @SerializedName("satsinuse")
  private byte             mSatsInUse      = 0;
  @AMappableField
  @APersistableField(Column = "satsinview")
  @Expose
  @SerializedName("satsinview")
  private byte             mSatsInView     = 0;
  @AMappableField
  @APersistableField(Column = "autofix")
  @Expose
  @SerializedName("autofix")
  private boolean          mAutoFix        = false;
  @AMappableField
  @APersistableField(Column = "fixtype")
  @Expose
  @SerializedName("fixtype")
  private EGpsFixType      mFixType        = EGpsFixType.FIX_NONE;
  @AMappableField
  @APersistableField(Column = "pdop")
  @Expose
  @SerializedName("pdop")
  private float            mPDOP           = 0;
  @AMappableField
  @APersistableField(Column = "hdop")
  @Expose
  @SerializedName("hdop")
  private float            mHDOP           = 0;
  @AMappableField
  @APersistableField(Column = "vdop")
  @Expose
  @SerializedName("vdop")
  private float            mVDOP           = 0;
  /**
   * Persisted and mapped as a String through getDbSatIdsInUse and setDbSatIdsInUse rather than as
   * an array.
   */
  @AMappableField(Type = String.class, Getter = "getDbSatIdsInUse", Setter = "setDbSatIdsInUse")
  @APersistableField(Column = "satidsinuse")
  @Expose
  @SerializedName("satidsinuse")
  private Short[]          mSatIdsInUse    = null;
  /**
   * Mapped as a String through getDbSatInfos and setDbSatInfos; setDbSatInfos parses each element
   * with FGpsQualitySatInfo.create, which reads the form its toString writes.
   */
  @AMappableField(Type = String.class, Getter = "getDbSatInfos", Setter = "setDbSatInfos")
  @APersistableField(Column = "satinfos")
  @Expose
  @SerializedName("satinfos")
  private IGpsQualitySatInfo[] mSatInfos = null;


  @Override
  public IGpsQualitySatInfo createGpsQualitySatInfo()
  {
    return new FGpsQualitySatInfo();
  }

  @Override
  public final byte getSatsInUse()
  {
    return mSatsInUse;
  }

  @Override
  public final void setSatsInUse(byte pSatsInUse)
  {
    mSatsInUse = pSatsInUse;
  }

  @Override
  public final byte getSatsInView()
  {
    return mSatsInView;
  }

  @Override
  public final void setSatsInView(byte pSatsInView)
  {
    mSatsInView = pSatsInView;
  }

  @Override
  public final boolean isAutoFix()
  {
    return mAutoFix;
  }

  @Override
  public final void setAutoFix(boolean pAutoFix)
  {
    mAutoFix = pAutoFix;
  }

  @Override
  public final EGpsFixType getFixType()
  {
    return mFixType;
  }

  @Override
  public final void setFixType(EGpsFixType pFixType)
  {
    mFixType = pFixType;
  }

  @Override
  public final float getPDOP()
  {
    return mPDOP;
  }

  @Override
  public final void setPDOP(float pPdop)
  {
    mPDOP = pPdop;
  }

  @Override
  public final float getHDOP()
  {
    return mHDOP;
  }

  @Override
  public final void setHDOP(float pHdop)
  {
    mHDOP = pHdop;
  }

  @Override
  public final float getVDOP()
  {
    return mVDOP;
  }

  @Override
  public final void setVDOP(float pVdop)
  {
    mVDOP = pVdop;
  }

  /**
   * A stored array of any other length is returned unchanged; only a null field is replaced by 12
   * null slots.
   */
  @Override
  public final Short[] getSatIdsInUse()
  {
    if (mSatIdsInUse == null)
    {
      mSatIdsInUse = new Short[12];
    }
    return mSatIdsInUse;
  }

  @Override
  public final void setSatIdsInUse(Short[] pSatIdsInUse)
  {
    mSatIdsInUse = pSatIdsInUse;
  }

  public final String getDbSatIdsInUse()
  {
    // A null or zero-length array is stored as null, not as an empty string.
    if (mSatIdsInUse == null || mSatIdsInUse.length == 0)
    {
      return null;
    }
    else
    {
      return FStringUtils.arrayToDelimitedString(mSatIdsInUse, DELIMITER, true);
    }
  }

  public final void setDbSatIdsInUse(String pSatIdsInUse)
  {
    // Always starts from a fresh 12-slot array, so ids from an earlier value never survive; null
    // or empty input leaves every slot null.
    mSatIdsInUse = new Short[12];

    if (pSatIdsInUse == null || pSatIdsInUse.length() <= 0)
    {
      return;
    }

    // Tokens fill slots from index 0 in order, and a token that is not a valid short is logged and
    // leaves its slot null, e.g. "3;x;17" gives 3, null, 17. A thirteenth token would raise
    // ArrayIndexOutOfBoundsException, which is not caught here.
    String[] tSatIdsInUse = pSatIdsInUse.split(DELIMITER);

    for (int i = 0; i < tSatIdsInUse.length; i++)
    {
      try
      {
        mSatIdsInUse[i] = Short.valueOf(tSatIdsInUse[i]);
      }
      catch (NumberFormatException tException)
      {
        mLogger.error("failed to create SatId from value " + tSatIdsInUse[i], tException);
      }
    }
  }

  @Override
  public final IGpsQualitySatInfo[] getSatInfos()
  {
    if (mSatInfos == null)
    {
      // The runtime array type is FGpsQualitySatInfo[], so storing any other IGpsQualitySatInfo
      // implementation into it throws ArrayStoreException; createGpsQualitySatInfo supplies
      // compatible elements.
      mSatInfos = new FGpsQualitySatInfo[12];
    }
    return mSatInfos;
  }

  @Override
  public final void setSatInfos(IGpsQualitySatInfo[] pSatInfos)
  {
    mSatInfos = pSatInfos;
  }

  public final String getDbSatInfos()
  {
    if (mSatInfos == null || mSatInfos.length == 0)
    {
      return null;
    }
    else
    {
      return FStringUtils.arrayToDelimitedString(mSatInfos, DELIMITER, true);
    }
  }

  public final void setDbSatInfos(String pSatInfos)
  {
    // Same rules as setDbSatIdsInUse: a fresh 12-slot array, null or empty input leaves all slots
    // null, and at most 12 elements fit.
    mSatInfos = new FGpsQualitySatInfo[12];

    if (pSatInfos == null || pSatInfos.length() <= 0)
    {
      return;
    }

    String[] tSatInfos = pSatInfos.split(DELIMITER);

    // create returns null for an element it cannot parse, so "5_120_45_38;bad" fills slot 0 and
    // leaves slot 1 null.
    for (int i = 0; i < tSatInfos.length; i++)
    {
      mSatInfos[i] = FGpsQualitySatInfo.create(tSatInfos[i]);
    }
  }

}
