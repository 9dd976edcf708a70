/*
 * Holds one named attribute of an extensible entity as a single persistable row. The name is the
 * manually assigned key, a type column records the value kind, and each kind has its own value
 * column. FExtensibleEntity creates these objects, sets the type and the matching value together,
 * and indexes them by name. A separate map keeps primary-key values by key name for generic
 * lookup.
 */
package de.jallefen.entity.persistence.extensible;

import de.jallefen.entity.persistence.FPersistableEntity;
import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.EKeyMode;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.mapping.persistence.annotations.APersistableKey;

import java.util.HashMap;
import java.util.Map;

@AMappable(FieldMode = EFieldMode.ANNOTATED)
@APersistable(Table = "_av")
public class FExtensibleAttribute extends FPersistableEntity
{
	/**
	 * Column names shared by the field annotations below; String and each of the six primitive
	 * kinds get their own column.
	 */
	public final static String AV_FIELD_ATTRIBUTENAME = "attr_name";
	public final static String AV_FIELD_ATTRIBUTETYPE = "attr_type";
	public final static String AV_FIELD_STRINGVALUE = "value_string";
	public final static String AV_FIELD_LONGVALUE = "value_long";
	public final static String AV_FIELD_INTVALUE = "value_int";
	public final static String AV_FIELD_SHORTVALUE = "value_short";
	public final static String AV_FIELD_DOUBLEVALUE = "value_double";
	public final static String AV_FIELD_FLOATVAlUE = "value_float";
	public final static String AV_FIELD_BOOLEANVALUE = "value_boolean";
	
	/**
	 * Primary-key values stored by key name; unlike the fields that follow, this map carries no
	 * mapping annotations.
	 */
	private Map<String, Object> mPrimaryKeyStore = new HashMap<String, Object>();
	
	/**
	 * The name is the row key and is set by the caller rather than generated; FExtensibleEntity
	 * also uses it as the map key.
	 */
	@AMappableField
	@APersistableKey(KeyMode = EKeyMode.MANUALLY)
	@APersistableField(Column = AV_FIELD_ATTRIBUTENAME)
	private String mAttributeName;
	
	@AMappableField
	@APersistableField(Column = AV_FIELD_ATTRIBUTETYPE)
	private EExtensibleAttributeType mAttributeType;
	
	@AMappableField
	@APersistableField(Column = AV_FIELD_STRINGVALUE)
	private String mStringValue;
	
	/**
	 * Primitive value fields start at 0 or false, so the columns for kinds never written hold
	 * those defaults rather than null.
	 */
	@AMappableField
	@APersistableField(Column = AV_FIELD_LONGVALUE)
	private long mLongValue;
	
	@AMappableField
	@APersistableField(Column = AV_FIELD_INTVALUE)
	private int mIntValue;
	
	@AMappableField
	@APersistableField(Column = AV_FIELD_SHORTVALUE)
	private short mShortValue;
	
	@AMappableField
	@APersistableField(Column = AV_FIELD_DOUBLEVALUE)
	private double mDoubleValue;
	
	@AMappableField
	@APersistableField(Column = AV_FIELD_FLOATVAlUE)
	private float mFloatValue;
	
	@AMappableField
	@APersistableField(Column = AV_FIELD_BOOLEANVALUE)
	private boolean mBooleanValue;

	public String getAttributeName()
	{
		return(mAttributeName);
	}

	public void setAttributeName(String pAttributeName)
	{
		mAttributeName = pAttributeName;
	}

	public EExtensibleAttributeType getAttributeType()
	{
		return(mAttributeType);
	}

	public void setAttributeType(EExtensibleAttributeType pAttributeType)
	{
		mAttributeType = pAttributeType;
	}

	public String getStringValue()
	{
		return(mStringValue);
	}

	public void setStringValue(String pStringValue)
	{
		mStringValue = pStringValue;
	}

	public long getLongValue()
	{
		return(mLongValue);
	}

	public void setLongValue(long pLongValue)
	{
		mLongValue = pLongValue;
	}

	public int getIntValue()
	{
		return(mIntValue);
	}

	public void setIntValue(int pIntValue)
	{
		mIntValue = pIntValue;
	}

	public short getShortValue()
	{
		return(mShortValue);
	}

	public void setShortValue(short pShortValue)
	{
		mShortValue = pShortValue;
	}

	public double getDoubleValue()
	{
		return(mDoubleValue);
	}

	public void setDoubleValue(double pDoubleValue)
	{
		mDoubleValue = pDoubleValue;
	}

	public float getFloatValue()
	{
		return(mFloatValue);
	}

	public void setFloatValue(float pFloatValue)
	{
		mFloatValue = pFloatValue;
	}

	public boolean isBooleanValue()
	{
		return(mBooleanValue);
	}

	public void setBooleanValue(boolean pBooleanValue)
	{
		mBooleanValue = pBooleanValue;
	}

	/**
	 * The cast is unchecked, so a stored value of another type passes here and fails with
	 * ClassCastException only where the caller assigns it, e.g. reading a stored Long into a
	 * String. An unknown name returns null.
	 */
	public <T> T getPrimaryKey(String pPrimaryKeyName)
	{
		Object tPrimaryKey = mPrimaryKeyStore.get(pPrimaryKeyName);
		if(tPrimaryKey == null)
		{
			return(null);
		}
		return((T) tPrimaryKey);
	}

	/**
	 * Replaces any earlier value under the same name; a stored null reads back as null, the same
	 * as an absent name.
	 */
	public <T> void setPrimaryKey(String pPrimaryKeyName, T pPrimaryKey)
	{
		mPrimaryKeyStore.put(pPrimaryKeyName, pPrimaryKey);
	}

	
}
