package de.jallefen.persistence;

import de.jallefen.persistence.database.jdbc.FJdbcConnection;
import de.jallefen.persistence.database.jdbc.derby.FDerbyJdbcConnection;
import de.jallefen.persistence.database.jdbc.mssql.MSSQLJdbcConnection;
import de.jallefen.persistence.database.jdbc.mysql.FMySQLJdbcConnection;
import de.jallefen.persistence.database.jdbc.postgresql.FPostgreSQLJdbcConnection;

public enum EConnectionType {
    DERBY(FDerbyJdbcConnection.class, "derby"),
    MYSQL(FMySQLJdbcConnection.class, "mysql"),
    POSTGRESQL(FPostgreSQLJdbcConnection.class, "postgresql"),
    MSSQL(MSSQLJdbcConnection.class, "mssql");

    private Class<? extends FConnection> mConnectionClass;
    private String mName;

    /**
     * The parameter accepts only FJdbcConnection subclasses, so every constant names a JDBC
     * connection even though the field and getter are typed as FConnection.
     */
    private EConnectionType(Class<? extends FJdbcConnection> pConnectionClass, String pName) {
        mConnectionClass = pConnectionClass;
        mName = pName;
    }

    public Class<? extends FConnection> getConnectionClass() {
        return mConnectionClass;
    }

    public String getName() {
        return mName;
    }
}
