package de.jallefen.mapping.persistence.data;

import de.jallefen.mapping.base.data.FMappingData;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistence data read from a class: table, select table, factory method, fields, relations.
 *
 * @param <T>
 *            The class read
 */
public class FPersistenceData<T> {

    /** The class carrying the persistence annotation */
    private final Class<? super T> mPersistenceClass;
    /** The table */
    private String mTable;
    /** The table or view read by queries */
    private String mSelectTable;
    /** The factory method name */
    private String mFactoryMethod;
    /** The fields */
    private final List<FPersistenceFieldData> mFieldData = new ArrayList<>();
    /** The relations */
    private final List<FPersistenceRelationData<?>> mRelationData = new ArrayList<>();

    /**
     * Constructor, registers itself at the mapping data
     *
     * @param pMappingData
     *            The mapping data of the class
     * @param pPersistenceClass
     *            The class carrying the persistence annotation
     */
    public FPersistenceData(FMappingData<T> pMappingData, Class<? super T> pPersistenceClass) {
        mPersistenceClass = pPersistenceClass;
        pMappingData.setPersistenceData(this);
    }

    /**
     * Get the class carrying the persistence annotation
     *
     * @return The class
     */
    public Class<? super T> getPersistenceClass() {
        return mPersistenceClass;
    }

    /**
     * Get the table
     *
     * @return The table
     */
    public String getTable() {
        return mTable;
    }

    /**
     * Set the table
     *
     * @param pTable
     *            The table
     */
    public void setTable(String pTable) {
        mTable = pTable;
    }

    /**
     * Get the table or view read by queries
     *
     * @return The name or <code>null</code> (then the table)
     */
    public String getSelectTable() {
        return mSelectTable;
    }

    /**
     * Set the table or view read by queries
     *
     * @param pSelectTable
     *            The name
     */
    public void setSelectTable(String pSelectTable) {
        mSelectTable = pSelectTable;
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

    /**
     * Add a field
     *
     * @param pFieldData
     *            The field
     */
    public void addPersistenceFieldData(FPersistenceFieldData pFieldData) {
        mFieldData.add(pFieldData);
    }

    /**
     * Get the fields
     *
     * @return The fields
     */
    public List<FPersistenceFieldData> getPersistenceFieldData() {
        return mFieldData;
    }

    /**
     * Add a relation
     *
     * @param pRelationData
     *            The relation
     */
    public void addPersistenceRelationData(FPersistenceRelationData<?> pRelationData) {
        mRelationData.add(pRelationData);
    }

    /**
     * Get the relations
     *
     * @return The relations
     */
    public List<FPersistenceRelationData<?>> getPersistenceRelationData() {
        return mRelationData;
    }
}
