/*
 * Typed constant set that pairs each attribute kind with its Java wrapper type through the generic
 * parameter, so STRING is an FExtensibleAttributeType<String>. The private constructor limits
 * instances to the seven constants, so they can be compared by identity.
 */
package de.jallefen.entity.persistence.extensible;

public final class FExtensibleAttributeType<T>
{
	/**
	 * Private kinds, kept separate from EExtensibleAttributeType.
	 */
	private enum EAttributeType
	{
		STRING, LONG, INTEGER, SHORT, DOUBLE, FLOAT, BOOLEAN
	}
	
	public final static FExtensibleAttributeType<String> STRING = new FExtensibleAttributeType<String>(EAttributeType.STRING);
	public final static FExtensibleAttributeType<Long> LONG = new FExtensibleAttributeType<Long>(EAttributeType.LONG);
	public final static FExtensibleAttributeType<Integer> INTEGER = new FExtensibleAttributeType<Integer>(EAttributeType.INTEGER);
	public final static FExtensibleAttributeType<Short> SHORT = new FExtensibleAttributeType<Short>(EAttributeType.SHORT);
	public final static FExtensibleAttributeType<Double> DOUBLE = new FExtensibleAttributeType<Double>(EAttributeType.DOUBLE);
	public final static FExtensibleAttributeType<Float> FLOAT = new FExtensibleAttributeType<Float>(EAttributeType.FLOAT);
	public final static FExtensibleAttributeType<Boolean> BOOLEAN = new FExtensibleAttributeType<Boolean>(EAttributeType.BOOLEAN);

	private final EAttributeType mType;

	private FExtensibleAttributeType(EAttributeType pType)
	{
		mType = pType;
	}

	/**
	 * Returns the kind's enum name, e.g. LONG prints as "LONG".
	 */
	@Override
	public String toString()
	{
		return(mType.name());
	}
	
}
