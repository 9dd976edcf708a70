/*
 * Declares a name-keyed attribute store on top of a persistable entity, with one getter and setter
 * pair for String and for each of six primitive types. FExtensibleEntity implements it by keeping
 * one attribute object per name.
 */
package de.jallefen.entity.persistence;

public interface IExtensibleEntity extends IPersistableEntity
{
	/**
	 * The implementation in FExtensibleEntity rejects a null or empty name, and returns null, 0 or
	 * false for a name that was never set.
	 */
	public abstract String getStringAttribute(String pAttribute);

	public abstract void setStringAttribute(String pAttribute, String pValue);
	
	public abstract long getLongAttribute(String pAttribute);

	public abstract void setLongAttribute(String pAttribute, long pValue);
	
	public abstract int getIntegerAttribute(String pAttribute);

	public abstract void setIntegerAttribute(String pAttribute, int pValue);
	
	public abstract short getShortAttribute(String pAttribute);

	public abstract void setShortAttribute(String pAttribute, short pValue);
	
	public abstract double getDoubleAttribute(String pAttribute);

	public abstract void setDoubleAttribute(String pAttribute, double pValue);
	
	public abstract float getFloatAttribute(String pAttribute);

	public abstract void setFloatAttribute(String pAttribute, float pValue);
	
	public abstract boolean getBooleanAttribute(String pAttribute);

	public abstract void setBooleanAttribute(String pAttribute, boolean pValue);
}
