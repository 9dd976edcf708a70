/*
 * Persistence field backed by a mapping field: get and set delegate to its reflective getter and
 * setter. A select-only field is left out of every insert and update path but still receives
 * select results.
 */
package de.jallefen.mapping.persistence;

import de.jallefen.mapping.FMappingException;
import de.jallefen.mapping.FMappingField;
import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.IResult;
import de.jallefen.persistence.database.IPreparedStatement;

import java.util.Map;

public class FPersistenceField<F> extends FAbstractPersistenceField<F> implements IPersistenceField<F>
{
    public static <F> FPersistenceField<F> createPersistenceField( String pTable, String pSelectTable,
        FMappingField<F> pMappingField )
    {
        return new FPersistenceField<F>( pTable, pSelectTable, pMappingField );
    }

    private final FMappingField<F> mMappingField;

    protected FPersistenceField( String pTable, String pSelectTable, FMappingField<F> pMappingField )
    {
        super( pTable, pSelectTable );

        mMappingField = pMappingField;
    }

    @Override
    public Class<F> getType()
    {
        return mMappingField.getType();
    }

    @Override
    public Object get( Object pObject ) throws FMappingException
    {
        return mMappingField.invokeGet( pObject );
    }

    @Override
    public void set( Object pObject, Object pValue ) throws FMappingException
    {
        mMappingField.invokeSet( pObject, pValue );
    }

    @Override
    public String getPreparedInsertColumn()
    {
        // Null takes a select-only field out of the prepared insert column list.
        if ( isSelectOnly() ) return null;
        return getColumnName();
    }

    @Override
    public int setPreparedInsertValue( IPreparedStatement pPreparedStatement, int pPosition, Object pObject )
        throws FMappingException
    {
        // Returning the position unchanged keeps placeholders aligned with the omitted column. For
        // example, if a select-only field comes before field b and both are called with 1, b binds
        // 1 and returns 2.
        if ( isSelectOnly() ) return pPosition;

        try
        {
            pPreparedStatement.setObject( pPosition, mMappingField.invokeGet( pObject ) );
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
            // The result is asked for the value as the mapping field's type, so it must convert
            // the column to that type.
            mMappingField.invokeSet( pObject, pResult.getValue( mMappingField.getType(), getColumnName() ) );
        }
        catch ( FPersistenceException tException )
        {
            throw new FMappingException( pObject.getClass(), mMappingField, "failed to set select result", tException );
        }
    }

    @Override
    public void addInsertValue( Map<String, Object> pInsertValues, Object pObject ) throws FMappingException
    {
        // Select-only fields add nothing; all other fields store the getter's current value under
        // the bare column name.
        if ( !isSelectOnly() ) pInsertValues.put( getColumnName(), mMappingField.invokeGet( pObject ) );
    }

    @Override
    public void addUpdateValue( Map<String, Object> pUpdateValues, Object pObject ) throws FMappingException
    {
        if ( !isSelectOnly() ) pUpdateValues.put( getColumnName(), mMappingField.invokeGet( pObject ) );
    }

    /**
     * Lets subclasses name the mapping field in their exceptions, as FPersistenceKeyField does.
     */
    protected FMappingField<F> getMappingField()
    {
        return mMappingField;
    }

}
