// Stand-in for the SAP Java Connector 3 (JCo, not served by any registry): connects to nothing.
package com.sap.conn.jco;

/** The import or export parameters of a function module, by name; iterates over the fields. */
public interface JCoParameterList extends Iterable<JCoField> {

	/** Returns the value of the given parameter as bytes. */
	byte[] getByteArray(String name);

	/** Returns the value of the given parameter as a character, e.g. an ABAP flag ('X' or ' '). */
	char getChar(String name);

	/** Returns the value of the given parameter as a string. */
	String getString(String name);

	/** Returns the value of the given parameter as an int. */
	int getInt(String name);

	/** Sets the given parameter to a string. */
	void setValue(String name, String value);

	/** Sets the given parameter to bytes. */
	void setValue(String name, byte[] value);

	/** Sets the given parameter to a character, e.g. an ABAP flag ('X' or ' '). */
	void setValue(String name, char value);
}
