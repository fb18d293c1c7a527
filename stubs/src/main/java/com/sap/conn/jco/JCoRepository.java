// Stand-in for the SAP Java Connector 3 (JCo, not served by any registry): connects to nothing.
package com.sap.conn.jco;

/** The metadata of the function modules of an ABAP system. */
public interface JCoRepository {

	/**
	 * Returns a new function object for the function module of the given name, or null if the system has no such
	 * function module.
	 */
	JCoFunction getFunction(String functionName) throws JCoException;
}
