// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.config.tfproxy;

import com.microsoft.tfs.core.TFProxyServerSettings;
import com.microsoft.tfs.core.config.ConnectionInstanceData;

/** Reads the caching proxy server settings of a connection from the configuration sources. */
public class DefaultTFProxyServerSettingsFactory implements TFProxyServerSettingsFactory {

	private final ConnectionInstanceData connectionInstanceData;

	/** Creates the factory for the given connection. */
	public DefaultTFProxyServerSettingsFactory(ConnectionInstanceData connectionInstanceData) {
		this.connectionInstanceData = connectionInstanceData;
	}

	/**
	 * Reads the settings from the Windows registry of the Visual Studio installation. Returns null
	 * if there are none there, as always outside Windows.
	 */
	protected TFProxyServerSettings configureFromRegistry() {
		return null;
	}
}
