// Stand-in for the SAP Java Connector 3 (JCo, not served by any registry): connects to nothing.
package com.sap.conn.jco;

import com.sap.conn.jco.ext.Environment;

/**
 * Gives the destinations whose properties the registered {@link com.sap.conn.jco.ext.DestinationDataProvider}
 * supplies. The stand-in reaches no ABAP system: the repository of every destination fails with
 * {@link JCoException#JCO_ERROR_COMMUNICATION}.
 */
public final class JCoDestinationManager {

	private JCoDestinationManager() {
		// static members only
	}

	/**
	 * Returns the destination of the given name.
	 *
	 * @throws JCoException if no destination data provider is registered or it knows no destination of that name
	 *             ({@link JCoException#JCO_ERROR_RESOURCE}).
	 */
	public static JCoDestination getDestination(String destinationName) throws JCoException {
		if (Environment.getDestinationProperties(destinationName) == null) {
			throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE",
					"Destination " + destinationName + " does not exist");
		}
		return new UnreachableDestination(destinationName);
	}

	/** A destination of an ABAP system that cannot be reached. */
	private record UnreachableDestination(String destinationName) implements JCoDestination {

		@Override
		public String getDestinationName() {
			return destinationName;
		}

		@Override
		public JCoRepository getRepository() throws JCoException {
			throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "JCO_ERROR_COMMUNICATION",
					"Connect to SAP system of destination " + destinationName + " failed: no SAP system is reachable");
		}
	}
}
