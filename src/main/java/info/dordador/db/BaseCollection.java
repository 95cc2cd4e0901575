package info.dordador.db;

/**
 * One table: its name, the sequence giving its keys, and its columns.
 *
 */
public class BaseCollection {

	private String tableName = null;
	private String sequenceName = null;
	private Column[] columns = null;

	/**
	 * Initializes collection.
	 * @param tableName
	 * @param sequenceName
	 * @param columns
	 */
	public BaseCollection(String tableName, String sequenceName, Column[] columns) {
		this.tableName = tableName;
		this.sequenceName = sequenceName;
		this.columns = columns;
	}

	/**
	 * Get table name.
	 * @return
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * Get name of the sequence giving primary keys.
	 * @return
	 */
	public String getSequenceName() {
		return sequenceName;
	}

	/**
	 * Get columns.
	 * @return
	 */
	public Column[] getColumns() {
		return columns;
	}

	/**
	 * Create a new entity of this collection.
	 * @return
	 */
	public BaseEntity createEntity() {
		return new BaseEntity();
	}

}
