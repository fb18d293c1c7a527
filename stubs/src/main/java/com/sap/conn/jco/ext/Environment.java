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

	/** Returns whether a destination data provider is registered. */
	public static synchronized boolean isDestinationDataProviderRegistered() {
		return destinationDataProvider != null;
	}
}
