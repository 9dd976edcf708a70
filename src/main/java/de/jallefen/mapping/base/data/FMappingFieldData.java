package de.jallefen.mapping.base.data;

import java.lang.reflect.Field;

/**
 * Mapping data of one field as read from a class: name, type, accessor names, factory method name.
 *
 * @param <F>
 *            The mapped type
 */
public class FMappingFieldData<F> {

    /**
     * Create the data of a field
     *
     * @param <F>
     *            The mapped type
     * @param pField
     *            The Java field
     * @param pType
     *            The mapped type (the field's type or the one of its annotation)
     * @return The data
     */
    public static <F> FMappingFieldData<F> createMappingFieldData(Field pField, Class<F> pType) {
        return new FMappingFieldData<>(pField, pType);
    }

    /** The Java field */
    private final Field mField;
    /** The mapped type */
    private final Class<F> mType;
    /** The mapped name */
    private String mName;
    /** The get method name */
    private String mGetter;
    /** The set method name */
    private String mSetter;
    /** The factory method name */
    private String mFactoryMethod;

    private FMappingFieldData(Field pField, Class<F> pType) {
        mField = pField;
        mType = pType;
    }

    /**
     * Get the Java field
     *
     * @return The field
     */
    public Field getField() {
        return mField;
    }

    /**
     * Get the mapped type
     *
     * @return The type
     */
    public Class<F> getType() {
        return mType;
    }

    /**
     * Get the mapped name
     *
     * @return The name
     */
    public String getName() {
        return mName;
    }

    /**
     * Set the mapped name
     *
     * @param pName
     *            The name
     */
    public void setName(String pName) {
        mName = pName;
    }

    /**
     * Get the get method name
     *
     * @return The name
     */
    public String getGetter() {
        return mGetter;
    }

    /**
     * Set the get method name
     *
     * @param pGetter
     *            The name
     */
    public void setGetter(String pGetter) {
        mGetter = pGetter;
    }

    /**
     * Get the set method name
     *
     * @return The name
     */
    public String getSetter() {
        return mSetter;
    }

    /**
     * Set the set method name
     *
     * @param pSetter
     *            The name
     */
    public void setSetter(String pSetter) {
        mSetter = pSetter;
    }

    /**
     * Get the factory method name
     *
     * @return The name or <code>null</code>
     */
    public String getFactoryMethod() {
        return mFactoryMethod;
    }

    /**
     * Set the factory method name
     *
     * @param pFactoryMethod
     *            The name
     */
    public void setFactoryMethod(String pFactoryMethod) {
        mFactoryMethod = pFactoryMethod;
    }
}
