package de.jallefen.persistence.database.jdbc.postgresql;

import de.jallefen.persistence.FConnection;
import de.jallefen.persistence.database.FDatabaseCondition;
import de.jallefen.persistence.query.IGisCondition;

/**
 * PostgreSQL condition with geographic functions (none are used by the code yet).
 */
public class FPostgreSQLGisCondition extends FDatabaseCondition implements IGisCondition {

    /**
     * Constructor
     *
     * @param pConnection
     *            The connection
     */
    public FPostgreSQLGisCondition(FConnection pConnection) {
        super(pConnection);
    }
}
