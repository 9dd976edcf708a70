package de.jallefen.mapping;

import de.jallefen.entity.persistence.extensible.FExtensibleAttribute;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.mapping.base.data.FMappingData;
import de.jallefen.mapping.base.mapper.FBaseMapper;
import de.jallefen.mapping.base.reader.FBaseReader;
import de.jallefen.mapping.persistence.data.FPersistenceData;
import de.jallefen.mapping.persistence.mapper.FPersistenceMapper;
import de.jallefen.mapping.persistence.reader.FPersistenceReader;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds and caches the {@link FMapping} of each class (read from its annotations or fields).
 */
public final class FMappingManager {

    /** The instance */
    private static final FMappingManager sInstance = new FMappingManager();

    /** Logging */
    private final FLogger mLogger = FLoggerFactory.getLogger(getClass());

    /** The mappings by class */
    private final Map<Class<?>, FMapping<?>> mMappings = new HashMap<>();
    /** The mappings of the extensible attributes by extended class */
    private final Map<Class<?>, FMapping<?>> mExtensibleMappings = new HashMap<>();

    private FMappingManager() {
    }

    /**
     * Get the instance
     *
     * @return The instance
     */
    public static FMappingManager getInstance() {
        return sInstance;
    }

    /**
     * Get the mapping of an object's class
     *
     * @param <T>
     *            The type
     * @param pObject
     *            The object
     * @return The mapping
     * @throws FMappingException
     *             if the class can not be mapped
     */
    @SuppressWarnings("unchecked")
    public <T> FMapping<T> getMapping(T pObject) throws FMappingException {
        return getMapping((Class<T>) pObject.getClass());
    }

    /**
     * Get the mapping of a class
     *
     * @param <T>
     *            The type
     * @param pClass
     *            The class
     * @return The mapping
     * @throws FMappingException
     *             if the class can not be mapped
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> FMapping<T> getMapping(Class<T> pClass) throws FMappingException {
        FMapping<T> tMapping = (FMapping<T>) mMappings.get(pClass);
        if (tMapping == null) {
            tMapping = createMapping(pClass);
            mMappings.put(pClass, tMapping);
        }
        return tMapping;
    }

    /**
     * Get the mapping of the extensible attributes of a class (own mapping per class, its table is set by
     * the relation: table of the class + <code>_av</code>)
     *
     * @param pExtendedClass
     *            The class with extensible attributes
     * @return The mapping of {@link FExtensibleAttribute}
     * @throws FMappingException
     *             if the mapping fails
     */
    public synchronized FMapping<?> getExtensibleMapping(Class<?> pExtendedClass) throws FMappingException {
        FMapping<?> tMapping = mExtensibleMappings.get(pExtendedClass);
        if (tMapping == null) {
            tMapping = createMapping(FExtensibleAttribute.class);
            mExtensibleMappings.put(pExtendedClass, tMapping);
        }
        return tMapping;
    }

    private <T> FMapping<T> createMapping(Class<T> pClass) throws FMappingException {
        mLogger.debug("creating mapping for {}", pClass.getName());
        FBaseReader<T> tReader = FBaseReader.getReader(pClass);
        if (tReader == null) {
            throw new FMappingException(pClass, "no mapping reader");
        }
        FMappingData<T> tMappingData = tReader.read(pClass);
        if (tMappingData == null) {
            throw new FMappingException(pClass, "no mapping data");
        }
        FPersistenceReader<T> tPersistenceReader = FPersistenceReader.getReader(pClass);
        FPersistenceData<T> tPersistenceData = tPersistenceReader == null ? null : tPersistenceReader.read(tMappingData);

        FMapping<T> tMapping = new FMapping<>(pClass);
        ((FMapper) new FBaseMapper()).map(tMapping, tMappingData);
        if (tPersistenceData != null) {
            ((FMapper) new FPersistenceMapper()).map(tMapping, tMappingData);
        }
        return tMapping;
    }
}
