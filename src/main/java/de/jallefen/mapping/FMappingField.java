package de.jallefen.mapping;

import de.jallefen.mapping.base.data.FMappingFieldData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A mapped field: read and written through its get and set methods.
 *
 * @param <F>
 *            The mapped type
 */
public class FMappingField<F> {

    /**
     * Create the mapped field for the data read from a class
     *
     * @param <F>
     *            The mapped type
     * @param pFieldData
     *            The field data
     * @return The mapped field (methods still to be set)
     */
    public static <F> FMappingField<F> createMappingField(FMappingFieldData<F> pFieldData) {
        return new FMappingField<>(pFieldData);
    }

    /** The field data */
    private final FMappingFieldData<F> mFieldData;
    /** The get method */
    private Method mGetMethod;
    /** The set method */
    private Method mSetMethod;
    /** The factory method making values (or the elements of a collection) */
    private Method mFactoryMethod;

    private FMappingField(FMappingFieldData<F> pFieldData) {
        mFieldData = pFieldData;
    }

    /**
     * Get the mapped name (field name without the <code>m</code> prefix)
     *
     * @return The name
     */
    public String getName() {
        return mFieldData.getName();
    }

    /**
     * Get the mapped type
     *
     * @return The type
     */
    public Class<F> getType() {
        return mFieldData.getType();
    }

    /**
     * Get the field data
     *
     * @return The field data (with the Java field)
     */
    public FMappingFieldData<F> getFieldData() {
        return mFieldData;
    }

    /**
     * Get the get method
     *
     * @return The method
     */
    public Method getGetMethod() {
        return mGetMethod;
    }

    /**
     * Set the get method
     *
     * @param pGetMethod
     *            The method
     */
    public void setGetMethod(Method pGetMethod) {
        mGetMethod = pGetMethod;
    }

    /**
     * Set the set method
     *
     * @param pSetMethod
     *            The method
     */
    public void setSetMethod(Method pSetMethod) {
        mSetMethod = pSetMethod;
    }

    /**
     * Get the factory method
     *
     * @return The method or <code>null</code>
     */
    public Method getFactoryMethod() {
        return mFactoryMethod;
    }

    /**
     * Set the factory method
     *
     * @param pFactoryMethod
     *            The method
     */
    public void setFactoryMethod(Method pFactoryMethod) {
        mFactoryMethod = pFactoryMethod;
    }

    /**
     * Read the value
     *
     * @param pObject
     *            The object
     * @return The value
     * @throws FMappingException
     *             if the get method fails
     */
    public Object invokeGet(Object pObject) throws FMappingException {
        try {
            return mGetMethod.invoke(pObject);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException tException) {
            throw new FMappingException(pObject.getClass(), this, "get failed", cause(tException));
        }
    }

    /**
     * Write the value
     *
     * @param pObject
     *            The object
     * @param pValue
     *            The value
     * @throws FMappingException
     *             if the set method fails
     */
    public void invokeSet(Object pObject, Object pValue) throws FMappingException {
        try {
            mSetMethod.invoke(pObject, pValue);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException tException) {
            throw new FMappingException(pObject.getClass(), this, "set failed", cause(tException));
        }
    }

    private static Throwable cause(Exception pException) {
        return pException instanceof InvocationTargetException ? pException.getCause() : pException;
    }
}
