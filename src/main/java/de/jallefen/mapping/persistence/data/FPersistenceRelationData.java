package de.jallefen.mapping.persistence.data;

import de.jallefen.mapping.base.data.FMappingFieldData;
import de.jallefen.mapping.persistence.relation.ERelationType;

/**
 * Persistence data of a relation field.
 *
 * @param <F>
 *            The mapped type of the field
 */
public class FPersistenceRelationData<F> {

    /**
     * Create the relation data of a mapped field
     *
     * @param <F>
     *            The mapped type
     * @param pFieldData
     *            The field data
     * @return The relation data
     */
    public static <F> FPersistenceRelationData<F> createPersistenceRelationData(FMappingFieldData<F> pFieldData) {
        return new FPersistenceRelationData<>(pFieldData);
    }

    /** The field data */
    private final FMappingFieldData<F> mFieldData;
    /** The relation type */
    private ERelationType mRelationType = ERelationType.getDefault();
    /** The related fields (comma separated), empty = the key */
    private String mRelatedTo;
    /** The relation may be empty */
    private boolean mOptional;

    private FPersistenceRelationData(FMappingFieldData<F> pFieldData) {
        mFieldData = pFieldData;
    }

    /**
     * Get the mapped field name
     *
     * @return The name
     */
    public String getFieldName() {
        return mFieldData.getName();
    }

    /**
     * Get the mapped type of the field
     *
     * @return The type
     */
    public Class<F> getFieldType() {
        return mFieldData.getType();
    }

    /**
     * Get the relation type
     *
     * @return The type
     */
    public ERelationType getRelationType() {
        return mRelationType;
    }

    /**
     * Set the relation type
     *
     * @param pRelationType
     *            The type
     */
    public void setRelationType(ERelationType pRelationType) {
        mRelationType = pRelationType;
    }

    /**
     * Get the related fields
     *
     * @return Comma separated columns or <code>null</code>
     */
    public String getRelatedTo() {
        return mRelatedTo;
    }

    /**
     * Set the related fields
     *
     * @param pRelatedTo
     *            Comma separated columns
     */
    public void setRelatedTo(String pRelatedTo) {
        mRelatedTo = pRelatedTo;
    }

    /**
     * Check if the relation may be empty
     *
     * @return TRUE if optional
     */
    public boolean isOptional() {
        return mOptional;
    }

    /**
     * Set if the relation may be empty
     *
     * @param pOptional
     *            TRUE if optional
     */
    public void setOptional(boolean pOptional) {
        mOptional = pOptional;
    }
}
