/*
 * Adapts the JDBC connection to Derby by looking up a table name in the sys.systables catalog
 * through the inherited select. The result is closed in a finally block, so it is released whether
 * next() returns or throws.
 */
package de.jallefen.persistence.database.jdbc.derby;

import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.IResult;
import de.jallefen.persistence.database.jdbc.FJdbcConnection;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class FDerbyJdbcConnection extends FJdbcConnection {

    protected Object getLastAutoKey(Class<?> pType) throws FPersistenceException {
	return null;
    }

    protected String toQuery(Date pValue) throws FPersistenceException {
	return null;
    }

    protected String toQuery(Time pValue) throws FPersistenceException {
	return null;
    }

    protected String toQuery(Timestamp pValue) throws FPersistenceException {
	return null;
    }

    public boolean existsTable(String pTableName) throws FPersistenceException {
	IResult tResult = null;
	try {
	    // The name is quoted by the string overload of toQuery and wrapped in upper(), so a name
	    // given as orders matches a catalog entry ORDERS; any returned row counts as found.
	    tResult = this.select("select tablename from sys.systables where tablename = upper(" + this.toQuery(pTableName) + ")");
	    return tResult.next();
	}
	finally {
	    if (tResult != null) {
		tResult.close();
	    }
	}
    }
}
