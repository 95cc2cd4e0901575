/*
 * Tests DatabaseOperationsSQLServer on a fresh in-memory database for each test: each one builds
 * entities or parameters, calls save, mapResultSet, a binder or a stored call, then checks the
 * rows by SQL or checks the returned values. Item's note column defaults to 'none', so seeing that
 * value proves an insert left the column out. A connection wrapper records the statements it opens
 * so a test can check they were closed.
 */
package info.dordador.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import info.dordador.db.Column.GenericTypes;
import info.dordador.db.Parameter.Mode;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sqlserver.SqlServerStandIn;

public class DatabaseOperationsSQLServerTest {

	private static final String GUID = "6F9619FF-8B86-D011-B42D-00C04FC964FF";
	/**
	 * Expected bytes for GUID: its hex pairs, with the first three groups reversed as in
	 * Converter.invertSQLServerByteArray, so 6F 96 19 FF becomes FF 19 96 6F.
	 */
	private static final byte[] GUID_BYTES = { (byte) 0xFF, 0x19, (byte) 0x96, 0x6F, (byte) 0x86, (byte) 0x8B, 0x11, (byte) 0xD0,
			(byte) 0xB4, 0x2D, 0x00, (byte) 0xC0, 0x4F, (byte) 0xC9, 0x64, (byte) 0xFF };

	/**
	 * guid is RAW so its text maps to bytes, and active is BOOLEAN over an int column.
	 */
	private BaseCollection items = new BaseCollection("Item", "item_seq", new Column[] {
			new Column("id", GenericTypes.LONG, true),
			new Column("name", GenericTypes.VARCHAR, false),
			new Column("guid", GenericTypes.RAW, false),
			new Column("active", GenericTypes.BOOLEAN, false),
			new Column("note", GenericTypes.VARCHAR, false) });
	private DatabaseOperationsSQLServer ops = new DatabaseOperationsSQLServer();
	private Connection conn;

	@Before
	public void createTable() throws SQLException {
		conn = SqlServerStandIn.connect("test");
		// item_seq starts at 1, so the first key drawn is 1.
		execute("create sequence item_seq start with 1",
				"create table Item (id bigint primary key, name varchar(50), guid char(36), active int, note varchar(50) default 'none')");
	}

	@After
	public void close() throws SQLException {
		// Closing the connection discards the in-memory database, so the next test can create the
		// sequence and table again.
		conn.close();
	}

	private void execute(String... sql) throws SQLException {
		Statement st = conn.createStatement();
		for (String s : sql) {
			st.execute(s);
		}
		st.close();
	}

	private ArrayList<String> column(String sql) throws SQLException {
		return column(conn.createStatement().executeQuery(sql));
	}

	private ArrayList<String> column(ResultSet rs) throws SQLException {
		ArrayList<String> values = new ArrayList<String>();
		while (rs.next()) {
			values.add(rs.getString(1));
		}
		return values;
	}

	/**
	 * Passes every call through to conn and adds each returned Statement, prepared and callable
	 * ones too, to opened.
	 */
	private Connection recording(final ArrayList<Statement> opened) {
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
				new Class<?>[] { Connection.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
						Object result = method.invoke(conn, args);
						if (result instanceof Statement) {
							opened.add((Statement) result);
						}
						return result;
					}
				});
	}

	/**
	 * Takes alternating names and values; an odd count throws on the last name.
	 */
	private BaseEntity entity(Object... nameValues) {
		BaseEntity e = items.createEntity();
		for (int i = 0; i < nameValues.length; i += 2) {
			e.set((String) nameValues[i], nameValues[i + 1]);
		}
		return e;
	}

	@Test
	public void saveInsertsNewEntitiesWithSequenceKeysLeavingNullFieldsOut() throws Exception {
		BaseEntity first = entity("name", "a", "note", "x");
		BaseEntity second = entity("name", "b");
		ArrayList<Statement> opened = new ArrayList<Statement>();

		// Only this save runs through the wrapper, and the loop requires each statement it opened
		// to be closed.
		assertEquals(1L, ops.save(items, first, recording(opened)));
		assertEquals(2L, ops.save(items, second, conn));
		for (Statement st : opened) {
			assertTrue(st.isClosed());
		}

		assertEquals(2L, second.get("id"));
		assertFalse(second.isNew());
		// Row 2 shows note's default 'none', so the null note was left out of the insert.
		assertEquals(Arrays.asList("1 a x", "2 b none"), column("select concat(id, ' ', name, ' ', note) from Item order by id"));
	}

	@Test
	public void saveUpdatesNonNullFieldsOfLoadedEntityByKey() throws Exception {
		execute("insert into Item (id, name, note) values (1, 'a', 'x'), (2, 'b', 'y')");
		// The entity is marked not new, with only id and name set, so save updates name by key 1
		// and keeps note x.
		BaseEntity loaded = entity("id", 1L, "name", "a2");
		loaded.setNew(false);

		assertEquals(1L, ops.save(items, loaded, conn));
		BaseCollection intKeyed = new BaseCollection("Item", "item_seq", new Column[] {
				new Column("id", GenericTypes.INTEGER, true), new Column("note", GenericTypes.VARCHAR, false) });
		ResultSet rs = conn.createStatement().executeQuery("select id from Item where id = 2");
		rs.next();
		// Mapped from a row holding only id, the entity is already not new, so saving it updates
		// row 2's note alone.
		BaseEntity intLoaded = ops.mapResultSet(rs, intKeyed);
		intLoaded.set("note", "z");
		assertEquals(2L, ops.save(intKeyed, intLoaded, conn));

		assertEquals(Arrays.asList("1 a2 x", "2 b z"), column("select concat(id, ' ', name, ' ', note) from Item order by id"));
	}

	@Test
	public void mapResultSetConvertsEachSelectedColumnByType() throws Exception {
		execute("insert into Item (id, name, guid, active, note) values (1, 'a', '" + GUID + "', 2, 'x'), (2, 'b', null, 0, 'y')");
		ResultSet rs = conn.createStatement().executeQuery("select id, name, guid, active from Item order by id");

		rs.next();
		BaseEntity first = ops.mapResultSet(rs, items);
		rs.next();
		BaseEntity second = ops.mapResultSet(rs, items);

		assertEquals(1L, first.get("id"));
		assertEquals("a", first.get("name"));
		// The guid text comes back as GUID_BYTES, active 2 as TRUE and 0 as FALSE, and the
		// unselected note as null.
		assertArrayEquals(GUID_BYTES, (byte[]) first.get("guid"));
		assertEquals(Boolean.TRUE, first.get("active"));
		assertNull(first.get("note"));
		assertFalse(first.isNew());
		assertNull(second.get("guid"));
		assertEquals(Boolean.FALSE, second.get("active"));
	}

	@Test
	public void bindResourceParamsBindsByIndexAndNullAsNull() throws Exception {
		execute("insert into Item (id, name, note) values (1, 'a', 'x'), (2, 'b', 'y'), (3, 'c', null)");
		PreparedStatement ps = conn.prepareStatement("select name from Item where id > ? and coalesce(?, note) = note order by id");
		ArrayList<Parameter> params = new ArrayList<Parameter>();
		// The parameters are listed out of order to show binding by index: index 1 gets 0 so every
		// id passes, and index 2 gets SQL NULL so coalesce yields note.
		params.add(new Parameter(2, GenericTypes.VARCHAR, null, Mode.IN));
		params.add(new Parameter(1, GenericTypes.LONG, 0L, Mode.IN));

		ops.bindResourceParams(ps, params, conn);

		// Row 3's null note makes the comparison unknown, leaving only a and b.
		assertEquals(Arrays.asList("a", "b"), column(ps.executeQuery()));
	}

	@Test
	public void callBindsInParamsAndReadsOutParamsByType() throws Exception {
		// The OUT result is index 1 and the sequence name index 2; item_seq starting at 1 gives 1.
		CallableStatement cs = conn.prepareCall("{? = call get_next_sequence_value(?)}");
		Parameter next = new Parameter(1, GenericTypes.LONG, null, Mode.OUT);
		ArrayList<Parameter> params = new ArrayList<Parameter>(Arrays.asList(next, new Parameter(2, GenericTypes.VARCHAR, "item_seq", Mode.IN)));
		ops.bindResourceCallParams(cs, params, conn);
		cs.execute();
		ops.mapAndSetCallOutParam(cs, next);
		assertEquals(1L, next.getValue());

		// upper restores GUID's case, and the RAW OUT parameter reads that text as GUID_BYTES.
		cs = conn.prepareCall("{? = call upper(?)}");
		Parameter guid = new Parameter(1, GenericTypes.RAW, null, Mode.OUT);
		Parameter in = new Parameter(2, GenericTypes.VARCHAR, GUID.toLowerCase(), Mode.IN);
		ops.bindResourceCallParams(cs, new ArrayList<Parameter>(Arrays.asList(guid, in)), conn);
		cs.execute();
		ops.mapAndSetCallOutParam(cs, guid);
		assertArrayEquals(GUID_BYTES, (byte[]) guid.getValue());

		// upper(null) yields null, yet the test expects guid to keep the previous call's bytes.
		in.setValue(null);
		ops.bindResourceCallParams(cs, new ArrayList<Parameter>(Arrays.asList(guid, in)), conn);
		cs.execute();
		ops.mapAndSetCallOutParam(cs, guid);
		assertArrayEquals(GUID_BYTES, (byte[]) guid.getValue());
	}

	@Test
	public void bindParametersBindsEntityValuesByNameAfterInitialIndex() throws Exception {
		PreparedStatement ps = conn.prepareStatement("insert into Item (id, name, note) values (?, ?, ?)");
		// Index 1 is bound here, so bindParameters starts after it: name goes to 2, and note,
		// which is unset, goes to 3 as NULL.
		ps.setLong(1, 5);
		ops.bindParameters(items, entity("name", "e"), new ArrayList<String>(Arrays.asList("name", "note")), ps, 1);
		ps.execute();

		assertEquals(Arrays.asList("5 e null"), column("select concat(id, ' ', name, ' ', coalesce(note, 'null')) from Item"));
	}
}
