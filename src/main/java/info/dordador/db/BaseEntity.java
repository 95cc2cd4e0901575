package info.dordador.db;

import java.util.HashMap;

/**
 * One row's values by column name. An entity is new until it is saved or loaded.
 *
 */
public class BaseEntity {

	private HashMap<String, Object> values = new HashMap<String, Object>();
	private boolean isNew = true;

	/**
	 * Get value of the column.
	 * @param name column name
	 * @return
	 */
	public Object get(String name) {
		return values.get(name);
	}

	/**
	 * Set value of the column.
	 * @param name column name
	 * @param value
	 */
	public void set(String name, Object value) {
		values.put(name, value);
	}

	/**
	 * Is the entity not yet in the database.
	 * @return
	 */
	public boolean isNew() {
		return isNew;
	}

	/**
	 * Set whether the entity is not yet in the database.
	 * @param isNew
	 */
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

}
