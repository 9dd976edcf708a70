/*
 * Key field backed by reflective accessors, whose key mode decides how it takes part in inserts.
 * AUTO keys are left out of inserts, MANUALLY keys are written, and the key is never added to
 * update values. setLastAutoKey stores a generated key through the setter.
 */
package de.jallefen.mapping.persistence;

import de.jallefen.mapping.FMappingException;
import de.jallefen.mapping.FMappingField;
import de.jallefen.persistence.database.IPreparedStatement;

import java.util.Map;

public class FPersistenceKeyField<F> extends FPersistenceField<F> implements IPersistenceKeyField<F>
{
    public static <F> FPersistenceKeyField<F> createPersistenceKeyField( String pTable, String pSelectTable,
        FMappingField<F> pMappingField )
    {
        return new FPersistenceKeyField<F>( pTable, pSelectTable, pMappingField );
    }

    /**
     * Stays null until setKeyMode is called. A switch on a null enum throws NullPointerException,
     * so the insert methods need the mode set first.
     */
    private EKeyMode mKeyMode = null;

    protected FPersistenceKeyField( String pTable, String pSelectTable, FMappingField<F> pMappingField )
    {
        super( pTable, pSelectTable, pMappingField );
    }

    @Override
    public String getPreparedInsertColumn()
    {
        // Every mode except AUTO reports the column.
        switch ( mKeyMode )
        {
            case AUTO :
                return null;
            default :
                return getColumnName();
        }
    }

    @Override
    public int setPreparedInsertValue( IPreparedStatement pPreparedStatement, int pPosition, Object pObject )
        throws FMappingException
    {
        // Only MANUALLY binds a value; any other mode consumes no placeholder.
        switch ( mKeyMode )
        {
            case MANUALLY :
                return super.setPreparedInsertValue( pPreparedStatement, pPosition, pObject );
            default :
                return pPosition;
        }
    }

    @Override
    public void addInsertValue( Map<String, Object> pInsertValues, Object pObject ) throws FMappingException
    {
        switch ( mKeyMode )
        {
            case AUTO :
                break;
            case MANUALLY :
                // This path does not check the select-only flag, unlike the inherited
                // addInsertValue.
                pInsertValues.put( getColumnName(), get( pObject ) );
                break;
            default :
                // Reached for any mode other than AUTO or MANUALLY.
                throw new FMappingException( pObject.getClass(), getMappingField(), "keymode " + mKeyMode.name()
                    + " not supported" );
        }
    }

    @Override
    public void setLastAutoKey( Object pKey, Object pObject ) throws FMappingException
    {
        set( pObject, pKey );
    }

    @Override
    public void addUpdateValue( Map<String, Object> pUpdateValues, Object pObject )
    {
    }

    @Override
    public EKeyMode getKeyMode()
    {
        return mKeyMode;
    }

    public void setKeyMode( EKeyMode pKeyMode )
    {
        mKeyMode = pKeyMode;
    }

}
