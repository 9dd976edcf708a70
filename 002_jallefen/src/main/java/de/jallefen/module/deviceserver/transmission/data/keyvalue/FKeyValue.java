/*
 * Holds one key/value record that is mapped with all its fields and persisted to the "keyvalues"
 * table as an auto-keyed row. Only the value is marked for Gson, under the name "value". The key
 * and the id are persisted but carry no @Expose. The two-argument constructor chains to the
 * no-argument one so the superclass setup runs before both strings are stored.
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
@APersistable(Table = "keyvalues")
public class FKeyValue extends FTransmissionData implements IKeyValue
{
	/**
	 * AUTO key mode on this column; the field starts at 0 until an id is set through
	 * setKeyValueId.
	 */
	@APersistableField(Column = "keyvalueid")
	@APersistableKey(KeyMode = EKeyMode.AUTO)
	private long mKeyValueId = 0;

	@APersistableField(Column = "tkey")
	private String mKey = null;

	@APersistableField(Column = "tvalue")
	@Expose
	@SerializedName("value")
	private String mValue = null;

	public FKeyValue()
	{
		super();
	}

	public FKeyValue(final String pKey, final String pValue)
	{
		this();

		this.mKey = pKey;
		this.mValue = pValue;
	}

	@Override
	public final long getKeyValueId()
	{
		return this.mKeyValueId;
	}

	@Override
	public final void setKeyValueId(final long pKeyValueId)
	{
		this.mKeyValueId = pKeyValueId;
	}

	@Override
	public final String getKey()
	{
		return this.mKey;
	}

	@Override
	public final void setKey(final String pKey)
	{
		this.mKey = pKey;
	}

	@Override
	public final String getValue()
	{
		return this.mValue;
	}

	@Override
	public final void setValue(final String pValue)
	{
		this.mValue = pValue;
	}
}
