package de.jallefen.mapping.persistence.relation;

import de.jallefen.mapping.FMapping;
import de.jallefen.mapping.FMappingException;
import de.jallefen.mapping.FMappingField;
import de.jallefen.mapping.FMappingManager;

import java.util.List;

/**
 * One parent with at most one child; the child carries the parent's key. The child type is the
 * return type of the field's factory method, else the field type.
 *
 * @param <F>
 *            The mapped type of the relation field
 */
public class FPersistenceOneToOneRelation<F> extends FPersistenceRelation<F> {

    /**
     * Constructor
     *
     * @param pMappingField
     *            The relation field
     */
    protected FPersistenceOneToOneRelation(FMappingField<F> pMappingField) {
        super(pMappingField);
    }

    /** {@inheritDoc} */
    @Override
    public FMapping<?> getChildMapping() throws FMappingException {
        return FMappingManager.getInstance().getMapping(getChildType());
    }

    /** {@inheritDoc} */
    @Override
    public Class<?> getChildType() throws FMappingException {
        return getFieldType(getMappingField());
    }

    /** {@inheritDoc} */
    @Override
    public <C> void setChildsToParent(Object pParent, List<C> pChilds) throws FMappingException {
        if (pChilds.isEmpty()) {
            if (!isOptional()) {
                throw new FMappingException(getMappingField().getType(), "no child element for non optional relation");
            }
            return;
        }
        getMappingField().invokeSet(pParent, pChilds.get(0));
    }
}
