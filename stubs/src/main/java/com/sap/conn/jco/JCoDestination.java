// Stand-in for the SAP Java Connector 3 (JCo, not served by any registry): connects to nothing.
package com.sap.conn.jco;

/**
 * A destination: an ABAP system with the logon data to call its function modules with, as supplied
 * by the registered {@link com.sap.conn.jco.ext.DestinationDataProvider}.
 */
public interface JCoDestination {
}
