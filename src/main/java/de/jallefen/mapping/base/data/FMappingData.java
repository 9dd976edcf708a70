package de.jallefen.mapping.base.data;

import de.jallefen.mapping.persistence.data.FPersistenceData;

import java.util.ArrayList;
import java.util.List;

/**
 * Mapping data read from a class: its fields and, for persistable classes, the persistence data.
 *
 * @param <T>
 *            The class read
 */
public class FMappingData<T> {

    /** The class */
    private final Class<T> mClass;
    /** The fields */
    private final List<FMappingFieldData<?>> mFieldData = new ArrayList<>();
    /** The persistence data */
    private FPersistenceData<T> mPersistenceData;

    /**
     * Constructor
     *
     * @param pClass
     *            The class read
     */
    public FMappingData(Class<T> pClass) {
        mClass = pClass;
    }

    /**
     * Get the class read
     *
     * @return The class
     */
    public Class<T> getMappedClass() {
        return mClass;
    }

    /**
     * Get the fields
     *
     * @return The fields (subclass fields first)
     */
    public List<FMappingFieldData<?>> getFieldData() {
        return mFieldData;
    }

    /**
     * Add a field; a field of the same name read before (from a subclass) hides it
     *
     * @param pFieldData
     *            The field
     */
    public void addFieldData(FMappingFieldData<?> pFieldData) {
        for (FMappingFieldData<?> tFieldData : mFieldData) {
            if (tFieldData.getName().equals(pFieldData.getName())) {
                return;
            }
        }
        mFieldData.add(pFieldData);
    }

    /**
     * Get the persistence data
     *
     * @return The data or <code>null</code>
     */
    public FPersistenceData<T> getPersistenceData() {
        return mPersistenceData;
    }

    /**
     * Set the persistence data
     *
     * @param pPersistenceData
     *            The data
     */
    public void setPersistenceData(FPersistenceData<T> pPersistenceData) {
        mPersistenceData = pPersistenceData;
    }
}
