// Stand-in for the SAP Java Connector 3 (JCo, not served by any registry): connects to nothing.
package com.sap.conn.jco;

/** A function module of an ABAP system with its parameters, ready to be executed. */
public interface JCoFunction {

	/** Returns the name of the function module. */
	String getName();

	/** Returns the import parameters, to be set before {@link #execute(JCoDestination)}. */
	JCoParameterList getImportParameterList();

	/** Returns the export parameters, filled by {@link #execute(JCoDestination)}. */
	JCoParameterList getExportParameterList();

	/**
	 * Calls the function module in the given destination.
	 *
	 * @throws JCoException if the call fails, e.g. with {@link JCoException#JCO_ERROR_COMMUNICATION}
	 *             if the system cannot be reached.
	 */
	void execute(JCoDestination destination) throws JCoException;
}
