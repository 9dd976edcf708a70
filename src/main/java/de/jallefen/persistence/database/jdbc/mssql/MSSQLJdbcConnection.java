/*
 * Adapts the generic JDBC connection to SQL Server: it creates SQL Server query and condition
 * objects, checks for tables through INFORMATION_SCHEMA, reads the last generated key through
 * @@IDENTITY, and renders date, time and timestamp values as text before passing them to the
 * String overload of toQuery.
 */
package de.jallefen.persistence.database.jdbc.mssql;

import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.IResult;
import de.jallefen.persistence.database.jdbc.FJdbcConnection;
import de.jallefen.persistence.query.EQueryType;
import de.jallefen.persistence.query.FQuery;
import de.jallefen.persistence.query.ICondition;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class MSSQLJdbcConnection extends FJdbcConnection {

    /**
     * These formatters are static and shared by every connection, and SimpleDateFormat is not
     * thread-safe, so each use locks on the instance. They format in the JVM's default time zone.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
    private static SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public FQuery createQuery(EQueryType queryType) {
        return new MSSQLQuery(this, queryType);
    }

    @Override
    public ICondition createCondition() {
        return new MSSQLCondition(this);
    }

    @Override
    public boolean existsTable(String tableName) throws FPersistenceException {
        IResult tResult = null;
        try {
            // The name is filtered only on TABLE_NAME, so a table of that name in any schema makes
            // the check true.
            tResult = this.select("SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = "
                                                  + this.toQuery(tableName));
            return tResult.next();
        }
        finally {
            // Closes the result even when the select or next throws.
            if (tResult != null) tResult.close();
        }
    }

    protected Object getLastAutoKey(Class<?> pType) throws FPersistenceException {
        // SQL Server's @@IDENTITY gives the last identity value made in this session, on any
        // table.
        IResult tResult = this.select("SELECT @@IDENTITY AS id");
        if (tResult.next()) {
            return tResult.getValue(pType, "id");
        }
        // An empty result is reported as a failure rather than returning null.
        throw new FPersistenceException(this, "failed to select last auto key");
    }

    protected String toQuery(Date date) throws FPersistenceException {
        String tText;
        synchronized (DATE_FORMAT) {
            tText = DATE_FORMAT.format(date);
        }
        return this.toQuery(tText);
    }

    protected String toQuery(Time time) throws FPersistenceException {
        String tText;
        synchronized (TIME_FORMAT) {
            tText = TIME_FORMAT.format(time);
        }
        return this.toQuery(tText);
    }

    protected String toQuery(Timestamp timestamp) throws FPersistenceException {
        String tText;
        synchronized (TIMESTAMP_FORMAT) {
            tText = TIMESTAMP_FORMAT.format(timestamp);
        }
        return this.toQuery(tText);
    }
}
