package de.jallefen.mapping;

import de.jallefen.FException;

/**
 * Error while reading or using the mapping of a class.
 */
public class FMappingException extends FException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     *
     * @param pClass
     *            The mapped class
     * @param pMessage
     *            The message
     */
    public FMappingException(Class<?> pClass, String pMessage) {
        super(text(pClass, null, pMessage));
    }

    /**
     * Constructor
     *
     * @param pClass
     *            The mapped class
     * @param pMessage
     *            The message
     * @param pCause
     *            The cause
     */
    public FMappingException(Class<?> pClass, String pMessage, Throwable pCause) {
        super(text(pClass, null, pMessage), pCause);
    }

    /**
     * Constructor
     *
     * @param pClass
     *            The mapped class
     * @param pField
     *            The mapped field
     * @param pMessage
     *            The message
     */
    public FMappingException(Class<?> pClass, FMappingField<?> pField, String pMessage) {
        super(text(pClass, pField, pMessage));
    }

    /**
     * Constructor
     *
     * @param pClass
     *            The mapped class
     * @param pField
     *            The mapped field
     * @param pMessage
     *            The message
     * @param pCause
     *            The cause
     */
    public FMappingException(Class<?> pClass, FMappingField<?> pField, String pMessage, Throwable pCause) {
        super(text(pClass, pField, pMessage), pCause);
    }

    private static String text(Class<?> pClass, FMappingField<?> pField, String pMessage) {
        StringBuilder tText = new StringBuilder();
        tText.append(pClass == null ? "?" : pClass.getName());
        if (pField != null) {
            tText.append('.').append(pField.getName());
        }
        return tText.append(": ").append(pMessage).toString();
    }
}
