package de.jallefen.module.deviceserver.transmission.data.trip;

import de.jallefen.entity.persistence.FPersistableEntity;
import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.persistence.EKeyMode;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.mapping.persistence.annotations.APersistableKey;

@AMappable(FieldMode = EFieldMode.FULL)
@APersistable(Table = "trips")
public class FTrip extends FPersistableEntity implements ITrip
{
	public static final String TRIP_TABLE = "trips";
	public static final String TRIP_FIELD_TRIPID = "tripid";
	public static final String TRIP_FIELD_IMEI = "imei";
	public static final String TRIP_FIELD_NAME = "name";
	public static final String TRIP_FIELD_STARTTIME = "starttime";
	public static final String TRIP_FIELD_ENDTIME = "endtime";
	public static final String TRIP_FIELD_DURATION = "duration";
	public static final String TRIP_FIELD_DISTANCE = "distance";
	public static final String TRIP_FIELD_MAXSPEED = "maxspeed";
	public static final String TRIP_FIELD_CLIMB = "climb";
	public static final String TRIP_FIELD_DIRTY = "dirty";
	public static final String TRIP_FIELD_COMPLETE = "complete";
	public static final String TRIP_FIELD_CALORIES = "calories";

	/**
	 * AUTO key mode; the id starts at 0 until setTripId stores one.
	 */
	@APersistableField(Column = FTrip.TRIP_FIELD_TRIPID)
	@APersistableKey(KeyMode = EKeyMode.AUTO)
	private long mTripId = 0;

	/**
	 * The imei is held as a long, so any leading zeros are not kept.
	 */
	@APersistableField(Column = FTrip.TRIP_FIELD_IMEI)
	private long mImei = 0;

	@APersistableField(Column = FTrip.TRIP_FIELD_NAME)
	private String mName = null;

	@APersistableField(Column = FTrip.TRIP_FIELD_STARTTIME)
	private long mStartTime = 0;

	@APersistableField(Column = FTrip.TRIP_FIELD_ENDTIME)
	private long mEndTime = 0;

	@APersistableField(Column = FTrip.TRIP_FIELD_DURATION)
	private long mDuration = 0;

	@APersistableField(Column = FTrip.TRIP_FIELD_DISTANCE)
	private float mDistance = 0f;

	/**
	 * The float literal 0f widens to 0.0 for this double field.
	 */
	@APersistableField(Column = FTrip.TRIP_FIELD_MAXSPEED)
	private double mMaxSpeed = 0f;

	@APersistableField(Column = FTrip.TRIP_FIELD_CLIMB)
	private int mClimb = 0;

	/**
	 * Only stored and persisted here; this class never sets the dirty or complete flag on its own.
	 */
	@APersistableField(Column = FTrip.TRIP_FIELD_DIRTY)
	private boolean mDirty = false;

	@APersistableField(Column = FTrip.TRIP_FIELD_COMPLETE)
	private boolean mComplete = false;

	@APersistableField(Column = FTrip.TRIP_FIELD_CALORIES)
	private double mCalories = 0f;

	@Override
	public final long getTripId()
	{
		return this.mTripId;
	}

	@Override
	public final void setTripId(final long pTripId)
	{
		this.mTripId = pTripId;
	}

	@Override
	public final long getImei()
	{
		return this.mImei;
	}

	@Override
	public final void setImei(final long pImei)
	{
		this.mImei = pImei;
	}

	@Override
	public final String getName()
	{
		return this.mName;
	}

	@Override
	public final void setName(final String pName)
	{
		this.mName = pName;
	}

	@Override
	public final long getStartTime()
	{
		return this.mStartTime;
	}

	@Override
	public final void setStartTime(final long pStartTime)
	{
		this.mStartTime = pStartTime;
	}

	@Override
	public final long getEndTime()
	{
		return this.mEndTime;
	}

	@Override
	public final void setEndTime(final long pEndTime)
	{
		this.mEndTime = pEndTime;
	}

	@Override
	public final long getDuration()
	{
		return this.mDuration;
	}

	@Override
	public final void setDuration(final long pDuration)
	{
		this.mDuration = pDuration;
	}

	@Override
	public final float getDistance()
	{
		return this.mDistance;
	}

	@Override
	public final void setDistance(final float pDistance)
	{
		this.mDistance = pDistance;
	}

	@Override
	public final double getMaxSpeed()
	{
		return this.mMaxSpeed;
	}

	@Override
	public final void setMaxSpeed(final double pMaxSpeed)
	{
		this.mMaxSpeed = pMaxSpeed;
	}

	@Override
	public final int getClimb()
	{
		return this.mClimb;
	}

	@Override
	public final void setClimb(final int pClimb)
	{
		this.mClimb = pClimb;
	}

	@Override
	public final boolean isDirty()
	{
		return this.mDirty;
	}

	@Override
	public final void setDirty(final boolean pDirty)
	{
		this.mDirty = pDirty;
	}

	@Override
	public final boolean isComplete()
	{
		return this.mComplete;
	}

	@Override
	public final void setComplete(final boolean pComplete)
	{
		this.mComplete = pComplete;
	}

	@Override
	public final double getCalories()
	{
		return this.mCalories;
	}

	@Override
	public final void setCalories(final double pCalories)
	{
		this.mCalories = pCalories;
	}
}
