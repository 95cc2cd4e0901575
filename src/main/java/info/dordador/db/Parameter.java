package info.dordador.db;

import info.dordador.db.Column.GenericTypes;

/**
 * Parameter of a query or a resource call.
 *
 */
public class Parameter {

	/**
	 * Direction of a call parameter.
	 */
	public enum Mode { IN, OUT }

	private int index = 0;
	private GenericTypes type = null;
	private Object value = null;
	Mode mode = null;

	/**
	 * Initializes parameter.
	 * @param index 1-based statement index
	 * @param type
	 * @param value
	 * @param mode
	 */
	public Parameter(int index, GenericTypes type, Object value, Mode mode) {
		this.index = index;
		this.type = type;
		this.value = value;
		this.mode = mode;
	}

	/**
	 * Get statement index.
	 * @return
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Get generic type.
	 * @return
	 */
	public GenericTypes getType() {
		return type;
	}

	/**
	 * Get value.
	 * @return
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Set value.
	 * @param value
	 */
	public void setValue(Object value) {
		this.value = value;
	}

}
