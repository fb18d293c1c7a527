// Stand-in for the SAP Java Connector 3 (JCo, not served by any registry): connects to nothing.
package com.sap.conn.jco;

/** One field of a record, e.g. one parameter of a parameter list. */
public interface JCoField {

	/** Returns the name of the field. */
	String getName();
}
