/*
 * Renders a SELECT for SQL Server from the inherited field list, source, condition and union
 * queries. A positive limit on the condition becomes TOP n right after SELECT, since SQL Server
 * has no trailing limit clause. The condition text follows the FROM part, and union queries are
 * appended last.
 */
package de.jallefen.persistence.database.jdbc.mssql;

import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.database.FDatabaseConnection;
import de.jallefen.persistence.database.FDatabaseQuery;
import de.jallefen.persistence.query.EQueryType;
import de.jallefen.persistence.query.FQuery;
import de.jallefen.util.FStringUtils;

public class MSSQLQuery extends FDatabaseQuery {

    public MSSQLQuery(FDatabaseConnection database, EQueryType queryType) {
        super(database, queryType);
    }

    @Override
    protected String createSelect() throws FPersistenceException {
        // An empty or missing field list is rejected before any text is built.
        if ((mFields == null) || mFields.isEmpty()) {
            throw new FPersistenceException(mConnection, "fields must not be empty");
        }

        StringBuilder tSQLBuilder = new StringBuilder(128);
        tSQLBuilder.append("SELECT ");
        
        // A limit of zero or less adds nothing; with a limit of 10 the text begins SELECT TOP 10
        // followed by the fields.
        if (this.getCondition().getLimit() > 0) {
            tSQLBuilder.append("TOP ").append(this.getCondition().getLimit()).append(" ");
        }
        
        tSQLBuilder.append(FStringUtils.collectionToCommaDelimitedString(mFields));

        // Without a source the statement has no FROM clause at all.
        if ((mSource != null) && !mSource.isEmpty()) {
            tSQLBuilder.append(" FROM ");
            tSQLBuilder.append(mSource.toString());
        }

        tSQLBuilder.append(mCondition.toString());

        // Each union query is rendered by its own toString and joined with UNION after this
        // query's condition.
        for (FQuery tQuery : mUnionQueries) {
            tSQLBuilder.append(" UNION ");
            tSQLBuilder.append(tQuery.toString());
        }

        return tSQLBuilder.toString();
    }
}
