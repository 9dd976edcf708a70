package de.jallefen.mapping.persistence.data;

/**
 * Persistence data of a stored field: column and select-only flag.
 */
public class FPersistenceFieldData {

    /** The mapped field name */
    private String mFieldName;
    /** The column */
    private String mColumn;
    /** Only read, never written */
    private boolean mSelectOnly;

    /**
     * Check if the field is a key field
     *
     * @return FALSE, TRUE for {@link FPersistenceKeyFieldData}
     */
    public boolean isKey() {
        return false;
    }

    /**
     * Get the mapped field name
     *
     * @return The name
     */
    public String getFieldName() {
        return mFieldName;
    }

    /**
     * Set the mapped field name
     *
     * @param pFieldName
     *            The name
     */
    public void setFieldName(String pFieldName) {
        mFieldName = pFieldName;
    }

    /**
     * Get the column
     *
     * @return The column
     */
    public String getColumn() {
        return mColumn;
    }

    /**
     * Set the column
     *
     * @param pColumn
     *            The column
     */
    public void setColumn(String pColumn) {
        mColumn = pColumn;
    }

    /**
     * Check if the column is only read
     *
     * @return TRUE if never written
     */
    public boolean isSelectOnly() {
        return mSelectOnly;
    }

    /**
     * Set if the column is only read
     *
     * @param pSelectOnly
     *            TRUE if never written
     */
    public void setSelectOnly(boolean pSelectOnly) {
        mSelectOnly = pSelectOnly;
    }
}
