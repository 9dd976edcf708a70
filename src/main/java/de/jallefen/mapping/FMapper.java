package de.jallefen.mapping;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.mapping.base.data.FMappingData;

/**
 * Base of the mappers building a {@link FMapping} from the data a reader collected.
 */
public abstract class FMapper {

    /** Logging */
    protected static final FLogger sLogger = FLoggerFactory.getLogger(FMapper.class);

    /**
     * Add the mapping of the data to the mapping
     *
     * @param <T>
     *            The mapped class
     * @param pMapping
     *            The mapping
     * @param pMappingData
     *            The data read
     * @throws FMappingException
     *             if the data can not be mapped
     */
    protected abstract <T> void map(FMapping<T> pMapping, FMappingData<T> pMappingData) throws FMappingException;
}
