package de.jallefen.mapping.persistence.relation;

import de.jallefen.mapping.FMappingException;
import de.jallefen.mapping.FMappingField;

/**
 * One parent with several children (array or collection field); the children carry the parent's key.
 *
 * @param <F>
 *            The mapped type of the relation field
 */
public class FPersistenceOneToManyRelation<F> extends FPersistenceToManyRelation<F> {

    /**
     * Constructor
     *
     * @param pMappingField
     *            The relation field
     * @throws FMappingException
     *             if the element type can not be determined
     */
    protected FPersistenceOneToManyRelation(FMappingField<F> pMappingField) throws FMappingException {
        super(pMappingField);
    }
}
