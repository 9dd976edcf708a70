/*
 * Persists one reading from ANT sensor devices in the antdata table and makes it available to
 * Gson. It adds heart beat, step count, cadence and rotations to the inherited transmission id and
 * IMEI. Each field's constant serves as both its column name and its JSON name, so renaming a
 * constant changes the table column and the JSON key together.
 */
package de.jallefen.module.deviceserver.transmission.data.ant;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.module.deviceserver.transmission.data.FTransmissionData;

/**
 * Class containing data information from ant sensor devices
 */
@AMappable(FieldMode = EFieldMode.FULL)
@APersistable(Table = FAntData.ANTDATA_TABLE)
public class FAntData 
extends FTransmissionData
implements IAntData
{
	public static final String ANTDATA_TABLE = "antdata";
	public static final String ANTDATA_FIELD_HEARTBEAT = "heartbeat";
	public static final String ANTDATA_FIELD_STEPCOUNT = "stepcount";
	public static final String ANTDATA_FIELD_CADENCE = "cadence";
	public static final String ANTDATA_FIELD_ROTATIONS = "rotations";

	/**
	 * All four values are plain ints starting at 0, so an unset reading cannot be told apart from
	 * a measured zero.
	 */
	@APersistableField(Column = FAntData.ANTDATA_FIELD_HEARTBEAT)
	@Expose
	@SerializedName(FAntData.ANTDATA_FIELD_HEARTBEAT)
	private int mHeartBeat = 0;
	@APersistableField(Column = FAntData.ANTDATA_FIELD_STEPCOUNT)
	@Expose
	@SerializedName(FAntData.ANTDATA_FIELD_STEPCOUNT)
	private int mStepCount = 0;
	@APersistableField(Column = FAntData.ANTDATA_FIELD_CADENCE)
	@Expose
	@SerializedName(FAntData.ANTDATA_FIELD_CADENCE)
	private int mCadence = 0;
	@APersistableField(Column = FAntData.ANTDATA_FIELD_ROTATIONS)
	@Expose
	@SerializedName(FAntData.ANTDATA_FIELD_ROTATIONS)
	private int mRotations = 0;

	/**
	 * Setters store the value as given; no range or sign is enforced.
	 */
	public final int getHeartBeat() {
		return mHeartBeat;
	}
	public final void setHeartBeat(int pHeartBeat) {
		mHeartBeat = pHeartBeat;
	}
	public final int getStepCount() {
		return mStepCount;
	}
	public final void setStepCount(int pStepCount) {
		mStepCount = pStepCount;
	}
	public final int getCadence() {
		return mCadence;
	}
	public final void setCadence(int pCadence) {
		mCadence = pCadence;
	}
	public final int getRotations() {
		return mRotations;
	}
	public final void setRotations(int pRotations) {
		mRotations = pRotations;
	}
}
