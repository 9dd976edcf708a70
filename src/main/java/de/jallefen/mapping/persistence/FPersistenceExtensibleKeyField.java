/*
 * Key field for extensible attribute objects. It reads and writes the key through
 * FExtensibleAttribute's primary-key map, using the column name as the lookup key instead of a
 * reflective accessor. Type and column name are copied from a parent key field at construction.
 * The key mode is always MANUALLY, so the value goes into insert values, prepared inserts and
 * update values alike.
 */
package de.jallefen.mapping.persistence;

import de.jallefen.entity.persistence.extensible.FExtensibleAttribute;
import de.jallefen.mapping.FMappingException;
import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.IResult;
import de.jallefen.persistence.database.IPreparedStatement;

import java.util.Map;

public final class FPersistenceExtensibleKeyField<F> extends FAbstractPersistenceField<F> implements IPersistenceKeyField<F>
{
    public static <F> FPersistenceExtensibleKeyField<F> createPersistenceExtensibleKeyField( String pTable,
        String pSelectTable, IPersistenceKeyField<F> pParentKeyField )
    {
        return new FPersistenceExtensibleKeyField<F>( pTable, pSelectTable, pParentKeyField );
    }

    /**
     * Fixed at construction from the parent key field.
     */
    private final Class<F> mType;

    private FPersistenceExtensibleKeyField( String pTable, String pSelectTable,
        IPersistenceKeyField<F> pParentKeyField )
    {
        super( pTable, pSelectTable );

        // pParentKeyField must not be null. The column name is copied once, so later changes on
        // the parent do not reach this field.
        mType = pParentKeyField.getType();
        setColumnName( pParentKeyField.getColumnName() );
    }

    @Override
    public Class<F> getType()
    {
        return mType;
    }

    @Override
    public Object get( Object pObject ) throws FMappingException
    {
        if ( ( pObject instanceof FExtensibleAttribute ) )
        {
            FExtensibleAttribute tExtensibleAttribute = ( FExtensibleAttribute )pObject;
            // The column name doubles as the key in the attribute's primary-key lookup.
            return tExtensibleAttribute.getPrimaryKey( getColumnName() );
        }
        else
        {
            // A null pObject fails the instanceof test, and pObject.getClass() then throws
            // NullPointerException instead of FMappingException.
            throw new FMappingException( pObject.getClass(), "Extensible attribute expected" );
        }
    }

    @Override
    public void set( Object pObject, Object pValue ) throws FMappingException
    {
        if ( ( pObject instanceof FExtensibleAttribute ) )
        {
            FExtensibleAttribute tExtensibleAttribute = ( FExtensibleAttribute )pObject;
            tExtensibleAttribute.setPrimaryKey( getColumnName(), pValue );
        }
        else
        {
            throw new FMappingException( pObject.getClass(), "Extensible attribute expected" );
        }

    }

    @Override
    public String getPreparedInsertColumn()
    {
        // Always returns the column name; the select-only flag is not consulted here.
        return getColumnName();
    }

    @Override
    public int setPreparedInsertValue( IPreparedStatement pPreparedStatement, int pPosition, Object pObject )
        throws FMappingException
    {
        try
        {
            // Returns the next free placeholder position: called with 3, it binds position 3 and
            // returns 4.
            pPreparedStatement.setObject( pPosition, get( pObject ) );
        }
        catch ( FPersistenceException tException )
        {
            throw new FMappingException( pObject.getClass(), "failed to set value to prepared statement", tException );
        }

        return pPosition + 1;
    }

    @Override
    public void setSelectResult( IResult pResult, Object pObject ) throws FMappingException
    {
        try
        {
            set( pObject, pResult.getValue( getType(), getColumnName() ) );
        }
        catch ( FPersistenceException tException )
        {
            throw new FMappingException( pObject.getClass(), "failed to set select result", tException );
        }
    }

    @Override
    public void addInsertValue( Map<String, Object> pInsertValues, Object pObject ) throws FMappingException
    {
        // Uses get, so an object that is not an FExtensibleAttribute raises FMappingException here
        // as well.
        pInsertValues.put( getColumnName(), get( pObject ) );
    }

    @Override
    public void addUpdateValue( Map<String, Object> pUpdateValues, Object pObject ) throws FMappingException
    {
        // Unlike FPersistenceKeyField, which adds nothing on update, the key value is included in
        // update values here.
        pUpdateValues.put( getColumnName(), get( pObject ) );
    }

    /**
     * Stores the generated key through setPrimaryKey, even though getKeyMode reports MANUALLY.
     */
    @Override
    public void setLastAutoKey( Object pKey, Object pObject ) throws FMappingException
    {
        set( pObject, pKey );
    }

    @Override
    public EKeyMode getKeyMode()
    {
        return EKeyMode.MANUALLY;
    }

}
