/*
 * Turns the field descriptions read for a class into mapping fields that are bound to reflective
 * methods, and adds each one to the given mapping. For every field entry it finds a getter with no
 * parameters and a setter that takes the declared field type, searching up the class hierarchy. It
 * can also bind a public no-arg factory method whose return type must fit the field type. A
 * missing accessor or an unfit factory stops the loop with FMappingException, and fields added
 * before that point stay on pMapping.
 */
package de.jallefen.mapping.base.mapper;

import de.jallefen.mapping.FMapper;
import de.jallefen.mapping.FMapping;
import de.jallefen.mapping.FMappingException;
import de.jallefen.mapping.FMappingField;
import de.jallefen.mapping.FMappingSupport;
import de.jallefen.mapping.base.data.FMappingData;
import de.jallefen.mapping.base.data.FMappingFieldData;

import java.lang.reflect.Method;
import java.util.List;

public class FBaseMapper extends FMapper
{
    @Override
    protected <T> void map( FMapping<T> pMapping, FMappingData<T> pMappingData ) throws FMappingException
    {
        List<FMappingFieldData< ? >> tFieldDataList = pMappingData.getFieldData();
        Class<T> tClass = pMappingData.getMappedClass();

        sLogger.trace( "mapping base data" );

        for ( FMappingFieldData< ? > tFieldData : tFieldDataList )
        {
            // The mapping field is created before any lookup so that every exception below can
            // name the field it failed on.
            FMappingField< ? > tMappingField = FMappingField.createMappingField( tFieldData );

            String tGetterName = tFieldData.getGetter();
            // getMethod also finds non-public methods, and the one declared in the most derived
            // class wins.
            Method tGetter = getMethod( tClass, tGetterName );
            if ( tGetter == null ) throw new FMappingException( tClass, tMappingField, "get method [" + tGetterName + "()] required" );
            // Needed because getDeclaredMethod can return private or protected methods, which fail
            // on invocation otherwise.
            tGetter.setAccessible( true );
            tMappingField.setGetMethod( tGetter );

            String tSetterName = tFieldData.getSetter();
            // getDeclaredMethod matches parameter types exactly, so for an int field a setter
            // taking Integer is not found and the mapping fails.
            Method tSetter = getMethod( tClass, tSetterName, tFieldData.getType() );
            if ( tSetter == null ) throw new FMappingException( tClass, tMappingField, "set method [" + tSetterName + "()] required" );
            tSetter.setAccessible( true );
            tMappingField.setSetMethod( tSetter );

            String tFactoryMethod = tFieldData.getFactoryMethod();
            if ( tFactoryMethod != null )
            {
                try
                {
                    // Unlike the accessors, Class.getMethod finds only public methods, inherited
                    // ones included, and here only those with no parameters.
                    Method tMethod = tClass.getMethod( tFactoryMethod );
                    Class< ? > tFieldType = tFieldData.getType();
                    // For a field the support class treats as an enumeration type, the factory's
                    // return type is checked against the component type instead of the field type.
                    if ( FMappingSupport.isEnumerationType( tMappingField ) ) tFieldType = FMappingSupport.getEnumerationComponentType( tMappingField );
                    if ( !tFieldType.isAssignableFrom( tMethod.getReturnType() ) )
                    {
                        throw new FMappingException( tClass, tMappingField, "factory method [" + tFactoryMethod + "()] with return type ["
                            + tFieldType + "] required" );
                    }
                    tMappingField.setFactoryMethod( tMethod );
                }
                catch ( NoSuchMethodException tException )
                {
                    throw new FMappingException( tClass, tMappingField, "factory method [" + tFactoryMethod + "()] with return type ["
                        + tFieldData.getType() + "] required" );
                }
            }

            pMapping.addField( tMappingField );
            sLogger.trace( "    creating mapped field: {}", tMappingField.getName() );
        }
    }

    /**
     * Each level that lacks the method throws NoSuchMethodException, which triggers recursion into
     * the superclass. For example, getId declared only on parent B of A is found on the second
     * call. Null is returned once a class with no superclass, such as Object, has been searched.
     */
    private Method getMethod( Class< ? > pClass, String pName, Class< ? >... pParameters )
    {
        try
        {
            return pClass.getDeclaredMethod( pName, pParameters );
        }
        catch ( NoSuchMethodException tException )
        {
            if ( pClass.getSuperclass() != null ) return getMethod( pClass.getSuperclass(), pName, pParameters );
            else return null;
        }
    }

}
