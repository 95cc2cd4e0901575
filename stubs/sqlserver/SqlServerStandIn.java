/*
 * Stand-in for SQL Server and its JDBC driver, for the tests and the example only; it is never in
 * the jar. It hands on to an in-memory H2 database in SQL Server mode, defines the procedure
 * get_next_sequence_value as the next value of the named sequence, and rewrites the call form that
 * H2 does not parse, {? = call name 'arg'}, to {? = call name('arg')}. A uniqueidentifier column
 * stands as char(36) in its tables, the text that SQL Server's driver returns for a GUID.
 */
package sqlserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

public class SqlServerStandIn {

	private static final Pattern CALL_WITH_LITERAL = Pattern.compile("\\{\\? = call (\\w+) '([^']*)'\\}");

	/**
	 * Connect to a new in-memory database of the given name.
	 * @param database
	 * @return
	 * @throws SQLException
	 */
	public static Connection connect(String database) throws SQLException {
		final Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + database
				+ ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
		Statement st = h2.createStatement();
		st.execute("create alias get_next_sequence_value for 'sqlserver.SqlServerStandIn.nextSequenceValue'");
		st.close();
		return (Connection) Proxy.newProxyInstance(SqlServerStandIn.class.getClassLoader(),
				new Class<?>[] { Connection.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("prepareCall")) {
							args[0] = CALL_WITH_LITERAL.matcher((String) args[0]).replaceAll("{? = call $1('$2')}");
						}
						try {
							return method.invoke(h2, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
	}

	/**
	 * The procedure get_next_sequence_value: the next value of the named sequence.
	 * @param conn
	 * @param sequenceName
	 * @return
	 * @throws SQLException
	 */
	public static long nextSequenceValue(Connection conn, String sequenceName) throws SQLException {
		Statement st = conn.createStatement();
		ResultSet rs = st.executeQuery("select next value for \"" + sequenceName.replace("\"", "\"\"") + "\"");
		rs.next();
		long value = rs.getLong(1);
		st.close();
		return value;
	}

}
