package de.jallefen.persistence.database.jdbc;

import de.jallefen.persistence.FPersistenceException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * JDBC DataSource
 */
public class FJdbcDataSource extends AbstractJdbcDataSource {
    /** Attribute driver */
    private static final String DRIVER         = "driver";
    /** Attribute host */
    private static final String HOST           = "host";
    /** Attribute database name */
    private static final String DATABASENAME   = "db-name";

    /** The driver class */
    private final String mDriver;
    /** The host */
    private String mHost;
    /** The database name */
    private String mDatabaseName;
    /** The JDBC URL */
    private String mUrl;


    /* ########## constructor ########## */

    /**
     * Constructor
     *
     * @param pName
     *            The name
     * @param pProperties
     *            The properties
     */
    public FJdbcDataSource(String pName, Properties pProperties) {
        super(pName, pProperties);
        // Missing properties are not checked here. They stay null until check() rejects them.
        mDriver = pProperties.getProperty(DRIVER);
        mHost = pProperties.getProperty(HOST);
        mDatabaseName = pProperties.getProperty(DATABASENAME);
    }


    /* ########## FDatabaseDataSource ########## */

    /** {@inheritDoc} */
    @Override
    public Connection connect() throws FPersistenceException {
        try {
            // Loading the driver class lets drivers that register themselves in a static
            // initializer become visible to DriverManager.
            Class.forName(getDriver());
            return DriverManager.getConnection(getUrl(), getUser(), getPassword());
        } catch (ClassNotFoundException tException) {
            throw new FPersistenceException("Failed to load driver: " + getDriver(), tException);
        } catch (SQLException tException) {
            throw new FPersistenceException("Failed to connect: " + getUrl(), tException);
        }
    }

    @Override
	public DataSource getDataSource() {
    	// Each call creates a new, separate BasicDataSource. Nothing is cached or shared between
    	// calls.
    	BasicDataSource tDataSource = new BasicDataSource();
    	tDataSource.setDriverClassName(getDriver());
    	tDataSource.setUrl(getUrl());
    	tDataSource.setUsername(getUser());
    	tDataSource.setPassword(getPassword());
		return tDataSource;
	}

	/** {@inheritDoc} */
    @Override
    public void shutdown() throws FPersistenceException {
        ;
    }

    /** {@inheritDoc} */
    @Override
    public void check() throws FPersistenceException {
        super.check();
        // All three attributes are required and must not be empty.
        if (mDriver == null || mDriver.length() == 0) {
            throw new FPersistenceException("attribute [" + DRIVER + "] is required");
        }
        if (mHost == null || mHost.length() == 0) {
            throw new FPersistenceException("attribute [" + HOST + "] is required");
        }
        if (mDatabaseName == null || mDatabaseName.length() == 0) {
            throw new FPersistenceException("attribute [" + DATABASENAME + "] is required");
        }
    }


    /* ########## getter/setter ########## */

    /**
     * The driver class
     *
     * @return The class
     */
    public String getDriver() {
        return mDriver;
    }


    /**
     * The host
     *
     * @return The host
     */
    public String getHost() {
        return mHost;
    }
    /**
     * Set the host
     *
     * @param pHost
     *            The host
     */
    public void setHost(String pHost) {
        // Clearing the cached URL makes the next getUrl() rebuild it with the new host.
        mHost = pHost;
        synchronized (this) {
            mUrl = null;
        }
    }


    /**
     * Return the database name
     *
     * @return the database name
     */
    public String getDatabaseName() {
        return mDatabaseName;
    }
    /**
     * Set the database name
     *
     * @param pDatabaseName
     *            the name
     */
    public void setDatabaseName(String pDatabaseName) {
        // Clearing the cached URL makes the next getUrl() rebuild it with the new database name.
        mDatabaseName = pDatabaseName;
        synchronized (this) {
            mUrl = null;
        }
    }


    /**
     * Return the JDBC URL
     *
     * @return The URL
     */
    public String getUrl() {
        if (mUrl != null) {
            return mUrl;
        }
        synchronized (this) {
            if (mUrl == null) {
                mUrl = "jdbc:" + getConnectionType().getName() + "://" + mHost + "/" + mDatabaseName;
            }
        }
        return mUrl;
    }
    /**
     * Get the JDBC URL to the host
     *
     * @return The URL
     */
    public String getHostUrl() {
        // Same form without the database part. It is built fresh on every call and never cached.
        return "jdbc:" + getConnectionType().getName() + "://" + mHost;
    }
}
