// Stand-in for the SAP Java Connector 3 (JCo, not served by any registry): connects to nothing.
package com.sap.conn.jco.ext;

/** The connector's registry of the data providers it takes its configuration from. */
public final class Environment {

	/** The registered destination data provider, or null. */
	private static DestinationDataProvider destinationDataProvider;

	private Environment() {
		// static members only
	}

	/**
	 * Registers the provider that supplies the properties of all destinations.
	 *
	 * @throws IllegalStateException if a provider is registered already.
	 */
	public static synchronized void registerDestinationDataProvider(DestinationDataProvider provider) {
		if (destinationDataProvider != null) {
			throw new IllegalStateException("DestinationDataProvider already registered");
		}
		destinationDataProvider = provider;
	}

	/**
	 * Returns the properties of the given destination from the registered provider, or null if no
	 * provider is registered or it knows no such destination. Used by the stand-in's
	 * {@link com.sap.conn.jco.JCoDestinationManager}.
	 */
	public static synchronized java.util.Properties getDestinationProperties(String destinationName) {
		if (destinationDataProvider == null) {
			return null;
		}
		return destinationDataProvider.getDestinationProperties(destinationName);
	}

	/** Returns whether a destination data provider is registered. */
	public static synchronized boolean isDestinationDataProviderRegistered() {
		return destinationDataProvider != null;
	}
}
