/*
 * Walks the SQL Server operations end to end on an in-memory database. It saves two new items,
 * saves one again after renaming it, maps each row back to an entity, runs a bound LIKE query and
 * calls get_next_sequence_value through OUT and IN parameters. Each step prints what it got.
 */
package info.dordador.db;

import info.dordador.db.Column.GenericTypes;
import info.dordador.db.Parameter.Mode;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import sqlserver.SqlServerStandIn;

/**
 * Example on the SQL Server stand-in: saves two items, updates one, reads them back, runs a
 * query and a stored call.
 */
public class PersistenceExample {

	/**
	 * Runs the example.
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		Connection conn = SqlServerStandIn.connect("example");
		Statement st = conn.createStatement();
		st.execute("create sequence item_seq");
		st.execute("create table Item (id bigint primary key, name varchar(50), active int)");

		BaseCollection items = new BaseCollection("Item", "item_seq", new Column[] {
				new Column("id", GenericTypes.LONG, true),
				new Column("name", GenericTypes.VARCHAR, false),
				new Column("active", GenericTypes.BOOLEAN, false) });
		DatabaseOperationsSQLServer ops = new DatabaseOperationsSQLServer();

		BaseEntity pen = items.createEntity();
		pen.set("name", "pen");
		pen.set("active", Boolean.TRUE);
		BaseEntity ink = items.createEntity();
		ink.set("name", "ink");
		// Both items are new, so each save inserts and prints the key drawn from item_seq; ink is
		// left without active.
		System.out.println("saved pen, key " + ops.save(items, pen, conn));
		System.out.println("saved ink, key " + ops.save(items, ink, conn));
		ink.set("name", "blue ink");
		// The first save marked ink not new and gave it its key, so this save updates the same
		// row.
		System.out.println("updated ink, key " + ops.save(items, ink, conn));

		ResultSet rs = st.executeQuery("select id, name, active from Item order by id");
		while (rs.next()) {
			// mapResultSet reads the row rs is on, so it runs only after next returns true.
			BaseEntity e = ops.mapResultSet(rs, items);
			System.out.println("mapped row: id=" + e.get("id") + " name=" + e.get("name") + " active=" + e.get("active"));
		}

		PreparedStatement ps = conn.prepareStatement("select id, name from Item where name like ?");
		ArrayList<Parameter> params = new ArrayList<Parameter>();
		// Index 1 binds the pattern, matching names ending in ink.
		params.add(new Parameter(1, GenericTypes.VARCHAR, "%ink", Mode.IN));
		ops.bindResourceParams(ps, params, conn);
		rs = ps.executeQuery();
		while (rs.next()) {
			System.out.println("query row (name like '%ink'): id=" + rs.getLong(1) + " name=" + rs.getString(2));
		}

		CallableStatement cs = conn.prepareCall("{? = call get_next_sequence_value(?)}");
		Parameter next = new Parameter(1, GenericTypes.LONG, null, Mode.OUT);
		params.clear();
		params.add(next);
		params.add(new Parameter(2, GenericTypes.VARCHAR, "item_seq", Mode.IN));
		ops.bindResourceCallParams(cs, params, conn);
		cs.execute();
		// The OUT value is read into next only after execute; the call draws one more value from
		// item_seq.
		ops.mapAndSetCallOutParam(cs, next);
		System.out.println("call get_next_sequence_value('item_seq'), OUT value " + next.getValue());
		conn.close();
	}
}
