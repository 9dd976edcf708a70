package de.jallefen.persistence.dao;

import de.jallefen.entity.persistence.FPersistableEntity;
import de.jallefen.entity.persistence.IPersistableEntity;
import de.jallefen.mapping.FMappingException;
import de.jallefen.mapping.FMappingManager;
import de.jallefen.persistence.FConnection;
import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.IPersister;
import de.jallefen.persistence.query.ICondition;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link IDao} storing a mapped entity class through the persister of a connection of the DAO's data source.
 *
 * @param <T>
 *            The entity type
 * @param <K>
 *            The key type
 */
public abstract class FBasePersistenceDao<T extends IPersistableEntity, K> extends FAbstractPersistenceDao implements IDao<T, K> {

    /** The entity class */
    private final Class<T> mEntityClass;

    /**
     * Constructor
     *
     * @param pEntityClass
     *            The mapped class of the entities
     */
    @SuppressWarnings("unchecked")
    protected FBasePersistenceDao(Class<? extends T> pEntityClass) {
        mEntityClass = (Class<T>) pEntityClass;
    }

    /**
     * Get the mapped class of the entities
     *
     * @return The class
     */
    protected Class<T> getEntityClass() {
        return mEntityClass;
    }

    /**
     * Create an entity with only the key set
     *
     * @param pKey
     *            The key
     * @return The entity
     */
    protected abstract T getKeyEntity(K pKey);

    /**
     * The sort order of {@link #findAll()}
     *
     * @param pConnection
     *            The connection
     * @return The condition or <code>null</code> for none
     * @throws FPersistenceException
     *             The persistence exception
     */
    protected ICondition getSortCondition(FConnection pConnection) throws FPersistenceException {
        return null;
    }

    /**
     * Insert a new entity with an AUTO key, else update (a new entity that is not stored yet is inserted by the update)
     */
    @Override
    public boolean save(T pEntity) {
        if (pEntity == null) {
            return false;
        }
        boolean tNew = pEntity instanceof FPersistableEntity && ((FPersistableEntity) pEntity).isNew();
        FConnection tConnection = null;
        try {
            tConnection = getConnection();
            IPersister tPersister = tConnection.getPersister();
            boolean tSuccess;
            if (tNew && FMappingManager.getInstance().getMapping(pEntity).getPersistenceMapping().hasAutoKey()) {
                tSuccess = tPersister.insert(pEntity);
            } else {
                tSuccess = tPersister.update(pEntity);
            }
            if (tSuccess && tNew) {
                ((FPersistableEntity) pEntity).setNew(false);
            }
            return tSuccess;
        } catch (FPersistenceException | FMappingException tException) {
            mLogger.error("failed to save " + pEntity.getClass().getSimpleName(), tException);
        } finally {
            releaseConnection(tConnection);
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public T findByKey(K pKey) {
        if (pKey == null) {
            return null;
        }
        T tEntity = getKeyEntity(pKey);
        FConnection tConnection = null;
        try {
            tConnection = getConnection();
            if (tEntity.load(tConnection)) {
                return tEntity;
            }
        } catch (FPersistenceException tException) {
            mLogger.error("failed to find " + mEntityClass.getSimpleName() + " by key " + pKey, tException);
        } finally {
            releaseConnection(tConnection);
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public List<T> findAll() {
        FConnection tConnection = null;
        try {
            tConnection = getConnection();
            return tConnection.getPersister().load(mEntityClass, getSortCondition(tConnection));
        } catch (FPersistenceException tException) {
            mLogger.error("failed to find all " + mEntityClass.getSimpleName(), tException);
        } finally {
            releaseConnection(tConnection);
        }
        return new ArrayList<>();
    }

    /** {@inheritDoc} */
    @Override
    public boolean delete(T pEntity) {
        if (pEntity == null) {
            return false;
        }
        FConnection tConnection = null;
        try {
            tConnection = getConnection();
            return tConnection.getPersister().delete(pEntity);
        } catch (FPersistenceException tException) {
            mLogger.error("failed to delete " + pEntity.getClass().getSimpleName(), tException);
        } finally {
            releaseConnection(tConnection);
        }
        return false;
    }

    /**
     * Loads the entity first so that its related objects are deleted too
     */
    @Override
    public boolean deleteByKey(K pKey) {
        T tEntity = findByKey(pKey);
        return tEntity != null && delete(tEntity);
    }
}
