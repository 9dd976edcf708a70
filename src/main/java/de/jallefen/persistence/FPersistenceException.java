package de.jallefen.persistence;

import de.jallefen.FException;

/**
 * Error of the persistence framework (connection, query, mapping).
 */
public class FPersistenceException extends FException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     *
     * @param pMessage
     *            The message
     */
    public FPersistenceException(String pMessage) {
        super(pMessage);
    }

    /**
     * Constructor
     *
     * @param pMessage
     *            The message
     * @param pCause
     *            The cause
     */
    public FPersistenceException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }

    /**
     * Constructor
     *
     * @param pConnection
     *            The connection the error happened on
     * @param pMessage
     *            The message
     */
    public FPersistenceException(FConnection pConnection, String pMessage) {
        super(prefix(pConnection) + pMessage);
    }

    /**
     * Constructor
     *
     * @param pConnection
     *            The connection the error happened on
     * @param pCause
     *            The cause
     */
    public FPersistenceException(FConnection pConnection, Throwable pCause) {
        super(prefix(pConnection) + pCause.getMessage(), pCause);
    }

    /**
     * Constructor
     *
     * @param pConnection
     *            The connection the error happened on
     * @param pMessage
     *            The message
     * @param pCause
     *            The cause
     */
    public FPersistenceException(FConnection pConnection, String pMessage, Throwable pCause) {
        super(prefix(pConnection) + pMessage, pCause);
    }

    private static String prefix(FConnection pConnection) {
        return pConnection == null ? "" : pConnection.getName() + ": ";
    }
}
