/*
 * Adapts an already built javax.sql.DataSource to AbstractJdbcDataSource. Each connect call asks
 * the wrapped source for a new connection and wraps any SQLException in an FPersistenceException.
 * getDataSource returns the same instance it was given.
 */
package de.jallefen.persistence.database.jdbc;

import de.jallefen.persistence.FPersistenceException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WrappedJdbcDataSource extends AbstractJdbcDataSource {

	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private final DataSource dataSource;
	
	public WrappedJdbcDataSource(String name, Properties properties, DataSource dataSource) {
		super(name, properties);
		this.dataSource = dataSource;
		// Connection details are logged only when the source is a BasicDataSource. The password is
		// always printed masked.
		if (dataSource instanceof BasicDataSource bds) {
			logger.info("Database connection parameter:");
			logger.info("    JDBC URL: {}", bds.getUrl());
			logger.info("    User: {}", bds.getUsername());
			logger.info("    Password: {}", "********");
		}
	}
	
	@Override
	public Connection connect() throws FPersistenceException {
		try {
			return dataSource.getConnection();
		} catch (SQLException exception) {
			throw new FPersistenceException("Failed to connect", exception);
		}
	}

	/**
	 * Shutdown does nothing here, so the wrapped DataSource is not closed by this class.
	 */
	@Override
	public void shutdown() throws FPersistenceException {
		// do nothing
	}

	@Override
	public DataSource getDataSource() {
		return dataSource;
	}

}
