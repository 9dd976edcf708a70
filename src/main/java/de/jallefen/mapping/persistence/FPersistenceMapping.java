/*
 * Holds the database side of one mapped class: its table names, key fields, ordinary fields and
 * relations. It turns objects of that class into select, insert, update and key-condition data,
 * and turns select results back into objects. Fields are registered through addKeyField and
 * addField, keyed by lower-cased column name. Every query helper then walks the field map and
 * delegates to each field. The mapper registers key fields as ordinary fields as well, so they
 * also appear in the select, insert and update lists. The column lists are cached on first use, so
 * all fields must be registered before they are first requested.
 */
package de.jallefen.mapping.persistence;

import de.jallefen.mapping.FMapping;
import de.jallefen.mapping.FMappingException;
import de.jallefen.mapping.persistence.relation.FPersistenceRelation;
import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.IResult;
import de.jallefen.persistence.database.IPreparedStatement;
import de.jallefen.persistence.query.EQueryType;
import de.jallefen.persistence.query.ICondition;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FPersistenceMapping<T> {

    // -----------------------------------------------------------------------------------------------------------------
    // attributes

    private Class<T> mClass;
    private String mTable;
    private String mSelectTable;
    private Method mFactoryMethod;
    private boolean mAutoKey;

    /**
     * Keyed by lower-cased column name, so "ID" and "id" are the same key and a second add with
     * either spelling throws.
     */
    private final Map<String, IPersistenceKeyField<?>> mPersistenceKeyFields = new HashMap<>();
    private final Map<String, IPersistenceField<?>> mPersistenceFields = new HashMap<>();
    /**
     * Keyed by the relation name exactly as given, without lower-casing.
     */
    private final Map<String, FPersistenceRelation<?>> mPersistenceRelations = new HashMap<>();

    /**
     * Built lazily on the first request and then returned as is; null means not built yet.
     */
    private List<String> mCachedSelectColumns;
    private List<String> mCachedPreparedInsertColumns;

    // -----------------------------------------------------------------------------------------------------------------
    // constructor

    public FPersistenceMapping(FMapping<T> pMapping) {
        mClass = pMapping.getMappedClass();

        // Registers this instance on the mapping immediately, so the FMapping refers to it before
        // any table or field is set.
        pMapping.setPersistenceMapping(this);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // mapped class and persistence fields

    public Class<T> getMappedClass() {
        return mClass;
    }

    /**
     * Null or empty names give false instead of failing; other names are matched
     * case-insensitively by lower-casing, e.g. "Name" finds the field stored under "name".
     */
    public boolean hasPersistenceField(String pFieldName) {
        if (pFieldName == null || pFieldName.equals("")) {
            return false;
        }
        return mPersistenceFields.containsKey(pFieldName.toLowerCase());
    }

    /**
     * Lower-cases the name, so a null name throws a NullPointerException; an unknown column gives
     * null.
     */
    public IPersistenceField<?> getPersistenceField(String pFieldName) {
        return mPersistenceFields.get(pFieldName.toLowerCase());
    }

    /**
     * Returns the live map, so changes made through it affect this mapping and bypass the
     * duplicate check of addField.
     */
    public Map<String, IPersistenceField<?>> getPersistenceFields() {
        return mPersistenceFields;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // new instance

    public T newInstance() throws FMappingException {
        try {
            // A configured factory method takes precedence and is invoked without a receiver or
            // arguments, so it has to be static and parameterless.
            if (mFactoryMethod != null) {
                return (T) mFactoryMethod.invoke(null);
            }
            // A non-static inner class has no plain no-arg constructor; here a public constructor
            // taking the enclosing class is used, and a fresh enclosing object is built with that
            // class's no-arg constructor and passed in.
            if (mClass.isMemberClass() && !Modifier.isStatic(mClass.getModifiers())) {
                Class<?> tParent = mClass.getEnclosingClass();
                Constructor<T> tConstructor = mClass.getConstructor(tParent);
                return tConstructor.newInstance(tParent.newInstance());
            }
            return mClass.newInstance();
        }
        catch (Exception tException) {
            throw new FMappingException(mClass, "failed to create instance", tException);
        }
    }

    /**
     * Creates an empty instance the same way as newInstance() and then lets every registered field
     * copy its value from the result via setSelectResult.
     */
    public T newInstance(IResult pResult) throws FMappingException {
        T tInstance = this.newInstance();

        this.setSelectResult(tInstance, pResult);

        return tInstance;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // persistence key fields

    public void addKeyField(IPersistenceKeyField<?> pPersistenceKeyField) throws FMappingException {
        // Duplicate detection uses the lower-cased column name, the same key used for storing.
        if (mPersistenceKeyFields.containsKey(pPersistenceKeyField.getColumnName().toLowerCase())) {
            throw new FMappingException(mClass, "persistence key field [" + pPersistenceKeyField.getColumnName() + "] already exists");
        }

        mPersistenceKeyFields.put(pPersistenceKeyField.getColumnName().toLowerCase(), pPersistenceKeyField);
    }

    public Collection<IPersistenceKeyField<?>> getPersistenceKeyFields() {
        return mPersistenceKeyFields.values();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // persistence fields

    public void addField(IPersistenceField<?> pPersistenceField) throws FMappingException {
        if (mPersistenceFields.containsKey(pPersistenceField.getColumnName().toLowerCase())) {
            throw new FMappingException(mClass, "persistence field [" + pPersistenceField.getColumnName() + "] already exists");
        }

        mPersistenceFields.put(pPersistenceField.getColumnName().toLowerCase(), pPersistenceField);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // persistence relations

    public void addRelation(FPersistenceRelation<?> pPersistenceRelation) throws FMappingException {
        // Relation names are compared exactly, unlike column names.
        if (mPersistenceRelations.containsKey(pPersistenceRelation.getName())) {
            throw new FMappingException(mClass, "persistence relation already exists");
        }

        mPersistenceRelations.put(pPersistenceRelation.getName(), pPersistenceRelation);
    }

    public boolean hasRelations() {
        return !mPersistenceRelations.isEmpty();
    }

    public FPersistenceRelation<?> getPersistenceRelation(String pName) {
        return mPersistenceRelations.get(pName);
    }

    public final Collection<FPersistenceRelation<?>> getPersistenceRelations() {
        return mPersistenceRelations.values();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // select

    public List<String> getSelectColumns() {
        if (mCachedSelectColumns != null) {
            return mCachedSelectColumns;
        }

        // Fields that return null from getSelectColumn are left out of the list.
        mCachedSelectColumns = new ArrayList<>();

        for (IPersistenceField<?> tPersistenceField : mPersistenceFields.values()) {
            String tSelectColumn = tPersistenceField.getSelectColumn();

            if (tSelectColumn != null) {
                mCachedSelectColumns.add(tSelectColumn);
            }
        }

        return mCachedSelectColumns;
    }

    /**
     * The given condition is changed in place and returned; with no key fields nothing is added.
     * Column names are qualified for the query type, and values are read from pObject through each
     * key field.
     */
    public final ICondition getKeyCondition(EQueryType pQueryType, ICondition pCondition, Object pObject) throws FMappingException {

        try {
            // add an equals condition for each key field
            for (IPersistenceKeyField<?> pKeyField : mPersistenceKeyFields.values()) {
                pCondition.equals(pKeyField.getQualifiedColumnName(pQueryType), pKeyField.get(pObject));
            }

            return pCondition;
        }
        catch (FPersistenceException tException) {
            throw new FMappingException(mClass, "failed to create key condition", tException);
        }
    }

    public void setSelectResult(Object pObject, IResult pResult) throws FMappingException {
        for (IPersistenceField<?> tPersistenceField : mPersistenceFields.values()) {
            tPersistenceField.setSelectResult(pResult, pObject);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // insert

    public Map<String, Object> getInsertValues(Object pObject) throws FMappingException {
        // A new map is created on every call, and each field decides whether, and under which key,
        // it adds its value.
        Map<String, Object> tInsertValues = new HashMap<>();

        for (IPersistenceField<?> tPersistenceField : mPersistenceFields.values()) {
            tPersistenceField.addInsertValue(tInsertValues, pObject);
        }

        return tInsertValues;
    }

    public List<String> getPreparedInsertColumns() {
        if (mCachedPreparedInsertColumns != null) {
            return mCachedPreparedInsertColumns;
        }

        // As with the select columns, fields that return null are skipped.
        mCachedPreparedInsertColumns = new ArrayList<>();

        for (IPersistenceField<?> tPersistenceField : mPersistenceFields.values()) {
            String tPreparedInsertColumn = tPersistenceField.getPreparedInsertColumn();

            if (tPreparedInsertColumn != null) {
                mCachedPreparedInsertColumns.add(tPreparedInsertColumn);
            }
        }

        return mCachedPreparedInsertColumns;
    }

    public void setPreparedInsertValues(IPreparedStatement pPreparedStatement, Object pObject) throws FMappingException {
        // Parameter positions start at 1, and each field returns the position for the next field,
        // so a field may bind none or several parameters. The loop walks the same unchanged field
        // map as getPreparedInsertColumns, so the values follow the column order of that list.
        int tPosition = 1;

        for (IPersistenceField<?> tPersistenceField : mPersistenceFields.values()) {
            tPosition = tPersistenceField.setPreparedInsertValue(pPreparedStatement, tPosition, pObject);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // auto key

    public Class<?> getAutoKeyType() {
        // Without key fields there is no auto key type, and null is returned.
        if (mPersistenceKeyFields.isEmpty()) {
            return null;
        }

        // Takes the first key field in the map's iteration order; with a single key field, that is
        // simply the key field.
        IPersistenceKeyField<?> tPersistenceKeyField = mPersistenceKeyFields.values().iterator().next();

        return tPersistenceKeyField.getType();
    }

    public void setLastAutoKey(Object pKey, Object pObject) throws FMappingException {
        for (IPersistenceKeyField<?> tPersistenceKeyField : mPersistenceKeyFields.values()) {
            // Only key fields in AUTO mode receive the generated key; other key fields keep their
            // values.
            if (tPersistenceKeyField.getKeyMode() == EKeyMode.AUTO) {
                tPersistenceKeyField.setLastAutoKey(pKey, pObject);
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // update

    public Map<String, Object> getUpdateValues(Object pObject) throws FMappingException {
        Map<String, Object> tUpdateValues = new HashMap<>();

        for (IPersistenceField<?> tPersistenceField : mPersistenceFields.values()) {
            tPersistenceField.addUpdateValue(tUpdateValues, pObject);
        }

        return tUpdateValues;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // table

    public String getTable() {
        return mTable;
    }

    /**
     * Also passes the table name to fields that are already registered; fields added later keep
     * the table they were created with.
     */
    public void setTable(String pTable) {
        mTable = pTable;

        for (IPersistenceField<?> tPersistenceField : mPersistenceFields.values()) {
            tPersistenceField.setTable(pTable);
        }
    }

    public String getSelectTable() {
        // Falls back to the main table when the select table is null or empty, e.g. table "a" with
        // no select table gives "a".
        return mSelectTable != null && !mSelectTable.isEmpty() ? mSelectTable : mTable;
    }

    public final void setSelectTable(String pSelectTable) {
        // Fields receive the raw value, including null or empty, not the fallback that
        // getSelectTable computes.
        mSelectTable = pSelectTable;

        for (IPersistenceField<?> tPersistenceField : mPersistenceFields.values()) {
            tPersistenceField.setSelectTable(pSelectTable);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // factory method

    public final Method getFactoryMethod() {
        return mFactoryMethod;
    }

    public final void setFactoryMethod(Method pFactoryMethod) {
        mFactoryMethod = pFactoryMethod ;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // auto key

    public boolean hasAutoKey() {
        return mAutoKey;
    }

    public void setAutoKey(boolean pAutoKey) {
        // Set to true by the mapper when at least one key field uses AUTO key mode; nothing in the
        // shown code resets it.
        mAutoKey = pAutoKey;
    }

}
