/*
 * Gives entities a dynamic set of named, typed attributes stored as FExtensibleAttribute rows, and
 * implements every IExtensibleEntity accessor over one map from name to attribute. Each setter
 * validates the name, creates and registers the attribute on first use, then writes the type tag
 * and the matching value. Each getter validates the name and reads the matching value or a
 * default. The mapper sees the map as a list through getAttributes and setAttributes, and
 * setAttributes rebuilds the map on load.
 */
package de.jallefen.entity.persistence.extensible;

import de.jallefen.entity.persistence.FPersistableEntity;
import de.jallefen.entity.persistence.IExtensibleEntity;
import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.annotations.APersistableExtensibleAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

@AMappable(FieldMode = EFieldMode.ANNOTATED)
public abstract class FExtensibleEntity extends FPersistableEntity implements IExtensibleEntity
{
	/**
	 * Keyed by attribute name; each setter copies that name into the attribute, so the key and the
	 * stored name match. The mapping annotation exposes the map as an ArrayList.
	 */
	@AMappableField(Type = ArrayList.class, Getter = "getAttributes", Setter = "setAttributes")
	@APersistableExtensibleAttribute
	private Map<String, FExtensibleAttribute> mAttributes = new HashMap<String, FExtensibleAttribute>();

	// Called by the mapper via the getter/setter names declared on mAttributes
	private final ArrayList<FExtensibleAttribute> getAttributes()
	{
		// Each call returns a new list, so adding to or removing from it leaves the map alone,
		// though the attribute objects inside are the same instances.
		if(mAttributes.isEmpty())
		{
			return(new ArrayList<FExtensibleAttribute>());
		}
		return(new ArrayList<FExtensibleAttribute>(mAttributes.values()));
	}

	private final void setAttributes(ArrayList<FExtensibleAttribute> pAttributes)
	{
		// Clearing first means a load replaces the map rather than merging into it; if two
		// attributes share a name, the later one in the list wins, e.g. [a=1, a=2] leaves a=2.
		mAttributes.clear();
		for(FExtensibleAttribute tAttribute : pAttributes)
		{
			mAttributes.put(tAttribute.getAttributeName(), tAttribute);
		}
	}
	
	/**
	 * Only the String accessors are final; subclasses may override the other typed accessors.
	 */
	@Override
	public final String getStringAttribute(String pAttribute)
	{
		// isEmpty is true for both null and "", so both names are rejected even though the message
		// mentions only null.
		if(StringUtils.isEmpty(pAttribute))
		{
			throw(new IllegalArgumentException("Attribute name must be not null!"));
		}
		FExtensibleAttribute tAttribute = mAttributes.get(pAttribute);
		if(tAttribute == null)
		{
			// A name that was never set yields null, which callers cannot tell apart from a stored
			// null.
			return(null);
		}
		// Reads the String column whatever the stored type is: after setLongAttribute("a", 5) this
		// returns null unless a String was written to "a" earlier.
		return(tAttribute.getStringValue());
	}

	@Override
	public final void setStringAttribute(String pAttribute, String pValue)
	{
		if(StringUtils.isEmpty(pAttribute))
		{
			throw(new IllegalArgumentException("Attribute name must be not null!"));
		}
		FExtensibleAttribute tAttribute = mAttributes.get(pAttribute);
		if(tAttribute == null)
		{
			// The first write to a name creates the attribute and registers it; later writes reuse
			// that object.
			tAttribute = new FExtensibleAttribute();
			tAttribute.setAttributeName(pAttribute);
			mAttributes.put(pAttribute, tAttribute);
		}
		
		// The type tag follows the latest setter, while the other value fields keep what earlier
		// setters wrote. So after setLongAttribute("a", 5) and then setStringAttribute("a", "x"),
		// getLongAttribute("a") still returns 5.
		tAttribute.setAttributeType(EExtensibleAttributeType.STRING);
		tAttribute.setStringValue(pValue);
	}

	@Override
	public long getLongAttribute(String pAttribute)
	{
		if(StringUtils.isEmpty(pAttribute))
		{
			throw(new IllegalArgumentException("Attribute name must be not null!"));
		}
		FExtensibleAttribute tAttribute = mAttributes.get(pAttribute);
		if(tAttribute == null)
		{
			// A missing name returns 0, the same as a stored 0.
			return(0);
		}
		return(tAttribute.getLongValue());
	}

	@Override
	public void setLongAttribute(String pAttribute, long pValue)
	{
		if(StringUtils.isEmpty(pAttribute))
		{
			throw(new IllegalArgumentException("Attribute name must be not null!"));
		}
		FExtensibleAttribute tAttribute = mAttributes.get(pAttribute);
		if(tAttribute == null)
		{
			tAttribute = new FExtensibleAttribute();
			tAttribute.setAttributeName(pAttribute);
			mAttributes.put(pAttribute, tAttribute);
		}

		tAttribute.setAttributeType(EExtensibleAttributeType.LONG);
		tAttribute.setLongValue(pValue);
	}

	@Override
	public int getIntegerAttribute(String pAttribute)
	{
		if(StringUtils.isEmpty(pAttribute))
		{
			throw(new IllegalArgumentException("Attribute name must be not null!"));
		}
		FExtensibleAttribute tAttribute = mAttributes.get(pAttribute);
		if(tAttribute == null)
		{
			return(0);
		}
		// Reads the int column without checking the type tag, as every typed getter here does with
		// its own column.
		return(tAttribute.getIntValue());
	}

	@Override
	public void setIntegerAttribute(String pAttribute, int pValue)
	{
		if(StringUtils.isEmpty(pAttribute))
		{
			throw(new IllegalArgumentException("Attribute name must be not null!"));
		}
		FExtensibleAttribute tAttribute = mAttributes.get(pAttribute);
		if(tAttribute == null)
		{
			tAttribute = new FExtensibleAttribute();
			tAttribute.setAttributeName(pAttribute);
			mAttributes.put(pAttribute, tAttribute);
		}
		
		tAttribute.setAttributeType(EExtensibleAttributeType.INTEGER);
		// Stores the int in its own column with no widening into the long column, so
		// getLongAttribute on this name returns whatever that column already held.
		tAttribute.setIntValue(pValue);
	}

	@Override
	public short getShortAttribute(String pAttribute)
	{
		if(StringUtils.isEmpty(pAttribute))
		{
			throw(new IllegalArgumentException("Attribute name must be not null!"));
		}
		FExtensibleAttribute tAttribute = mAttributes.get(pAttribute);
		if(tAttribute == null)
		{
			return(0);
		}
		return(tAttribute.getShortValue());
	}

	@Override
	public void setShortAttribute(String pAttribute, short pValue)
	{
		if(StringUtils.isEmpty(pAttribute))
		{
			throw(new IllegalArgumentException("Attribute name must be not null!"));
		}
		FExtensibleAttribute tAttribute = mAttributes.get(pAttribute);
		if(tAttribute == null)
		{
			tAttribute = new FExtensibleAttribute();
			tAttribute.setAttributeName(pAttribute);
			mAttributes.put(pAttribute, tAttribute);
		}
		
		tAttribute.setAttributeType(EExtensibleAttributeType.SHORT);
		tAttribute.setShortValue(pValue);
	}

	@Override
	public double getDoubleAttribute(String pAttribute)
	{
		if(StringUtils.isEmpty(pAttribute))
		{
			throw(new IllegalArgumentException("Attribute name must be not null!"));
		}
		FExtensibleAttribute tAttribute = mAttributes.get(pAttribute);
		if(tAttribute == null)
		{
			// Missing names give 0.0 here, and 0.0f in the float getter below.
			return(0);
		}
		return(tAttribute.getDoubleValue());
	}

	@Override
	public void setDoubleAttribute(String pAttribute, double pValue)
	{
		if(StringUtils.isEmpty(pAttribute))
		{
			throw(new IllegalArgumentException("Attribute name must be not null!"));
		}
		FExtensibleAttribute tAttribute = mAttributes.get(pAttribute);
		if(tAttribute == null)
		{
			tAttribute = new FExtensibleAttribute();
			tAttribute.setAttributeName(pAttribute);
			mAttributes.put(pAttribute, tAttribute);
		}
		
		tAttribute.setAttributeType(EExtensibleAttributeType.DOUBLE);
		tAttribute.setDoubleValue(pValue);
	}

	@Override
	public float getFloatAttribute(String pAttribute)
	{
		if(StringUtils.isEmpty(pAttribute))
		{
			throw(new IllegalArgumentException("Attribute name must be not null!"));
		}
		FExtensibleAttribute tAttribute = mAttributes.get(pAttribute);
		if(tAttribute == null)
		{
			return(0);
		}
		return(tAttribute.getFloatValue());
	}

	@Override
	public void setFloatAttribute(String pAttribute, float pValue)
	{
		if(StringUtils.isEmpty(pAttribute))
		{
			throw(new IllegalArgumentException("Attribute name must be not null!"));
		}
		FExtensibleAttribute tAttribute = mAttributes.get(pAttribute);
		if(tAttribute == null)
		{
			tAttribute = new FExtensibleAttribute();
			tAttribute.setAttributeName(pAttribute);
			mAttributes.put(pAttribute, tAttribute);
		}
		
		tAttribute.setAttributeType(EExtensibleAttributeType.FLOAT);
		tAttribute.setFloatValue(pValue);
	}

	@Override
	public boolean getBooleanAttribute(String pAttribute)
	{
		if(StringUtils.isEmpty(pAttribute))
		{
			throw(new IllegalArgumentException("Attribute name must be not null!"));
		}
		FExtensibleAttribute tAttribute = mAttributes.get(pAttribute);
		if(tAttribute == null)
		{
			// A missing name reads as false, which cannot be told apart from a stored false.
			return(false);
		}
		return(tAttribute.isBooleanValue());
	}

	@Override
	public void setBooleanAttribute(String pAttribute, boolean pValue)
	{
		if(StringUtils.isEmpty(pAttribute))
		{
			throw(new IllegalArgumentException("Attribute name must be not null!"));
		}
		FExtensibleAttribute tAttribute = mAttributes.get(pAttribute);
		if(tAttribute == null)
		{
			tAttribute = new FExtensibleAttribute();
			tAttribute.setAttributeName(pAttribute);
			mAttributes.put(pAttribute, tAttribute);
		}

		// Same create-then-tag sequence as the other setters; the boolean column is the only value
		// field changed.
		tAttribute.setAttributeType(EExtensibleAttributeType.BOOLEAN);
		tAttribute.setBooleanValue(pValue);
	}
}
