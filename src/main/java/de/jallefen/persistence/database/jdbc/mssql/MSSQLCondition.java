/*
 * Builds the SQL Server tail of a query: the WHERE, GROUP BY and ORDER BY text taken from the
 * inherited condition state. limit only stores its value, because SQL Server takes a row cap as
 * TOP in the select list, which MSSQLQuery reads back through getLimit.
 */
package de.jallefen.persistence.database.jdbc.mssql;

import de.jallefen.persistence.FConnection;
import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.database.FDatabaseCondition;
import de.jallefen.persistence.query.ICondition;

public class MSSQLCondition extends FDatabaseCondition {

    /**
     * Constructor of MSSQLCondition.
     * 
     * @param pConnection is the database that will process this condition.
     */
    public MSSQLCondition(FConnection pConnection) {
        super(pConnection);
    }

    /**
     * Appends no limit text here and returns this so calls can be chained.
     */
    @Override
    public ICondition limit(int pLimit) throws FPersistenceException {
        this.setLimit(pLimit);
        return this;
    }

    @Override
    protected String completeToString() {
        StringBuilder tSQLBuilder = new StringBuilder();

        // Each clause is added only when its builder is non-null and non-empty, so a condition
        // with nothing set yields an empty string.
        if ((mCondition != null) && (mCondition.length() > 0)) {
            tSQLBuilder.append(" WHERE ");
            tSQLBuilder.append(mCondition.toString());
        }

        if ((mGroupClause != null) && (mGroupClause.length() != 0)) {
            tSQLBuilder.append(" GROUP BY ");
            tSQLBuilder.append(mGroupClause);
        }

        if ((mOrderClause != null) && (mOrderClause.length() != 0)) {
            tSQLBuilder.append(" ORDER BY ");
            tSQLBuilder.append(mOrderClause);
        }
        
        // Every clause starts with a space so the text can follow the FROM part directly.
        return tSQLBuilder.toString();
    }
}
