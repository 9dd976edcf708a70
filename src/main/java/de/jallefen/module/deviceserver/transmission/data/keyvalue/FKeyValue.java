/*
 * Key-value record stored in table "keyvalues", holding a string key, a string value and a long
 * timestamp, beside the inherited transmission id and IMEI. Its own id column "keyvalueid" is a
 * key in AUTO mode, while the inherited ids are in MANUALLY mode. Only setKeyValueId assigns
 * mKeyValueId here. The three-argument constructor fills key, value and timestamp in one step, and
 * every other change goes through the IKeyValue setters.
 */
package de.jallefen.module.deviceserver.transmission.data.keyvalue;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.persistence.EKeyMode;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.mapping.persistence.annotations.APersistableKey;
import de.jallefen.module.deviceserver.transmission.data.FTransmissionData;

@AMappable(FieldMode = EFieldMode.FULL)
@APersistable(Table = FKeyValue.TABLE_NAME)
public class FKeyValue
	extends FTransmissionData
	implements IKeyValue
{

	// @formatter:off
	// >>>> Attributes (public static) ----------------
	// @formatter:on
	public static final String TABLE_NAME = "keyvalues";
	/**
	 * Column names are public constants so the field annotations and other code can share them.
	 */
	public static final String COL_KEYVAL_ID = "keyvalueid";
	public static final String COL_KEY = "tkey";
	public static final String COL_VAL = "tvalue";
	public static final String COL_TIMESTAMP = "kv_time";

	// @formatter:off
	// >>>> Attributes (private) ----------------------
	// @formatter:on

	@APersistableField(Column = COL_KEYVAL_ID)
	@APersistableKey(KeyMode = EKeyMode.AUTO)
	private long mKeyValueId = 0;

	@APersistableField(Column = COL_KEY)
	private String mKey = null;

	@APersistableField(Column = COL_VAL)
	@Expose
	@SerializedName("value")
	private String mValue = null;

	/**
	 * No initializer, so a record built with the no-argument constructor has timestamp 0 until
	 * setTimestamp is called.
	 */
	@APersistableField( Column = COL_TIMESTAMP )
	private long timestamp;

	// @formatter:off
	// >>>> Constructor -------------------------------
	// @formatter:on

	/**
	 * Creates an empty <code>FKeyValue</code> object.
	 */
	public FKeyValue()
	{
		super();
	}

	/**
	 * Creates a <code>FKeyValue</code> object with the given
	 * key, value and timestamp.
	 */
	public FKeyValue(String pKey, String pValue, long timestamp)
	{
	    // Chaining to this() runs the no-argument constructor, and through it the superclass
	    // setup, before the three fields are assigned.
	    this();
	    mKey = pKey;
	    mValue = pValue;
	    this.timestamp = timestamp;
	}

	// @formatter:off
	// >>>> Methods (public) --------------------------
	// @formatter:on

	@Override
	public final long getKeyValueId()
	{
		return mKeyValueId;
	}

	@Override
	public final void setKeyValueId(long pKeyValueId)
	{
		mKeyValueId = pKeyValueId;
	}

	@Override
	public final String getKey()
	{
		return mKey;
	}

	@Override
	public final void setKey(String pKey)
	{
		mKey = pKey;
	}

	@Override
	public final String getValue()
	{
		return mValue;
	}

	@Override
	public final void setValue(String pValue)
	{
		mValue = pValue;
	}

	@Override
	public long getTimestamp()
	{
		return timestamp;
	}

	@Override
	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

}
