// Stand-in for the SAP Java Connector 3 (JCo, not served by any registry): connects to nothing.
package com.sap.conn.jco;

/**
 * A destination: an ABAP system with the logon data to call its function modules with, as supplied
 * by the registered {@link com.sap.conn.jco.ext.DestinationDataProvider}.
 */
public interface JCoDestination {

	/** Returns the name of the destination. */
	String getDestinationName();

	/**
	 * Returns the repository of the function modules of the ABAP system, read from the system.
	 *
	 * @throws JCoException if the system cannot be reached ({@link JCoException#JCO_ERROR_COMMUNICATION}).
	 */
	JCoRepository getRepository() throws JCoException;
}
