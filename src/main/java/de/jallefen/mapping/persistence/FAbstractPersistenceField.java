/*
 * Holds the table and column state shared by persistence fields and builds qualified column names
 * from it. For SELECT queries the select table is used when one is set; all other query types use
 * the base table.
 */
package de.jallefen.mapping.persistence;

import de.jallefen.persistence.query.EQueryType;

import org.apache.commons.lang.StringUtils;

public abstract class FAbstractPersistenceField<F> implements IPersistenceField<F>
{
    /**
     * mTable is the default qualifier, and mSelectTable overrides it for SELECT when it is
     * non-empty.
     */
    private String mTable;
    private String mSelectTable;
    /**
     * The constructor does not set this; subclasses must call setColumnName, or qualified names
     * will contain null.
     */
    private String mColumnName;
    /**
     * Subclasses check this flag to leave the field out of insert and update values while still
     * reading it in selects.
     */
    private boolean mSelectOnly;

    protected FAbstractPersistenceField( String pTable, String pSelectTable )
    {
        mTable = pTable;
        mSelectTable = pSelectTable;
    }

    @Override
    public String getSelectColumn()
    {
        return getQualifiedColumnName( EQueryType.SELECT );
    }

    @Override
    public String getQualifiedColumnName( EQueryType pQueryType )
    {
        String tTable = getTable();

        // Example: with table "t", select table "v" and column "c", SELECT gives "v.c" and other
        // query types give "t.c". When both tables are empty, just "c" is returned.
        if ( pQueryType == EQueryType.SELECT && !StringUtils.isEmpty( getSelectTable() ) ) tTable = getSelectTable();

        if ( StringUtils.isEmpty( tTable ) ) return mColumnName;
        else return tTable + "." + mColumnName;
    }

    public String getTable()
    {
        return mTable;
    }

    @Override
    public void setTable( String pTable )
    {
        mTable = pTable;
    }

    public String getSelectTable()
    {
        return mSelectTable;
    }

    @Override
    public void setSelectTable( String pSelectTable )
    {
        mSelectTable = pSelectTable;
    }

    @Override
    public String getColumnName()
    {
        return mColumnName;
    }

    public void setColumnName( String pColumnName )
    {
        mColumnName = pColumnName;
    }

    @Override
    public final boolean isSelectOnly()
    {
        return mSelectOnly;
    }

    public final void setSelectOnly( boolean pSelectOnly )
    {
        mSelectOnly = pSelectOnly;
    }

}
