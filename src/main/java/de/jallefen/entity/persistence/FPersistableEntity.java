package de.jallefen.entity.persistence;

import de.jallefen.entity.FEntity;
import de.jallefen.mapping.FMappingException;
import de.jallefen.mapping.FMappingManager;
import de.jallefen.persistence.FConnection;
import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.IResult;
import de.jallefen.persistence.query.ICondition;

/**
 * Base of the objects stored through the persistence framework (classes marked
 * {@link de.jallefen.mapping.persistence.annotations.APersistable}). An object is new until it was
 * loaded from or stored to the database.
 */
public abstract class FPersistableEntity extends FEntity implements IPersistableEntity {

    /** TRUE until loaded or stored (transient: never mapped) */
    private transient boolean mNew = true;

    /**
     * Check if the object is only in memory
     *
     * @return TRUE if it was not loaded or stored yet
     */
    public boolean isNew() {
        return mNew;
    }

    /**
     * Mark the object as new or as stored
     *
     * @param pNew
     *            TRUE if only in memory
     */
    public void setNew(boolean pNew) {
        mNew = pNew;
    }

    /** {@inheritDoc} */
    @Override
    public boolean load(FConnection pConnection) throws FPersistenceException {
        boolean tLoaded = pConnection.getPersister().load(this);
        if (tLoaded) {
            mNew = false;
        }
        return tLoaded;
    }

    /** {@inheritDoc} */
    @Override
    public boolean load(FConnection pConnection, ICondition pCondition) throws FPersistenceException {
        boolean tLoaded = pConnection.getPersister().load(this, pCondition);
        if (tLoaded) {
            mNew = false;
        }
        return tLoaded;
    }

    /** {@inheritDoc} */
    @Override
    public boolean load(IResult pResult) throws FPersistenceException {
        try {
            FMappingManager.getInstance().getMapping(this).getPersistenceMapping().setSelectResult(this, pResult);
            mNew = false;
            return true;
        } catch (FMappingException tException) {
            throw new FPersistenceException("mapping exception during load", tException);
        }
    }
}
