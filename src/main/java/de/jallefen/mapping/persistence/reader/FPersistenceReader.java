package de.jallefen.mapping.persistence.reader;

import de.jallefen.mapping.FMappingException;
import de.jallefen.mapping.FMappingReader;
import de.jallefen.mapping.base.data.FMappingData;
import de.jallefen.mapping.persistence.data.FPersistenceData;

/**
 * Base of the readers collecting the persistence data of a class.
 *
 * @param <T>
 *            The class read
 */
public abstract class FPersistenceReader<T> extends FMappingReader<T> {

    /**
     * Get a reader for the class
     *
     * @param <T>
     *            The class
     * @param pClass
     *            The class
     * @return The reader or <code>null</code> if the class is not persistable
     */
    public static <T> FPersistenceReader<T> getReader(Class<T> pClass) {
        if (FPersistenceAnnotationReader.isReadable(pClass)) {
            return new FPersistenceAnnotationReader<>();
        }
        return null;
    }

    /**
     * Get the class carrying the persistence description
     *
     * @param pClass
     *            The class or a superclass
     * @return The class or <code>null</code>
     */
    public abstract Class<? super T> getPersistenceClass(Class<? super T> pClass);

    /**
     * Read the persistence data (registered at the mapping data as well)
     *
     * @param pMappingData
     *            The mapping data of the class
     * @return The persistence data or <code>null</code>
     * @throws FMappingException
     *             if the description is wrong
     */
    public abstract FPersistenceData<T> read(FMappingData<T> pMappingData) throws FMappingException;
}
