/*
 * Converts speeds between knots, km/h, m/s and mph, using m/s as the common base. Each factor is
 * the number of m/s in one unit.
 */
package de.jallefen.module.deviceserver.transmission.data.gps;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Enum for speed units
 */
public enum ESpeedUnit 
{
	KN(0.5144, "kn"), KMH(0.2777777777777778, "kmh"), MPS(1, "m/s"), MPH(0.44704, "mph");
	
	private double mFactor = 1.0;
	private String mUnit = null;
	
	ESpeedUnit(double pFactor, String pUnit)
	{
		mFactor = pFactor;
		mUnit = pUnit;
	}

	public double getFactor() {
		return mFactor;
	}

	public String getUnit() {
		return mUnit;
	}
	
	public double convertToMPS(double pValue)
	{
		return pValue * mFactor;
	}
	
	public double convertFromMPS(double pValue)
	{
		return pValue / mFactor;
	}
	
	/**
	 * Example for KMH: 10 m/s gives 10 / 0.27777… = 36.0, printed as "36.0 kmh". The decimal
	 * separator follows the default locale.
	 */
	public String convertString(double pValue)
	{
		NumberFormat tNF = new DecimalFormat("0.0");
		return tNF.format(this.convertFromMPS(pValue)) + " " + mUnit;
	}
	
	public static double convert(double pValue, ESpeedUnit pFromUnit, ESpeedUnit pToUnit)
	{
		// 10 KN to KMH: 10 × 0.5144 = 5.144 m/s, then 5.144 / 0.27777… ≈ 18.52.
		return pToUnit.convertFromMPS(pFromUnit.convertToMPS(pValue));
	}
}
