// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.config;

import com.microsoft.tfs.core.config.httpclient.DefaultHTTPClientFactory;
import com.microsoft.tfs.core.config.httpclient.HTTPClientFactory;
import com.microsoft.tfs.core.config.persistence.PersistenceStoreProvider;
import com.microsoft.tfs.core.config.tfproxy.DefaultTFProxyServerSettingsFactory;
import com.microsoft.tfs.core.config.tfproxy.TFProxyServerSettingsFactory;
import com.microsoft.tfs.core.persistence.FilesystemPersistenceStore;
import com.microsoft.tfs.core.persistence.VersionedVendorFilesystemPersistenceStore;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Supplies the factories a connection uses: for HTTP clients, for proxy server settings and for
 * the stores of cached data. Subclasses override single factories.
 */
public class DefaultConnectionAdvisor {

	private final Locale locale;

	private final TimeZone timeZone;

	/** Creates an advisor for connections that use the given locale and time zone. */
	public DefaultConnectionAdvisor(Locale locale, TimeZone timeZone) {
		this.locale = locale;
		this.timeZone = timeZone;
	}

	/** Returns the factory for the HTTP clients of the given connection. */
	public HTTPClientFactory getHTTPClientFactory(ConnectionInstanceData instanceData) {
		return new DefaultHTTPClientFactory(instanceData);
	}

	/** Returns the factory for the caching proxy server settings of the given connection. */
	public TFProxyServerSettingsFactory getTFProxyServerSettingsFactory(ConnectionInstanceData instanceData) {
		return new DefaultTFProxyServerSettingsFactory(instanceData);
	}

	/**
	 * Returns the stores for cache, configuration and logs of the given connection, by default in
	 * ".microsoft/Team Foundation/4.0" in the user's home directory.
	 */
	public PersistenceStoreProvider getPersistenceStoreProvider(ConnectionInstanceData instanceData) {
		VersionedVendorFilesystemPersistenceStore baseStore = new VersionedVendorFilesystemPersistenceStore(
				new File(System.getProperty("user.home"), ".microsoft/Team Foundation/4.0"));
		return new PersistenceStoreProvider() {
			@Override
			public FilesystemPersistenceStore getCachePersistenceStore() {
				return baseStore.getChildStore("Cache");
			}

			@Override
			public FilesystemPersistenceStore getConfigurationPersistenceStore() {
				return baseStore.getChildStore("Configuration");
			}

			@Override
			public FilesystemPersistenceStore getLogPersistenceStore() {
				return baseStore.getChildStore("Logs");
			}
		};
	}
}
