package de.jallefen.persistence.database.jdbc.mysql;

import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.database.FDatabaseConnection;
import de.jallefen.persistence.database.FDatabaseQuery;
import de.jallefen.persistence.query.EQueryType;

/**
 * MySQL/MariaDB query: standard SQL plus <code>REPLACE INTO</code> (LIMIT comes with the condition).
 */
public class FMySQLQuery extends FDatabaseQuery {

    /**
     * Constructor
     *
     * @param pConnection
     *            The connection
     * @param pQueryType
     *            The query type
     */
    public FMySQLQuery(FDatabaseConnection pConnection, EQueryType pQueryType) {
        super(pConnection, pQueryType);
    }

    /** {@inheritDoc} */
    @Override
    protected String createReplace() throws FPersistenceException {
        return createInsert("REPLACE");
    }
}
