/*
 * Reads field descriptions for classes that carry AMappable on themselves or on an ancestor. The
 * nearest annotated class becomes the mapping class, and fields are read from it and from every
 * class above it; fields of subclasses below it are skipped. The annotation's field mode sets the
 * default: FULL maps every valid field, and ANNOTATED maps only fields that carry AMappableField.
 * A field with AMappableField is always handled as annotated, and its attributes override the
 * derived type, name, getter and setter.
 */
package de.jallefen.mapping.base.reader;

import de.jallefen.mapping.FMappingException;
import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.base.data.FMappingData;
import de.jallefen.mapping.base.data.FMappingFieldData;

import java.lang.reflect.Field;

public class FAnnotationReader<T> extends FBaseReader<T>
{
    /**
     * Returns true as soon as any class on the superclass chain, starting with pClass, is
     * annotated.
     */
    public static boolean isReadable( Class< ? > pClass )
    {
        if ( pClass.isAnnotationPresent( AMappable.class ) ) return true;
        if ( pClass.getSuperclass() != null ) return isReadable( pClass.getSuperclass() );
        else return false;
    }

    @Override
    public Class< ? super T > getMappingClass( Class< ? super T > pClass )
    {
        // Returns the nearest annotated class, which may be pClass itself, or null when no class
        // up the chain carries AMappable.
        if ( pClass.isAnnotationPresent( AMappable.class ) ) return pClass;
        else if ( pClass.getSuperclass() != null ) return getMappingClass( pClass.getSuperclass() );
        else return null;
    }

    @Override
    public FMappingData<T> read( Class<T> pClass ) throws FMappingException
    {
        Class< ? super T> tMappingClass = getMappingClass( pClass );
        // Null means no class in the hierarchy is annotated. getReader only creates this reader
        // after isReadable returned true.
        if ( tMappingClass == null ) return null;
        sLogger.debug( "mapping is based on {}", tMappingClass.getName() );

        // The data is keyed to the requested class, while its fields come from the mapping class
        // and the classes above it.
        FMappingData<T> tMappingData = new FMappingData<T>( pClass );
        sLogger.trace( "reading fields ..." );

        AMappable tMappable = tMappingClass.getAnnotation( AMappable.class );
        if ( tMappable == null ) throw new FMappingException( tMappingClass, "annotation [AMappable] not found" );
        EFieldMode tFieldMode = tMappable.FieldMode();
        sLogger.trace( "field mode: {}", tFieldMode );

        // The mapping class's mode is passed down to every superclass, so an AMappable on a
        // superclass with a different mode has no effect here.
        readFields( tMappingData, tMappingClass, tFieldMode );

        return tMappingData;
    }

    private void readFields( FMappingData<T> pMappingData, Class< ? super T> pClass, EFieldMode pFieldMode ) throws FMappingException
    {
        Field[] tFields = pClass.getDeclaredFields();

        for ( Field tField : tFields )
        {
            FMappingFieldData< ? > tFieldData = null;
            if ( isValidField( tField ) )
            {
                // A field-level AMappableField always forces annotated handling, even when the
                // class mode is FULL.
                EFieldMode tFieldMode = ( tField.isAnnotationPresent( AMappableField.class ) ? EFieldMode.ANNOTATED : pFieldMode );
                switch ( tFieldMode )
                {
                    case FULL :
                        tFieldData = FMappingFieldData.createMappingFieldData( tField, tField.getType() );
                        tFieldData.setName( convertFieldName( tField.getName() ) );
                        tFieldData.setGetter( createGetterName( tFieldData.getName(), tField.getType() ) );
                        tFieldData.setSetter( createSetterName( tFieldData.getName() ) );
                        break;
                    case ANNOTATED :
                        // Under class mode ANNOTATED, a field without AMappableField fails this
                        // test, gets no data and is skipped.
                        if ( tField.isAnnotationPresent( AMappableField.class ) )
                        {
                            AMappableField tFieldAnnotation = tField.getAnnotation( AMappableField.class );
                            if ( tFieldAnnotation == null ) break;

                            Class< ? > tType = tFieldAnnotation.Type();
                            // A Type of Object.class is treated as not given, and the declared
                            // field type is used.
                            if ( tType == Object.class ) tType = tField.getType();
                            tFieldData = FMappingFieldData.createMappingFieldData( tField, tType );

                            String tName = tFieldAnnotation.Name();
                            if ( tName.length() == 0 ) tName = convertFieldName( tField.getName() );
                            tFieldData.setName( tName );

                            String tGetterName = tFieldAnnotation.Getter();
                            // The derived getter name uses the declared field type, not tType, for
                            // its boolean check, so only a primitive boolean field gets an "is"
                            // getter.
                            if ( tGetterName.length() == 0 ) tGetterName = createGetterName( tName, tField.getType() );
                            tFieldData.setGetter( tGetterName );

                            String tSetterName = tFieldAnnotation.Setter();
                            if ( tSetterName.length() == 0 ) tSetterName = createSetterName( tName );
                            tFieldData.setSetter( tSetterName );

                            // A factory method is recorded only when the attribute is non-empty;
                            // FBaseMapper then resolves and checks it.
                            if ( tFieldAnnotation.FactoryMethod() != null && !tFieldAnnotation.FactoryMethod().isEmpty() ) tFieldData.setFactoryMethod( tFieldAnnotation.FactoryMethod() );
                        }
                        break;
                    default :
                        // Reached for any EFieldMode constant other than FULL or ANNOTATED.
                        throw new FMappingException( pClass, "no field mode specified" );
                }

                if ( tFieldData != null )
                {
                    sLogger.trace( "create field data for {} [{}: {}, {}]",
                        tFieldData.getName(), tFieldData.getType().getName(), tFieldData.getGetter(), tFieldData.getSetter() );
                    pMappingData.addFieldData( tFieldData );
                }
            }
        }

        // The recursion runs after the loop, so a subclass's fields are added before those of its
        // superclasses.
        if ( pClass.getSuperclass() != null ) readFields( pMappingData, pClass.getSuperclass(), pFieldMode );
    }

}
