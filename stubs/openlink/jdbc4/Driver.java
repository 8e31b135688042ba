/*
 * A stand-in for OpenLink's JDBC-to-ODBC driver (openlink.jdbc4.Driver), which no package registry
 * serves. It takes the program's jdbc:openlink://ODBC/DSN=<dsn>[/UID=<user>][/PW=<password>] URLs
 * and hands each connection on to the JDBC driver of the URL that the system property
 * odbc.dsn.<dsn> gives for the data source (for example -Dodbc.dsn.Orders=jdbc:mysql://...), with
 * the user and password of the URL. A data source without such a property is not found.
 */
package openlink.jdbc4;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver {

	private static final String PREFIX = "jdbc:openlink://ODBC/";

	static {
		try {
			DriverManager.registerDriver(new Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		Properties odbc = new Properties();
		for (String part : url.substring(PREFIX.length()).split("/")) {
			int equals = part.indexOf('=');
			if (equals > 0)
				odbc.setProperty(part.substring(0, equals), part.substring(equals + 1));
		}
		String dsn = odbc.getProperty("DSN", "");
		String target = System.getProperty("odbc.dsn." + dsn);
		if (target == null)
			throw new SQLException("[ODBC Driver Manager] Data source name not found and no default driver specified: " + dsn, "IM002");
		Properties login = new Properties();
		if (odbc.getProperty("UID") != null)
			login.setProperty("user", odbc.getProperty("UID"));
		if (odbc.getProperty("PW") != null)
			login.setProperty("password", odbc.getProperty("PW"));
		return DriverManager.getConnection(target, login);
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 4;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
