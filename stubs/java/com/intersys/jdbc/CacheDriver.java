package com.intersys.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the InterSystems Caché JDBC driver (Caché can't be had here). It accepts
 * jdbc:Cache://host:port/NAMESPACE and hands on to the MySQL driver at the same host's MariaDB,
 * database NAMESPACE (schema in stubs/gercon/schema.sql).
 */
public class CacheDriver implements Driver {

	private static final String PREFIX = "jdbc:Cache://";

	static {
		try {
			DriverManager.registerDriver(new CacheDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String[] hostAndNamespace = url.substring(PREFIX.length()).split("/", 2);
		String host = hostAndNamespace[0].split(":")[0];
		return new com.mysql.cj.jdbc.Driver().connect("jdbc:mysql://" + host + ":3306/" + hostAndNamespace[1], info);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
