/*
 * Base for readers that turn a class into FMappingData. It also chooses which reader to use for a
 * class and supplies the rules for valid fields and derived accessor names.
 */
package de.jallefen.mapping.base.reader;

import de.jallefen.mapping.FMappingException;
import de.jallefen.mapping.FMappingReader;
import de.jallefen.mapping.base.data.FMappingData;
import de.jallefen.util.FStringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class FBaseReader<T> extends FMappingReader<T>
{
    public static final <T> FBaseReader<T> getReader( Class<T> pClass )
    {
        sLogger.debug( "determine base mapping reader for {}", pClass.getName() );

        // The annotation reader is tried first. Because FClassReader.isReadable always returns
        // true, every class gets a reader and the null branch is not reached.
        if ( FAnnotationReader.isReadable( pClass ) )
        {
            sLogger.debug( "use annotation based reader" );
            return new FAnnotationReader<T>();
        }
        else if ( FClassReader.isReadable( pClass ) )
        {
            sLogger.debug( "use class based reader" );
            return new FClassReader<T>();
        }
        else
        {
            sLogger.debug( "no compatible reader found" );
            return null;
        }
    }

    protected FBaseReader()
    {
    }

    public abstract Class< ? super T > getMappingClass( Class< ? super T > pClass );

    public abstract FMappingData<T> read( Class<T> pClass ) throws FMappingException;

    protected String createGetterName( String pName, Class< ? > pType )
    {
        String tName = pName;
        // A leading "m" is dropped only when an uppercase letter follows it. So "mName" gives
        // "getName", "max" gives "getMax", and a primitive boolean "mActive" gives "isActive"; a
        // Boolean wrapper still gets "get".
        if ( tName.length() > 1 && tName.startsWith( "m" ) && Character.isUpperCase( tName.charAt( 1 ) ) ) tName = tName.substring( 1 );
        tName = FStringUtils.capitalizeFirstLetter( tName );
        if ( pType.equals( boolean.class ) ) return "is" + tName;
        else return "get" + tName;
    }

    /**
     * Only fields that are private, non-final, non-static and non-transient are mapped; every
     * other field is ignored by both readers.
     */
    protected boolean isValidField( Field tField )
    {
        return ( Modifier.isPrivate( tField.getModifiers() ) && !Modifier.isFinal( tField.getModifiers() )
            && !Modifier.isStatic( tField.getModifiers() ) && !Modifier.isTransient( tField.getModifiers() ) );
    }

    protected String createSetterName( String pName )
    {
        // No "m" prefix is removed here, so "mName" becomes "setMName".
        String name = FStringUtils.capitalizeFirstLetter( pName );
        return "set" + name;
    }
}
