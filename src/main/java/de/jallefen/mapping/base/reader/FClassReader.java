/*
 * Fallback reader that accepts any class and maps every valid field of the class and all its
 * superclasses. It consults no annotations and derives names purely by convention.
 */
package de.jallefen.mapping.base.reader;

import de.jallefen.mapping.FMappingException;
import de.jallefen.mapping.base.data.FMappingData;
import de.jallefen.mapping.base.data.FMappingFieldData;

import java.lang.reflect.Field;

public class FClassReader<T> extends FBaseReader<T>
{
    /**
     * Always true, which is why getReader never returns null.
     */
    public static boolean isReadable( Class< ? > pClass )
    {
        return true;
    }

    @Override
    public Class< ? super T > getMappingClass( Class< ? super T > pClass )
    {
        // The class itself is always the mapping class; no hierarchy search is needed.
        return pClass;
    }

    @Override
    public FMappingData<T> read( Class<T> pClass ) throws FMappingException
    {
        sLogger.debug( "mapping is based on {}", pClass.getName() );

        FMappingData<T> tMappingData = new FMappingData<T>( pClass );
        sLogger.trace( "reading fields ..." );

        readFields( tMappingData, pClass );

        return tMappingData;
    }

    private void readFields( FMappingData<T> pMappingData, Class< ? super T> pClass ) throws FMappingException
    {
        // getDeclaredFields covers this level only; inherited fields are picked up by the
        // recursion below.
        Field[] tFields = pClass.getDeclaredFields();

        for ( Field tField : tFields )
        {
            if ( isValidField( tField ) )
            {
                // The data type is always the declared field type, and the getter and setter names
                // follow the convention rules in FBaseReader.
                FMappingFieldData< ? > tFieldData = FMappingFieldData.createMappingFieldData( tField, tField.getType() );
                tFieldData.setName( convertFieldName( tField.getName() ) );
                tFieldData.setGetter( createGetterName( tFieldData.getName(), tField.getType() ) );
                tFieldData.setSetter( createSetterName( tFieldData.getName() ) );

                sLogger.trace( "    create field data for {} [{}: {}, {}]",
                    tFieldData.getName(), tFieldData.getType().getName(), tFieldData.getGetter(), tFieldData.getSetter() );
                pMappingData.addFieldData( tFieldData );
            }
        }

        // The recursion stops at a class with no superclass, so fields are gathered up to Object.
        // A subclass's fields come first.
        if ( pClass.getSuperclass() != null ) readFields( pMappingData, pClass.getSuperclass() );
    }

}
