package de.jallefen.persistence.database.jdbc;

import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.database.FDatabaseDataSource;

import java.sql.Connection;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * FJdbcConnection.setDataSource accepts only datasources of this type. FJdbcConnection.connect
 * calls connect() whenever no connection is held, and each call must return a new JDBC connection.
 */
public abstract class AbstractJdbcDataSource extends FDatabaseDataSource {

	/**
	 * Instantiates a new abstract jdbc data source.
	 *
	 * @param pName
	 *            the name
	 * @param pProperties
	 *            the properties
	 */
	public AbstractJdbcDataSource(String pName, Properties pProperties) {
		super(pName, pProperties);
	}

	/**
	 * Connect.
	 *
	 * @return the connection
	 * @throws FPersistenceException
	 *             the persistence exception
	 */
	public abstract Connection connect() throws FPersistenceException;

	/**
	 * Returns the {@link DataSource} instance for this {@link AbstractJdbcDataSource} instance.
	 * In this way you are able to integrate this {@link DataSource} instance into a connection pool
	 * or into one of other frameworks. 
	 *
	 * @return {@link DataSource} instance of subclass
	 */
	public abstract DataSource getDataSource();
}
