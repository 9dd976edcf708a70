package de.jallefen.mapping;

import de.jallefen.mapping.persistence.FPersistenceMapping;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The mapping of a class: its mapped fields and, for persistable classes, the persistence mapping.
 *
 * @param <T>
 *            The mapped class
 */
public class FMapping<T> {

    /** The mapped class */
    private final Class<T> mClass;
    /** The fields by name */
    private final Map<String, FMappingField<?>> mFields = new LinkedHashMap<>();
    /** The persistence mapping */
    private FPersistenceMapping<T> mPersistenceMapping;

    /**
     * Constructor
     *
     * @param pClass
     *            The mapped class
     */
    public FMapping(Class<T> pClass) {
        mClass = pClass;
    }

    /**
     * Get the mapped class
     *
     * @return The class
     */
    public Class<T> getMappedClass() {
        return mClass;
    }

    /**
     * Add a field (a field of a subclass hides one of the same name of a superclass)
     *
     * @param pField
     *            The field
     */
    public void addField(FMappingField<?> pField) {
        mFields.putIfAbsent(pField.getName(), pField);
    }

    /**
     * Get a field by name
     *
     * @param pName
     *            The name
     * @return The field or <code>null</code>
     */
    public FMappingField<?> getField(String pName) {
        return mFields.get(pName);
    }

    /**
     * Check for a persistence mapping
     *
     * @return TRUE if the class is persistable
     */
    public boolean hasPersistenceMapping() {
        return mPersistenceMapping != null;
    }

    /**
     * Get the persistence mapping
     *
     * @return The mapping or <code>null</code>
     */
    public FPersistenceMapping<T> getPersistenceMapping() {
        return mPersistenceMapping;
    }

    /**
     * Set the persistence mapping
     *
     * @param pPersistenceMapping
     *            The mapping
     */
    public void setPersistenceMapping(FPersistenceMapping<T> pPersistenceMapping) {
        mPersistenceMapping = pPersistenceMapping;
    }
}
