/*
 * Adapts the JDBC connection to PostgreSQL. It creates FPostgreSQLQuery objects for queries and
 * FPostgreSQLGisCondition objects for spatial conditions, and checks tables through
 * information_schema.tables. Dates and times become quoted literals, each call using a fresh
 * SimpleDateFormat built from the public pattern constants.
 */
package de.jallefen.persistence.database.jdbc.postgresql;

import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.IResult;
import de.jallefen.persistence.database.jdbc.FJdbcConnection;
import de.jallefen.persistence.query.EQueryType;
import de.jallefen.persistence.query.FQuery;
import de.jallefen.persistence.query.IGisCondition;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class FPostgreSQLJdbcConnection extends FJdbcConnection {

    public static final String DATE_PATTERN = "yyyy-MM-dd";
    public static final String TIME_PATTERN = "HH:mm:ss";
    public static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public FQuery createQuery(EQueryType pQueryType) {
        return new FPostgreSQLQuery(this, pQueryType);
    }

    /**
     * Returns a new condition bound to this connection on each call.
     */
    public IGisCondition createGisCondition() {
        return new FPostgreSQLGisCondition(this);
    }
    
    public boolean existsTable(String pTableName) throws FPersistenceException {
        IResult tResult = null;
        try {
            // LIKE lets % and _ in the name act as wildcards, and only table_name is compared, so
            // a table of that name in any schema the catalog shows counts as existing.
            tResult = this.select("select table_name from information_schema.tables where table_name like " + this.toQuery(pTableName));
            return tResult.next();
        }
        finally {
            if (tResult != null) tResult.close();
        }
    }

    protected Object getLastAutoKey(Class<?> pType) throws FPersistenceException {
        return null;
    }

    /**
     * A new formatter per call keeps SimpleDateFormat state out of shared use; the yyyy-MM-dd text
     * is quoted by the string overload.
     */
    protected String toQuery(Date pValue) throws FPersistenceException {
        SimpleDateFormat tSDF = new SimpleDateFormat(DATE_PATTERN);
        return this.toQuery(tSDF.format(pValue));
    }

    protected String toQuery(Time pValue) throws FPersistenceException {
        SimpleDateFormat tSDF = new SimpleDateFormat(TIME_PATTERN);
        return this.toQuery(tSDF.format(pValue));
    }

    /**
     * The pattern stops at seconds, so fractional seconds of the timestamp are not written.
     */
    protected String toQuery(Timestamp pValue) throws FPersistenceException {
        SimpleDateFormat tSDF = new SimpleDateFormat(TIMESTAMP_PATTERN);
        return this.toQuery(tSDF.format(pValue));
    }
}
