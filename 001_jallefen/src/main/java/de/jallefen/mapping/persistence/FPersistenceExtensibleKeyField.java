/*
 * Maps the key column of an extensible-attribute table. Its Java type and column name are copied
 * from the parent table's key field, so both tables share one key column. Values are read and
 * written through FExtensibleAttribute's per-column primary key rather than through an entity
 * field. Insert, update, prepared insert, select and auto-key handling all go through get and set.
 * Because of that, each of them rejects any object that is not an FExtensibleAttribute.
 */
package de.jallefen.mapping.persistence;

import de.jallefen.entity.persistence.extensible.FExtensibleAttribute;
import de.jallefen.mapping.FMappingException;
import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.IResult;
import de.jallefen.persistence.database.IPreparedStatement;

import java.util.Map;

/**
 * @param <F>
 * 			The Java type of the field as well as the database.
 *
 */
public final class FPersistenceExtensibleKeyField<F> 
				extends FAbstractPersistenceField<F>
				implements IPersistenceKeyField<F> {

	// --- Instance Members ------------------------------------------------
	
	private final Class<F> mType;
	
	// --- Static Methods --------------------------------------------------
	
	public static <F> FPersistenceExtensibleKeyField<F>
			createPersistenceExtensibleKeyField(
					final String pTable, final String pSelectTable,
					final IPersistenceKeyField<F> pParentKeyField) {
		// Only way to build one, since the constructor is private.
		return new FPersistenceExtensibleKeyField<F>(
				pTable, pSelectTable, pParentKeyField);
	}
	
	// --- Construction/Finalization ---------------------------------------
	
	/**
	 * Creates a new {@link FPersistenceExtensibleKeyField}.
	 */
	private FPersistenceExtensibleKeyField(
					final String pTable, final String pSelectTable,
					final IPersistenceKeyField<F> pParentKeyField) {
		// The column name comes from the parent key field and not from a setter, so it must be
		// read from pParentKeyField before use.
		super(pTable, pSelectTable);
		mType = pParentKeyField.getType();
		setColumnName(pParentKeyField.getColumnName());
	}
	
	// --- Methods ---------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addInsertValue(
					final Map<String, Object> pInsertValues,
					final Object pObject)
			throws FMappingException {
		// The key is written under the same column name that get reads it from.
		pInsertValues.put(
				getColumnName(),
				get(pObject));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addUpdateValue(
					final Map<String, Object> pUpdateValues,
					final Object pObject)
			throws FMappingException {
		pUpdateValues.put(
				getColumnName(),
				get(pObject));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public EKeyMode getKeyMode() {
		// Reports manual key mode; the value comes from the attribute object and not from the
		// database.
		return EKeyMode.MANUALLY;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class<F> getType() {
		return mType;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object get(final Object pObject)
					throws FMappingException {
		// Any object that is not an extensible attribute is rejected with FMappingException naming
		// its class.
		if (!(pObject instanceof FExtensibleAttribute)) {
			throw new FMappingException(
					pObject.getClass(),
					"Extensible attribute expected");
		}
		final FExtensibleAttribute tExtensibleAttribute =
				(FExtensibleAttribute) pObject;
		// The attribute can hold several keys; this field picks the one under its own column name.
		return tExtensibleAttribute.getPrimaryKey(getColumnName());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void set(
					final Object pObject,
					final Object pValue)
			throws FMappingException {
		if (!(pObject instanceof FExtensibleAttribute)) {
			throw new FMappingException(
					pObject.getClass(),
					"Extensible attribute expected");
		}
		final FExtensibleAttribute tExtensibleAttribute =
				(FExtensibleAttribute) pObject;
		// Stores the value under this field's column name, the mirror of get.
		tExtensibleAttribute.setPrimaryKey(getColumnName(), pValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPreparedInsertColumn() {
		return getColumnName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int setPreparedInsertValue(
						final IPreparedStatement pPreparedStatement,
						final int pPosition,
						final Object pObject)
			throws FMappingException {
		try {
			// Exactly one placeholder is bound, with the same value that get returns.
			pPreparedStatement.setObject(pPosition, get(pObject));
		} catch (final FPersistenceException tException) {
			throw new FMappingException(
					pObject.getClass(),
					"failed to set value to prepared statement", tException);
		}
		// Returns the next free parameter index, e.g. position 3 yields 4 for the following field.
		return pPosition + 1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSelectResult(
						final IResult pResult, final Object pObject)
			throws FMappingException {
		// Reads the column as the parent's key type and stores it back into the attribute;
		// persistence failures are wrapped as FMappingException.
		try {
			set(pObject, pResult.getValue(getType(), getColumnName()));
		} catch (final FPersistenceException tException) {
			throw new FMappingException(
					pObject.getClass(),
					"failed to set select result", tException);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setLastAutoKey(final Object pKey, final Object pObject)
			throws FMappingException {
		set(pObject, pKey);
	}

}
