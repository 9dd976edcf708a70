package de.jallefen.mapping;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

/**
 * Base of the readers collecting the mapping data of a class.
 *
 * @param <T>
 *            The class read
 */
public abstract class FMappingReader<T> {

    /** Logging */
    protected static final FLogger sLogger = FLoggerFactory.getLogger(FMappingReader.class);

    /**
     * Mapped name of a field: the name without the member prefix <code>m</code>
     * (<code>mLastDataTransfer</code> gives <code>LastDataTransfer</code>, so the accessors are
     * <code>getLastDataTransfer</code>/<code>setLastDataTransfer</code>). The default column is this
     * name; columns are compared without case (<code>lastdatatransfer</code>).
     *
     * @param pFieldName
     *            The Java field name
     * @return The mapped name
     */
    protected String convertFieldName(String pFieldName) {
        if (pFieldName.length() > 1 && pFieldName.charAt(0) == 'm' && Character.isUpperCase(pFieldName.charAt(1))) {
            return pFieldName.substring(1);
        }
        return pFieldName;
    }
}
