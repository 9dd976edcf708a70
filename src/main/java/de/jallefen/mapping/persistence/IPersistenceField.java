/*
 * Contract for one mapped column: it reads and writes the value on an object, knows its tables and
 * column names per query type, and adds its part to select results, insert values, prepared insert
 * parameters and update values.
 */
package de.jallefen.mapping.persistence;

import de.jallefen.mapping.FMappingException;
import de.jallefen.persistence.IResult;
import de.jallefen.persistence.database.IPreparedStatement;
import de.jallefen.persistence.query.EQueryType;

import java.util.Map;

public interface IPersistenceField<F> {

    // init misc

    Class<F> getType();

    Object get(Object pObject) throws FMappingException;

    void set(Object pObject, Object pValue) throws FMappingException;

    void setTable(String pTable);

    void setSelectTable(String pSelectTable);

    String getColumnName();

    // query

    String getQualifiedColumnName(EQueryType pQueryType);

    String getSelectColumn();

    String getPreparedInsertColumn();

    /**
     * Binds this field's value starting at pPosition and returns the position for the next field.
     */
    int setPreparedInsertValue(IPreparedStatement pPreparedStatement, int pPosition, Object pObject) throws FMappingException;

    void setSelectResult(IResult pResult, Object pObject) throws FMappingException;

    void addInsertValue(Map<String, Object> pInsertValues, Object pObject) throws FMappingException;

    void addUpdateValue(Map<String, Object> pUpdateValues, Object pObject) throws FMappingException;

    boolean isSelectOnly();
}
