package de.jallefen.persistence.database.jdbc.postgresql;

import de.jallefen.persistence.database.FDatabaseConnection;
import de.jallefen.persistence.database.FDatabaseQuery;
import de.jallefen.persistence.query.EQueryType;

/**
 * PostgreSQL query: standard SQL (no REPLACE).
 */
public class FPostgreSQLQuery extends FDatabaseQuery {

    /**
     * Constructor
     *
     * @param pConnection
     *            The connection
     * @param pQueryType
     *            The query type
     */
    public FPostgreSQLQuery(FDatabaseConnection pConnection, EQueryType pQueryType) {
        super(pConnection, pQueryType);
    }
}
