package info.dordador.db;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Database operations; each database has its own implementation.
 *
 */
public abstract class DatabaseOperations {

	/**
	 * Get the column of the given name.
	 * @param columns
	 * @param name
	 * @return the column, or null when there is none
	 */
	protected Column getColumnForName(Column[] columns, String name) {
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].getName().equals(name)) {
				return columns[i];
			}
		}
		return null;
	}

	/**
	 * Set parameters for the resource call.
	 * @param cs
	 * @param params
	 * @param conn
	 * @throws SQLException
	 * @throws IOException
	 */
	public abstract void bindResourceCallParams(CallableStatement cs,
			ArrayList<Parameter> params, Connection conn) throws SQLException,
			IOException;

	/**
	 * Set output call parameter with proper type and value.
	 * @param cs
	 * @param p
	 * @throws SQLException
	 */
	public abstract void mapAndSetCallOutParam(CallableStatement cs, Parameter p) throws SQLException;

}
