/*
 * Adapts the JDBC connection to MySQL. Queries are built by FMySQLQuery, tables are found with
 * SHOW TABLES LIKE, and generated keys come from LAST_INSERT_ID(). Dates and times become quoted
 * literals through the public pattern constants, each toQuery call building its own
 * SimpleDateFormat so no formatter is shared between threads.
 */
package de.jallefen.persistence.database.jdbc.mysql;

import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.IResult;
import de.jallefen.persistence.database.jdbc.FJdbcConnection;
import de.jallefen.persistence.query.EQueryType;
import de.jallefen.persistence.query.FQuery;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class FMySQLJdbcConnection extends FJdbcConnection {

    /**
     * Public so other code can produce text in the same layout as these literals.
     */
    public static final String DATE_PATTERN = "yyyy-MM-dd";
    public static final String TIME_PATTERN = "HH:mm:ss";
    public static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public FQuery createQuery(EQueryType pQueryType) {
        return new FMySQLQuery(this, pQueryType);
    }

    public boolean existsTable(String pTableName) throws FPersistenceException {
        IResult tResult = null;
        try {
            // LIKE treats % and _ in the name as wildcards, so a name such as user_a also matches
            // a table named userxa.
            tResult = this.select("show tables like " + this.toQuery(pTableName));
            return tResult.next();
        }
        finally {
            if (tResult != null) tResult.close();
        }
    }

    /**
     * LAST_INSERT_ID() is kept per session, so this must run on the same connection after the
     * insert; if no row comes back it throws.
     */
    protected Object getLastAutoKey(Class<?> pType) throws FPersistenceException {
        IResult tResult = this.select("SELECT LAST_INSERT_ID() AS id");
        if (tResult.next()) {
            return tResult.getValue(pType, "id");
        }
        throw new FPersistenceException(this, "failed to select last auto key");
    }

    /**
     * Formats to yyyy-MM-dd with a fresh formatter, then quotes the text through the string
     * overload.
     */
    protected String toQuery(Date pValue) {
        SimpleDateFormat tSDF = new SimpleDateFormat(DATE_PATTERN);
        return this.toQuery(tSDF.format(pValue));
    }

    protected String toQuery(Time pValue) {
        SimpleDateFormat tSDF = new SimpleDateFormat(TIME_PATTERN);
        return this.toQuery(tSDF.format(pValue));
    }

    /**
     * Seconds are the finest unit in the pattern, so fractional seconds are dropped.
     */
    protected String toQuery(Timestamp pValue) {
        SimpleDateFormat tSDF = new SimpleDateFormat(TIMESTAMP_PATTERN);
        return this.toQuery(tSDF.format(pValue));
    }
}
