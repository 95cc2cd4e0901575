package info.dordador.db;

/**
 * Foreign key. Used to determine dependencies among collections. 
 *
 */

public class ForeignKey {
	/**
	 * Plain holders for table and column names; nothing here checks them, and any may be null.
	 */
	private String primaryKeyTableName = null;
	private String primaryKeyColumnName = null;
	private String foreignKeyTableName = null;
	private String foreignKeyColumnName = null;
	
	/**
	 * Initializes foreign key.
	 * @param pkTableName
	 * @param pkColumnName
	 * @param fkTableName
	 * @param fkColumnName
	 */
	public ForeignKey(String pkTableName, String pkColumnName, String fkTableName, String fkColumnName){
		primaryKeyTableName = pkTableName;
		primaryKeyColumnName = pkColumnName;
		foreignKeyTableName = fkTableName;
		foreignKeyColumnName = fkColumnName;
	}

	/**
	 * Get name of the column containing foreign key value.
	 * @return
	 */
	public String getForeignKeyColumnName() {
		return foreignKeyColumnName;
	}

	/**
	 * Get name of the table containing foreign key.
	 * @return
	 */
	public String getForeignKeyTableName() {
		return foreignKeyTableName;
	}

	/**
	 * Get name of the column containing primary key.
	 * @return
	 */
	public String getPrimaryKeyColumnName() {
		return primaryKeyColumnName;
	}

	/**
	 * Get name of the table containing primary key.
	 * @return
	 */
	public String getPrimaryKeyTableName() {
		return primaryKeyTableName;
	}

	/**
	 * Set name of the column containing foreign key.
	 * @param string
	 */
	public void setForeignKeyColumnName(String string) {
		foreignKeyColumnName = string;
	}

	/**
	 * Set name of the table containing foreign key.
	 * @param string
	 */
	public void setForeignKeyTableName(String string) {
		foreignKeyTableName = string;
	}

	/**
	 * Set name of the column containing primary key.
	 * @param string
	 */
	public void setPrimaryKeyColumnName(String string) {
		primaryKeyColumnName = string;
	}

	/**
	 * Set name of the table containing primary key.
	 * @param string
	 */
	public void setPrimaryKeyTableName(String string) {
		primaryKeyTableName = string;
	}

}
