/*
 * Plain in-memory holder for a trip state and its running figures: duration, distance, maximum
 * speed and climb. It has no mapping or persistence annotations. toString prints the fields for
 * logging.
 */
package de.jallefen.module.deviceserver.transmission.data.trip;

public class FTripData
{
	/**
	 * Null until setTripState is called; toString then prints "mTripState=null".
	 */
	private ETripState mTripState = null;
	private long mDuration = 0;
	private float mDistance = 0.0f;
	private double mMaxSpeed = 0.0f;
	private int mClimb = 0;

	public final ETripState getTripState()
	{
		return this.mTripState;
	}

	public final void setTripState(final ETripState pTripState)
	{
		this.mTripState = pTripState;
	}

	public final long getDuration()
	{
		return this.mDuration;
	}

	public final void setDuration(final long pDuration)
	{
		this.mDuration = pDuration;
	}

	public final float getDistance()
	{
		return this.mDistance;
	}

	public final void setDistance(final float pDistance)
	{
		this.mDistance = pDistance;
	}

	public final double getMaxSpeed()
	{
		return this.mMaxSpeed;
	}

	public final void setMaxSpeed(final double pMaxSpeed)
	{
		this.mMaxSpeed = pMaxSpeed;
	}

	public final int getClimb()
	{
		return this.mClimb;
	}

	public final void setClimb(final int pClimb)
	{
		this.mClimb = pClimb;
	}

	@Override
	public String toString()
	{
		// Fields are printed in alphabetical order, not declaration order; a fresh instance gives
		// "FTripData [mClimb=0, mDistance=0.0, mDuration=0, mMaxSpeed=0.0, mTripState=null]".
		final StringBuilder tBuilder = new StringBuilder();
		tBuilder.append("FTripData [mClimb=");
		tBuilder.append(this.mClimb);
		tBuilder.append(", mDistance=");
		tBuilder.append(this.mDistance);
		tBuilder.append(", mDuration=");
		tBuilder.append(this.mDuration);
		tBuilder.append(", mMaxSpeed=");
		tBuilder.append(this.mMaxSpeed);
		tBuilder.append(", mTripState=");
		tBuilder.append(this.mTripState);
		tBuilder.append("]");
		return tBuilder.toString();
	}
}
