package de.jallefen.persistence;

import de.jallefen.persistence.database.jdbc.FJdbcDataSource;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

/**
 * Test fixture: the MariaDB test database, on a MariaDB of the tests' own (Debian's <code>mariadbd</code>, started once per
 * JVM on a free loopback port in a temporary folder and stopped with the JVM) unless <code>deviceserver.db.host</code>
 * names a server; registered at the {@link FPersistenceManager} as the device
 * server does it (an {@link FJdbcDataSource} of type mysql), with the tables of
 * <code>deviceserver-schema.sql</code>. Settings (system properties, defaults): <code>deviceserver.db.host</code>
 * (the own server), <code>deviceserver.db.database</code> (deviceserver), <code>deviceserver.db.user</code>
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
        // Must come before properties(), which reads the host that startServer sets, including its
        // port.
        startServer();
        FJdbcDataSource tDataSource = new FJdbcDataSource(DATASOURCE, properties());
        // Registered under DATASOURCE so that sql() and the DAOs find it by name.
        FPersistenceManager.getInstance().addDataSource(tDataSource);
        String tSchema;
        try (InputStream tStream = FTestDatabase.class.getResourceAsStream("/deviceserver-schema.sql")) {
            tSchema = new String(tStream.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection tConnection = DriverManager.getConnection(tDataSource.getUrl(), tDataSource.getUser(), tDataSource.getPassword());
                Statement tStatement = tConnection.createStatement()) {
            // Drops "--" comment lines, then splits where ';' ends a line. A ';' followed by a
            // newline inside a statement would split it too.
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
            // true only when the statement produced a result set.
            if (tStatement.execute(pSQL)) {
                var tResult = tStatement.getResultSet();
                return tResult.next() ? tResult.getObject(1) : null;
            }
            return null;
        }
    }

    /** Starts the tests' own MariaDB (no grant tables: any user and password) and points the settings at it. */
    private static synchronized void startServer() throws Exception {
        // An external server is named, so nothing is started. This also covers every call after
        // the first, since the property is set at the end.
        if (System.getProperty("deviceserver.db.host") != null) {
            return;
        }
        File tFolder = Files.createTempDirectory("mariadb").toFile();
        String tUser = System.getProperty("user.name");
        // --no-defaults ignores option files on the machine. --user is the current user, so no
        // root is needed.
        Process tInstall = new ProcessBuilder("mariadb-install-db", "--no-defaults", "--datadir=" + tFolder + "/data", "--user=" + tUser,
                "--skip-test-db").redirectErrorStream(true).redirectOutput(new File(tFolder, "install.log")).start();
        if (tInstall.waitFor() != 0) {
            throw new IllegalStateException("mariadb-install-db failed: " + Files.readString(new File(tFolder, "install.log").toPath()));
        }
        int tPort;
        // Binding port 0 lets the system pick a free port, which is released again for mariadbd.
        try (ServerSocket tFree = new ServerSocket(0)) {
            tPort = tFree.getLocalPort();
        }
        Process tServer = new ProcessBuilder("/usr/sbin/mariadbd", "--no-defaults", "--datadir=" + tFolder + "/data", "--user=" + tUser,
                "--socket=" + tFolder + "/mysqld.sock", "--pid-file=" + tFolder + "/mysqld.pid", "--port=" + tPort,
                "--bind-address=127.0.0.1", "--skip-grant-tables").redirectErrorStream(true).redirectOutput(new File(tFolder, "server.log")).start();
        // Stops the server with the JVM. It waits for exit before deleting, and reverse order
        // removes files before their folders.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            tServer.destroy();
            try (java.util.stream.Stream<java.nio.file.Path> tFiles = Files.walk(tFolder.toPath())) {
                tServer.waitFor();
                tFiles.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            } catch (Exception tException) {
                // the folder stays in the temporary folder
            }
        }));
        String tUrl = "jdbc:mysql://127.0.0.1:" + tPort + "/";
        // Retries every 250 ms for up to 60 s, and fails early if the process has died.
        for (long tEnd = System.currentTimeMillis() + 60000;; Thread.sleep(250)) {
            try (Connection tConnection = DriverManager.getConnection(tUrl, "deviceserver", "deviceserver");
                    Statement tStatement = tConnection.createStatement()) {
                // Connects without a database name, because the database has to be created first.
                tStatement.execute("CREATE DATABASE IF NOT EXISTS " + System.getProperty("deviceserver.db.database", "deviceserver"));
                break;
            } catch (java.sql.SQLException tException) {
                if (!tServer.isAlive() || System.currentTimeMillis() > tEnd) {
                    throw new IllegalStateException("MariaDB did not start: " + Files.readString(new File(tFolder, "server.log").toPath()), tException);
                }
            }
        }
        // Includes the port, so properties() points the data source at this server.
        System.setProperty("deviceserver.db.host", "127.0.0.1:" + tPort);
    }
}
