package de.jallefen.persistence.database;

import de.jallefen.persistence.FDataSource;

import java.util.Properties;

/**
 * Data source of a database server: adds user and password.
 */
public abstract class FDatabaseDataSource extends FDataSource {

    /** Property: user */
    public static final String USER = "user";
    /** Property: password */
    public static final String PASSWORD = "password";

    /**
     * Constructor
     *
     * @param pName
     *            The name
     * @param pProperties
     *            The properties ({@link #TYPE}, {@link #USER}, {@link #PASSWORD} and those of the subclass)
     */
    protected FDatabaseDataSource(String pName, Properties pProperties) {
        super(pName, pProperties);
    }

    /**
     * Get the user
     *
     * @return The user
     */
    public String getUser() {
        return getProperty(USER);
    }

    /**
     * Get the password
     *
     * @return The password
     */
    public String getPassword() {
        return getProperty(PASSWORD);
    }
}
