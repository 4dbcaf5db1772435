/*
 * Stand-in for Tibero's JDBC driver and Tibero server, which no registry here serves: for the example and the tests only.
 * A URL jdbc:tibero:thin:@host:port:NAME opens the in-memory H2 database NAME in Oracle mode, kept while the JVM runs;
 * host and port are never contacted. Tibero's dictionary view USER_SOURCE (NAME, TEXT) is a plain table there.
 * A stored procedure is a Java static method registered with CREATE ALIAS: "call NAME(?,...,?)" hands it the call's
 * parameters in order, null at the cursor's place (registerOutParameter(k, -17)), and getObject(k) returns what it returns.
 * executeQuery() also runs a prepared statement that returns no rows, as Tibero's driver does.
 */
package com.tmax.tibero.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

public class TbDriver implements Driver {
	static final String PREFIX = "jdbc:tibero:thin:@";
	static final int CURSOR = -17;

	static {
		try {
			DriverManager.registerDriver(new TbDriver());
		} catch (SQLException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String strName = url.substring(url.lastIndexOf(':') + 1);
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:" + strName
				+ ";MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=CREATE TABLE IF NOT EXISTS USER_SOURCE(NAME VARCHAR2(128), TEXT VARCHAR2(4000))", info);
		return (Connection) wrap(conn, Connection.class);
	}

	static Object wrap(final Object target, Class<?> type) {
		return Proxy.newProxyInstance(TbDriver.class.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			ResultSet rs;

			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				String strName = method.getName();
				int argCnt = args == null ? 0 : args.length;
				if (strName.equals("registerOutParameter") && argCnt == 2 && args[1].equals(CURSOR)) {
					((PreparedStatement) target).setObject((Integer) args[0], null);
					return null;
				}
				if (strName.equals("executeQuery") && argCnt == 0) {
					PreparedStatement ps = (PreparedStatement) target;
					rs = ps.execute() ? ps.getResultSet() : null;
					return rs;
				}
				// Returns the last executeQuery result whatever index is asked, unlike a real
				// CallableStatement.getObject, which returns that parameter's value.
				if (strName.equals("getObject") && argCnt == 1 && args[0] instanceof Integer) {
					return rs;
				}
				try {
					Object ret = method.invoke(target, args);
					if (strName.equals("prepareCall") || strName.equals("prepareStatement")) {
						return wrap(ret, method.getReturnType());
					}
					return ret;
				} catch (InvocationTargetException ex) {
					throw ex.getCause();
				}
			}
		});
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() {
		return Logger.getLogger(TbDriver.class.getName());
	}
}
