package de.jallefen.persistence;

import de.jallefen.persistence.database.jdbc.FJdbcDataSource;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

/**
 * Test fixture: the MariaDB test database, registered at the {@link FPersistenceManager} as the device
 * server does it (an {@link FJdbcDataSource} of type mysql), with the tables of
 * <code>deviceserver-schema.sql</code>. Settings (system properties, defaults): <code>deviceserver.db.host</code>
 * (127.0.0.1), <code>deviceserver.db.database</code> (deviceserver), <code>deviceserver.db.user</code>
 * (deviceserver), <code>deviceserver.db.password</code> (deviceserver).
 */
public final class FTestDatabase {

    /** Name of the data source */
    static final String DATASOURCE = "DeviceServerDB";

    private FTestDatabase() {
    }

    /**
     * The data source properties
     *
     * @return The properties
     */
    static Properties properties() {
        Properties tProperties = new Properties();
        tProperties.setProperty("type", "mysql");
        tProperties.setProperty("driver", "com.mysql.cj.jdbc.Driver");
        tProperties.setProperty("host", System.getProperty("deviceserver.db.host", "127.0.0.1"));
        tProperties.setProperty("db-name", System.getProperty("deviceserver.db.database", "deviceserver"));
        tProperties.setProperty("user", System.getProperty("deviceserver.db.user", "deviceserver"));
        tProperties.setProperty("password", System.getProperty("deviceserver.db.password", "deviceserver"));
        return tProperties;
    }

    /**
     * Register the data source and create the tables
     *
     * @return The data source
     * @throws Exception
     *             if the database is not reachable
     */
    public static FJdbcDataSource setUp() throws Exception {
        FJdbcDataSource tDataSource = new FJdbcDataSource(DATASOURCE, properties());
        FPersistenceManager.getInstance().addDataSource(tDataSource);
        String tSchema;
        try (InputStream tStream = FTestDatabase.class.getResourceAsStream("/deviceserver-schema.sql")) {
            tSchema = new String(tStream.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection tConnection = DriverManager.getConnection(tDataSource.getUrl(), tDataSource.getUser(), tDataSource.getPassword());
                Statement tStatement = tConnection.createStatement()) {
            for (String tSQL : tSchema.replaceAll("(?m)^--.*$", "").split(";\\s*\\n")) {
                if (!tSQL.isBlank()) {
                    tStatement.execute(tSQL);
                }
            }
        }
        return tDataSource;
    }

    /**
     * Execute SQL directly (to clean up and to check rows)
     *
     * @param pSQL
     *            The statement
     * @return The first column of the first row of a query, else null
     * @throws Exception
     *             on errors
     */
    public static Object sql(String pSQL) throws Exception {
        FJdbcDataSource tDataSource = (FJdbcDataSource) FPersistenceManager.getInstance().getDataSource(DATASOURCE);
        try (Connection tConnection = DriverManager.getConnection(tDataSource.getUrl(), tDataSource.getUser(), tDataSource.getPassword());
                Statement tStatement = tConnection.createStatement()) {
            if (tStatement.execute(pSQL)) {
                var tResult = tStatement.getResultSet();
                return tResult.next() ? tResult.getObject(1) : null;
            }
            return null;
        }
    }
}
