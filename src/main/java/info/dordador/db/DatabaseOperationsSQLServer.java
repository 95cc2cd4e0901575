/*
 * Reads SQL Server result rows into entities, writes entities back with generated insert and
 * update statements, and binds parameters for prepared and callable statements. Every conversion
 * goes by the column's or parameter's GenericTypes value: the static map turns it into a
 * java.sql.Types code for setNull and registerOutParameter, and the read paths pick a typed getter
 * from it. An insert first takes a key from the get_next_sequence_value procedure, writes it
 * literally into the SQL for each primary key column, and then stores it back in the entity.
 * Statement text and parameter binding walk the columns in the same order with matching filters,
 * which keeps the placeholder indices aligned.
 */
package info.dordador.db;

import info.dordador.db.Column.GenericTypes;
import info.dordador.util.Converter;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * This implementation takes care of database operations specific for SQL Server.
 *
 */
public class DatabaseOperationsSQLServer extends DatabaseOperations {
	
	private Logger logger = Logger.getLogger(DatabaseOperationsSQLServer.class);
	
	/**
	 * Looked up by mapToSpecificTypeNumber; several generic types share one code, so NTEXT binds
	 * nulls like TEXT (LONGVARCHAR) and BOOLEAN, DOUBLE and NUMBER all bind as NUMERIC.
	 */
	private static HashMap<GenericTypes, Integer> genericTypeMappings = new HashMap<GenericTypes, Integer>();
	static {
		genericTypeMappings.put (GenericTypes.BINARY, Types.BINARY);
		genericTypeMappings.put (GenericTypes.VARBINARY, Types.VARBINARY);
		genericTypeMappings.put (GenericTypes.LONGVARBINARY, Types.LONGVARBINARY);
		genericTypeMappings.put (GenericTypes.TEXT, Types.LONGVARCHAR);
		genericTypeMappings.put (GenericTypes.NTEXT, Types.LONGVARCHAR);
		genericTypeMappings.put (GenericTypes.CHAR, Types.CHAR);
		genericTypeMappings.put (GenericTypes.NCHAR, Types.CHAR);
		genericTypeMappings.put (GenericTypes.VARCHAR, Types.VARCHAR);
		genericTypeMappings.put (GenericTypes.NVARCHAR, Types.VARCHAR);
		genericTypeMappings.put (GenericTypes.DATE, Types.TIMESTAMP);
		genericTypeMappings.put (GenericTypes.TIMESTAMP, Types.TIMESTAMP);
		genericTypeMappings.put (GenericTypes.INTEGER, Types.INTEGER);
		genericTypeMappings.put (GenericTypes.DECIMAL, Types.DECIMAL);
		// BOOLEAN is stored numerically and read back through getInt, where any positive value
		// counts as true.
		genericTypeMappings.put (GenericTypes.BOOLEAN, Types.NUMERIC);
		genericTypeMappings.put (GenericTypes.DOUBLE, Types.NUMERIC);
		genericTypeMappings.put (GenericTypes.LONG, Types.BIGINT);
		genericTypeMappings.put (GenericTypes.NUMBER, Types.NUMERIC);
		genericTypeMappings.put (GenericTypes.RAW, Types.VARBINARY);
	}

	/**
	 * Map result.
	 * 
	 * @param rs
	 *            the rs
	 * @param collection
	 * @return the base entity
	 * @throws SQLException
	 *             the SQL exception
	 */
	public BaseEntity mapResultSet(ResultSet rs, BaseCollection collection)
			throws SQLException {

		logger.debug("Mapping result set..");
		BaseEntity entity = collection.createEntity();
		
		// Collects the result's column names so that only collection columns present in this query
		// are read; the others stay unset on the entity. The contains test uses String.equals, so
		// the names must match exactly, including case.
		ResultSetMetaData rsmd = rs.getMetaData();
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			names.add(rsmd.getColumnName(i));
		}
		
		for (int i = 0; i < collection.getColumns().length; i++) {
			if (names.contains(collection.getColumns()[i].getName())) {
				// Each column has its own try, so one failing conversion is logged and the loop
				// goes on, leaving only that column unset.
				try {
					
					Object obj = null;
					
					if (collection.getColumns()[i].getType() == GenericTypes.RAW) {
						// A RAW value is read as an object and then cast to String; any other
						// runtime type throws ClassCastException, which the catch below logs.
						obj = rs.getObject(collection.getColumns()[i].getName());
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);
							// Skips the conversion below, because a null value cannot go through
							// the hex helpers.
							continue;
						}
						
						if (obj != null) {
							
							// Strips the formatting, parses the hex into bytes and reorders them
							// with Converter, so the entity holds a byte array rather than the
							// string.
							String hex = Converter.unformatSQLServerGUID((String) obj);
							byte[] arr = Converter.hexStringToByteArray(hex);
							arr = Converter.invertSQLServerByteArray(arr);
							obj = arr;
							entity.set(collection.getColumns()[i].getName(), obj);
						}
						
					}
					else if (collection.getColumns()[i].getType() == GenericTypes.LONGVARBINARY || 
							collection.getColumns()[i].getType() == GenericTypes.VARBINARY ||
							collection.getColumns()[i].getType() == GenericTypes.BINARY) {
						byte [] arr = rs.getBytes(collection.getColumns()[i].getName()); 
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);						
						}
						else {
							entity.set(collection.getColumns()[i].getName(), arr);
						}
					}
					else if (collection.getColumns()[i].getType() == GenericTypes.BOOLEAN) {
						// Any positive int gives true; zero or a negative value gives false, so 1
						// becomes true and both 0 and -1 become false.
						Boolean b = new Boolean(false);
						int value = rs.getInt(collection.getColumns()[i].getName());
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);
						}
						else {
							if (value > 0) {
								b = new Boolean(true);
							}
							entity.set(collection.getColumns()[i].getName(), b);
						}
					}
					else if (collection.getColumns()[i].getType() == GenericTypes.INTEGER) {
						// getInt returns 0 for SQL NULL, so wasNull is what tells a stored 0 from
						// a null; the other primitive getters below rely on the same check.
						Integer val = rs.getInt(collection.getColumns()[i].getName());
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);						
						}
						else {
							entity.set(collection.getColumns()[i].getName(), val);
						}
					}
					else if (collection.getColumns()[i].getType() == GenericTypes.LONG) {
						Long val = rs.getLong(collection.getColumns()[i].getName());
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);						
						}
						else {
							entity.set(collection.getColumns()[i].getName(), val);
						}
					}
					else if (collection.getColumns()[i].getType() == GenericTypes.DECIMAL) {
						BigDecimal val = rs.getBigDecimal(collection.getColumns()[i].getName());
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);						
						}
						else {
							entity.set(collection.getColumns()[i].getName(), val);
						}
					}
					else if (collection.getColumns()[i].getType() == GenericTypes.DOUBLE) {
						Double val = rs.getDouble(collection.getColumns()[i].getName());
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);						
						}
						else {
							entity.set(collection.getColumns()[i].getName(), val);
						}
					}
					else if (collection.getColumns()[i].getType() == GenericTypes.NUMBER) {
						BigDecimal val = rs.getBigDecimal(collection.getColumns()[i].getName());
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);						
						}
						else {
							entity.set(collection.getColumns()[i].getName(), val);
						}
					}
					else if (collection.getColumns()[i].getType() == GenericTypes.DATE) {
						Timestamp val = rs.getTimestamp(collection.getColumns()[i].getName()); 
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);
						}
						else {
							entity.set(collection.getColumns()[i].getName(), val);
						}
					}
					else if (collection.getColumns()[i].getType() == GenericTypes.TIMESTAMP) {
						Timestamp val = rs.getTimestamp(collection.getColumns()[i].getName()); 
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);
						}
						else {
							entity.set(collection.getColumns()[i].getName(), val);
						}
					}
					else if (collection.getColumns()[i].getType() == GenericTypes.CHAR ||
							collection.getColumns()[i].getType() == GenericTypes.NCHAR ||
							collection.getColumns()[i].getType() == GenericTypes.VARCHAR ||
							collection.getColumns()[i].getType() == GenericTypes.NVARCHAR ||
							collection.getColumns()[i].getType() == GenericTypes.TEXT ||
							collection.getColumns()[i].getType() == GenericTypes.NTEXT) {
						String text = rs.getString(collection.getColumns()[i].getName());
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);
						}
						else {
							entity.set(collection.getColumns()[i].getName(), text);
						}
					}
					else {
						// Any type not handled above is read with getObject and stored as the
						// driver returns it.
						Object ob = rs.getObject(collection.getColumns()[i].getName()); 
						if (rs.wasNull()) {
							entity.set(collection.getColumns()[i].getName(), null);
						}
						else {
							entity.set(collection.getColumns()[i].getName(), ob);
						}						
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}

		// Marks the entity as loaded, so a later save issues an update instead of an insert.
		entity.setNew(false);
		return entity;
	}

	
	/**
	 * Save entity.
	 * 
	 * @param peer the peer
	 * @param bo the bo
	 * @param conn the connection
	 * @return primary key
	 * @throws SQLException the exception
	 * @throws IOException the I/O exception
	 */
	public Object save(BaseCollection peer, BaseEntity bo, Connection conn) throws SQLException, IOException {
		Object pk = null;
				
		// insert
		if (bo.isNew()) {
			
			StringBuffer stQuery = new StringBuffer();
			stQuery.append("insert into ");
			stQuery.append(peer.getTableName());
			
			stQuery.append("(");
			boolean first = true;
			for (int i = 0; i < peer.getColumns().length; i++) {
				// The insert names each column that has a non-null value, and every primary key
				// column even when its value is null.
				if (bo.get(peer.getColumns()[i].getName()) != null
						|| peer.getColumns()[i].isPrimaryKey()) {
					stQuery.append(first ? "" : ", ");
					stQuery.append(peer.getColumns()[i].getName());
					first = false;
				}
			}
			stQuery.append(") values(");

            first = true;
            // Fetched once for every insert, before the statement is built, because the key is
            // written into the SQL text itself.
            Long nextSequenceId = getNextSequenceId(peer.getSequenceName(), conn);
            for (int i = 0; i < peer.getColumns().length; i++) {
				if (bo.get(peer.getColumns()[i].getName()) != null
						|| peer.getColumns()[i].isPrimaryKey()) {
					stQuery.append(first ? "" : ", ");
					// Key columns get the sequence number as a literal and the others get '?', so
					// with id as key, name "A" and note null, a sequence value of 42 gives "insert
					// into T(id, name) values(42, ?)".
					stQuery.append( peer.getColumns()[i].isPrimaryKey() ? "" + nextSequenceId : "?");
					first = false;
				}
			}
			stQuery.append(")");
			
			PreparedStatement ps = conn.prepareStatement(stQuery.toString());
			try {
			
				int c = 0;
			
				for (int i = 0; i < peer.getColumns().length; i++) {
					// Uses the placeholder filter minus key columns, so c runs 1, 2, … in step
					// with the '?' marks.
					if (bo.get(peer.getColumns()[i].getName()) != null && !peer.getColumns()[i].isPrimaryKey()) {
						c++;
						int typeNumber = mapToSpecificTypeNumber(peer.getColumns()[i].getType());
					
						bindInputParameter(ps, typeNumber, c, bo.get(peer.getColumns()[i].getName()));
					}
				}
				ps.execute(); 
			}
			finally {
				ps.close();
			}
				
			// get primary key
			for (int i = 0; i < peer.getColumns().length; i++)  {
				if (peer.getColumns()[i].isPrimaryKey()) {
					pk = nextSequenceId;
					bo.set(peer.getColumns()[i].getName(), pk);
				}
			}
			bo.setNew(false);
		}
		// update
		else {

			StringBuffer q = new StringBuffer();
			q.append("update ");
			q.append(peer.getTableName());

			boolean first = true;

			for (int i = 0; i < peer.getColumns().length; i++) {
				// Only non-null, non-key fields go into the set clause, so a field that is null on
				// the entity leaves its stored value unchanged.
				if (bo.get(peer.getColumns()[i].getName()) != null && !peer.getColumns()[i].isPrimaryKey()) {
					q.append(first ? " set " : ", ");
					q.append(peer.getColumns()[i].getName());
					q.append(" = ?");
					first = false;
				}
			}

			first = true;
			// Each key column is ANDed into the where clause, in column order.
			for (int i = 0; i < peer.getColumns().length; i++) {
				if (peer.getColumns()[i].isPrimaryKey()) {
					q.append(first ? " where " : " and ");
					q.append(peer.getColumns()[i].getName());
					q.append(" =  ?");
					first = false;
				}
			}

			PreparedStatement ps = conn.prepareStatement(q.toString());
			try {
				int c = 0;
				// Binds the set values first and then the keys, matching the order of the '?'
				// marks in the statement text.
				for (int i = 0; i < peer.getColumns().length; i++) {
					if (bo.get(peer.getColumns()[i].getName()) != null && !peer.getColumns()[i].isPrimaryKey()) {
						c++;
						int typeNumber = mapToSpecificTypeNumber(peer.getColumns()[i].getType());
						bindInputParameter(ps, typeNumber, c, bo.get(peer.getColumns()[i].getName()));
					}
				}
				for (int i = 0; i < peer.getColumns().length; i++) {
					if (peer.getColumns()[i].isPrimaryKey()) {
						c++;
						Object val = bo.get(peer.getColumns()[i].getName());
						pk = val;
						if (val != null) {
							ps.setObject(c, val);
						}
						else {
							// A null key is bound with setNull and the mapped type code.
							int typeNumber = mapToSpecificTypeNumber(peer.getColumns()[i].getType());
							ps.setNull(c, typeNumber);
						}
					}
				}
				ps.executeUpdate();
			}
			finally {
				ps.close();
			}
			

		}
		// On update the key may be any Number, such as the Integer of an INTEGER key column. On
		// insert it is always the sequence Long. Either way it is returned as a Long.
		return pk == null ? null :  new Long(((Number)pk).longValue());
	}
	
	/**
	 * Set database-specific parameter value. 
	 * 
	 * @param ps
	 * @param type
	 * @param index
	 * @param value
	 * @throws SQLException
	 */
	protected void bindInputParameter(PreparedStatement ps, int type, int index, Object value) throws SQLException {
	
			// A null value needs the type code for setNull; a byte array goes through setBytes,
			// and any other value goes through setObject, where the driver picks the SQL type.
			if (value == null) {
				ps.setNull(index, type);
			}
			else {
				
				if (value instanceof byte[]) {
					ps.setBytes(index, (byte [])value);
				}
				else {
					ps.setObject(index, value);
				}
			}
		
	}
	
	/**
	 * Set values from the list of names.
	 * @param peer
	 * @param entity
	 * @param names
	 * @param ps
	 * @param initialIndex
	 * @throws SQLException
	 */
	protected void bindParameters(BaseCollection peer, BaseEntity entity, ArrayList<String> names, PreparedStatement ps, int initialIndex) throws SQLException {
		
		// Binds in list order from initialIndex + 1, so initialIndex 2 with names [a, b] binds a
		// at 3 and b at 4.
		for (int i = 0; i < names.size(); i++) {
			
			int type = mapToSpecificTypeNumber(getColumnForName(peer.getColumns(), names.get(i)).getType());
			
			initialIndex++;
			Object value = entity.get(names.get(i));
			
			bindInputParameter(ps, type, initialIndex, value);
			
		}
		
	}
	
	/**
	 * Get next sequence id. 
	 * 
	 * @param seqName sequence name
	 * @param conn
	 * @return next key in sequence
	 * @throws SQLException
	 */
	private Long getNextSequenceId(String seqName, Connection conn) throws SQLException {
		
		// The sequence name goes into the call text as a quoted literal, and the procedure's
		// result comes back through the single out parameter at index 1.
		CallableStatement cs = conn.prepareCall("{? = call get_next_sequence_value '" + seqName + "'}");
		try {
			cs.registerOutParameter(1, Types.NUMERIC);
			cs.execute();
			// getLong gives 0 if the procedure returns SQL NULL.
			return cs.getLong(1);
		}
		finally {
			cs.close();
		}
		
	}
	
	/**
	 * Bind resource parameters. 
	 * @param ps
	 * @param params
	 * @param conn
	 * @throws SQLException
	 */
	public void bindResourceParams(PreparedStatement ps, ArrayList<Parameter> params, Connection conn) throws SQLException {
		
		// Each parameter is bound at its own getIndex value, not at its position in the list.
		for (int i = 0; i < params.size(); i++) {
			Parameter p = params.get(i);
			
			int typeNumber = mapToSpecificTypeNumber(p.getType());
			bindSingleResourceParam(ps, p.getIndex(), typeNumber, p.getValue());
		}
	}
	
	/**
	 * Set column parameter value ensuring right type.
	 * @param ps
	 * @param index
	 * @param type
	 * @param value
	 * @throws SQLException
	 */
	private void bindSingleResourceParam(PreparedStatement ps, int index, int type, Object value) throws SQLException {
		if (value != null) {
			logger.debug("Binding param " + value + " at index " + index);
			ps.setObject(index, value);
		}
		else {
			ps.setNull(index, type);
		}
	}

	/**
	 * Map generic type to SQL Type numeric code. 
	 * @param genericType
	 * @return
	 */
	protected int mapToSpecificTypeNumber(GenericTypes genericType) {
		
		// A GenericTypes value with no entry in the map makes get return null, and intValue then
		// throws NullPointerException.
		return genericTypeMappings.get(genericType).intValue();
	}
	

	/**
	 * Set parameters for the resource call.
	 * @param cs
	 * @param params
	 * @param conn
	 * @throws SQLException
	 * @throws IOException
	 */
	@Override
	public void bindResourceCallParams(CallableStatement cs,
			ArrayList<Parameter> params, Connection conn) throws SQLException,
			IOException {

		for (int i = 0; i < params.size(); i++) {
			Parameter p = params.get(i);
			
			int typeNumber = mapToSpecificTypeNumber(p.getType());
			
			// OUT parameters are registered with the mapped type whatever their value; any other
			// mode is bound as input, using setObject for a value and setNull for null.
			if (p.getValue() != null) {
				if (p.mode == Parameter.Mode.OUT) {
					cs.registerOutParameter(p.getIndex(), typeNumber);
				}
				else {
					cs.setObject(p.getIndex(), p.getValue());
				}
			}
			else {
				if (p.mode == Parameter.Mode.OUT) {
					cs.registerOutParameter(p.getIndex(), typeNumber);
				}
				else {
					cs.setNull(p.getIndex(), typeNumber);
				}
			}
		}

	}

	/**
	 * Set output call parameter with proper type and value. 
	 * @param cs
	 * @param p
	 * @throws SQLException
	 */
	@Override
	public void mapAndSetCallOutParam(CallableStatement cs, Parameter p) throws SQLException {
		
		// Reads the value at the parameter's index with a getter chosen by its type and stores it
		// back into the parameter.
		if (p.getType() == GenericTypes.RAW) {
			Object obj = cs.getObject(p.getIndex());
			
			// When a RAW out value is null, the parameter's existing value is left as it was.
			if (obj != null) {
				
				String hex = Converter.unformatSQLServerGUID((String) obj);
				byte[] arr = Converter.hexStringToByteArray(hex);
				arr = Converter.invertSQLServerByteArray(arr);
				p.setValue(arr);
			}
			
		}
		else if (p.getType() == GenericTypes.LONGVARBINARY || 
				p.getType() == GenericTypes.VARBINARY ||
				p.getType() == GenericTypes.BINARY) {
			byte [] arr = cs.getBytes(p.getIndex());
			p.setValue(arr);
		}
		else if (p.getType() == GenericTypes.BOOLEAN) {
			// There is no wasNull check here, so SQL NULL comes back as 0 and gives false; the
			// INTEGER, LONG and DOUBLE branches below likewise yield 0 for NULL.
			Integer i = cs.getInt(p.getIndex());
			Boolean b = new Boolean((i > 0));
			p.setValue(b);
		}
		else if (p.getType() == GenericTypes.INTEGER) {
			Integer val = cs.getInt(p.getIndex());
			p.setValue(val);
		}
		else if (p.getType() == GenericTypes.LONG) {
			Long val = cs.getLong(p.getIndex());
			p.setValue(val);
		}
		else if (p.getType() == GenericTypes.DECIMAL) {
			BigDecimal val = cs.getBigDecimal(p.getIndex());
			p.setValue(val);
		}
		else if (p.getType() == GenericTypes.DOUBLE) {
			Double val = cs.getDouble(p.getIndex());
			p.setValue(val);
		}
		else if (p.getType() == GenericTypes.NUMBER) {
			BigDecimal val = cs.getBigDecimal(p.getIndex());
			p.setValue(val);
		}
		else if (p.getType() == GenericTypes.DATE) {
			Timestamp val = cs.getTimestamp(p.getIndex()); 
			p.setValue(val);
		}
		else if (p.getType() == GenericTypes.TIMESTAMP) {
			Timestamp val = cs.getTimestamp(p.getIndex()); 
			p.setValue(val);
		}
		else if (p.getType() == GenericTypes.CHAR ||
				p.getType() == GenericTypes.NCHAR ||
				p.getType() == GenericTypes.VARCHAR ||
				p.getType() == GenericTypes.NVARCHAR ||
				p.getType() == GenericTypes.TEXT ||
				p.getType() == GenericTypes.NTEXT) {
			String val = cs.getString(p.getIndex());
			p.setValue(val);
		}
		else {
			Object val = cs.getObject(p.getIndex()); 
			p.setValue(val);
		}
	}
}
