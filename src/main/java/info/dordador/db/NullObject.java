/*
 * Serializable marker object whose toString renders the text NULL.
 */
package info.dordador.db;

import java.io.Serializable;

class NullObject implements Serializable {
	public NullObject() {		
	}
	
	public String toString() {
		return "NULL";
	}

}
