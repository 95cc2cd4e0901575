package info.dordador.db;

/**
 * Column of a collection's table: its name, generic type and whether it belongs to the primary key.
 *
 */
public class Column {

	/**
	 * Database-independent column types; each database implementation maps them to its own.
	 */
	public enum GenericTypes {
		BINARY, VARBINARY, LONGVARBINARY, TEXT, NTEXT, CHAR, NCHAR, VARCHAR, NVARCHAR,
		DATE, TIMESTAMP, INTEGER, DECIMAL, BOOLEAN, DOUBLE, LONG, NUMBER, RAW
	}

	private String name = null;
	private GenericTypes type = null;
	private boolean primaryKey = false;

	/**
	 * Initializes column.
	 * @param name
	 * @param type
	 * @param primaryKey
	 */
	public Column(String name, GenericTypes type, boolean primaryKey) {
		this.name = name;
		this.type = type;
		this.primaryKey = primaryKey;
	}

	/**
	 * Get column name.
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get generic type.
	 * @return
	 */
	public GenericTypes getType() {
		return type;
	}

	/**
	 * Is the column part of the primary key.
	 * @return
	 */
	public boolean isPrimaryKey() {
		return primaryKey;
	}

}
