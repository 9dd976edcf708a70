package de.jallefen.persistence.database.jdbc.derby;

import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.database.jdbc.FJdbcDataSource;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Derby data source whose connection URLs always ask Derby to create the database when it does not
 * exist yet.
 */
public class FDerbyJdbcDataSource extends FJdbcDataSource {

    private static final String CREATE = ";create=true";
    private static final String SHUTDOWN = ";shutdown=true";

    /**
     * Constructor of DerbyDataSource.
     * 
     * @param pName
     *            is the name of this data source.
     * @param pProperties
     *            is the properties map that provides all information.
     */
    public FDerbyJdbcDataSource(String pName, Properties pProperties) {
        super(pName, pProperties);
    }

    @Override
    public void shutdown() throws FPersistenceException {
        super.shutdown();

        // Uses super.getUrl() rather than getUrl() so the shutdown URL does not also carry
        // create=true.
        try {
            // shutdown successful == aways exception with:
            // Derby system shutdown.
            DriverManager.getConnection(super.getUrl() + SHUTDOWN);

        }
        catch (SQLException tException) {
            // Derby reports a successful single-database shutdown as an SQLException with SQLState
            // 08006; any other state is a real failure.
            if (!tException.getSQLState().equals("08006")) {
                throw new FPersistenceException(this.getName() + ": failed to shutdown datasource", tException);
            }

            mLogger.debug("{}: shutdown successful", this.getName());
        }
    }

    @Override
    public String getUrl() {
        // Every connection opened through this URL creates the database on first use.
        return super.getUrl() + CREATE;
    }
}
