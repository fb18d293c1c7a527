/*
 * Adapts the TFS client library's default connection advisor into a single process-wide instance
 * that every connection shares. It hands out one pooled HTTP connection manager, one filesystem
 * persistence provider under a freshly cleared "tfs-data" folder, and one cached HTTP client
 * factory per server URI and credentials pair. The client factories route plain and TLS sockets
 * through factories chosen when the instance is built, take proxy settings only from Java system
 * properties, and set the user agent. An optional SSL context must be set through
 * overwriteSslContext before getInstance first runs for the custom socket factory to be picked.
 */
package com.melnevo.core.tfs;

import com.microsoft.tfs.core.TFProxyServerSettings;
import com.microsoft.tfs.core.config.ConnectionInstanceData;
import com.microsoft.tfs.core.config.DefaultConnectionAdvisor;
import com.microsoft.tfs.core.config.httpclient.DefaultHTTPClientFactory;
import com.microsoft.tfs.core.config.httpclient.HTTPClientFactory;
import com.microsoft.tfs.core.config.httpclient.internal.DefaultSSLProtocolSocketFactory;
import com.microsoft.tfs.core.config.persistence.PersistenceStoreProvider;
import com.microsoft.tfs.core.config.tfproxy.DefaultTFProxyServerSettingsFactory;
import com.microsoft.tfs.core.config.tfproxy.TFProxyServerSettingsFactory;
import com.microsoft.tfs.core.httpclient.HostConfiguration;
import com.microsoft.tfs.core.httpclient.HttpClient;
import com.microsoft.tfs.core.httpclient.HttpConnectionManager;
import com.microsoft.tfs.core.httpclient.HttpState;
import com.microsoft.tfs.core.httpclient.MultiThreadedHttpConnectionManager;
import com.microsoft.tfs.core.httpclient.ProxyHost;
import com.microsoft.tfs.core.httpclient.params.HttpClientParams;
import com.microsoft.tfs.core.httpclient.params.HttpConnectionManagerParams;
import com.microsoft.tfs.core.httpclient.params.HttpConnectionParams;
import com.microsoft.tfs.core.httpclient.protocol.DefaultProtocolSocketFactory;
import com.microsoft.tfs.core.httpclient.protocol.Protocol;
import com.microsoft.tfs.core.httpclient.protocol.ProtocolSocketFactory;
import com.microsoft.tfs.core.persistence.FilesystemPersistenceStore;
import com.microsoft.tfs.core.persistence.VersionedVendorFilesystemPersistenceStore;
import com.melnevo.core.rest.client.Retrofit;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Handles TFS connections, and makes sure only one advisor instance is created. To close and resource cleanup, use
 * {@link TfsConnection} instead.
 */
public class MelnevoTfsConnectionAdvisor extends DefaultConnectionAdvisor {

	/**
	 * Cache of client factories keyed by getConnectionInstanceDataKey. It is guarded by the
	 * synchronized getHTTPClientFactory, because HashMap is not thread safe.
	 */
	private final Map<String, HTTPClientFactory> httpClientFactories = new HashMap<>();
	private final HttpConnectionManager connectionManager;
	private final ProtocolSocketFactory socketFactory;
	/**
	 * Not final, because the constructor may replace the default TLS factory with the custom one.
	 */
	private ProtocolSocketFactory sslSocketFactory;
	private final MelnevoPersistenceStoreProvider persistenceStoreProvider;

	/**
	 * Lazily created singleton; reads and writes happen only inside the synchronized getInstance.
	 */
	private static MelnevoTfsConnectionAdvisor instance;

	/**
	 * Read once in the constructor to choose the TLS factory, and again by
	 * createSocketWithCustomSslContext on every connect.
	 */
	private static SSLContext customSslContext = null;

	private MelnevoTfsConnectionAdvisor() throws IOException {
		super(Locale.getDefault(), TimeZone.getDefault());

		// A multi-threaded manager lets concurrently open connections draw from one pool, with the
		// limits set below.
		connectionManager = new MultiThreadedHttpConnectionManager() {
			@Override
			public synchronized void shutdown() {
				// ignore shutdown, as the connection manager is shared by all connections.
				// See TfsConnection#close().
			}
		};

		socketFactory = new DefaultProtocolSocketFactory();
		sslSocketFactory = new DefaultSSLProtocolSocketFactory();
		// The choice is made once, when the singleton is built. If no context is set by then, a
		// later overwriteSslContext has no effect. If one was set, later calls change the context
		// used, because the method reference reads the static field on each connect.
		if (customSslContext != null) {
			sslSocketFactory = MelnevoTfsConnectionAdvisor::createSocketWithCustomSslContext;
		}

		persistenceStoreProvider = new MelnevoPersistenceStoreProvider();

		HttpConnectionManagerParams params = connectionManager.getParams();
		// Pool limits come from system properties and default to 40 connections in total and 10
		// per host.
		params.setMaxTotalConnections(Integer.getInteger("com.microsoft.tfs.core.maxTotalConnections", 40));
		params.setMaxConnectionsPerHost(HostConfiguration.ANY_HOST_CONFIGURATION,
				Integer.getInteger("com.microsoft.tfs.core.maxConnectionsPerHost", 10));

		// A value given in seconds becomes milliseconds. The default 30 gives 30000 ms, and
		// -Dcom.microsoft.tfs.core.connectTimeoutSeconds=5 gives 5000 ms.
		int connectTimeoutSeconds = Integer.getInteger("com.microsoft.tfs.core.connectTimeoutSeconds", 30);
		params.setConnectionTimeout(connectTimeoutSeconds * 1000);
	}

	private static Socket createSocketWithCustomSslContext(String host, int port,
														   InetAddress localAddress,
														   int localPort,
														   HttpConnectionParams params) throws IOException {
		// The SSL socket is created unconnected so that it can be bound locally and then connected
		// with a timeout. A null local address binds the wildcard address, and local port 0 picks
		// an ephemeral port.
		Socket socket = customSslContext.getSocketFactory().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		// The timeout comes from the connection parameters, which carry the value configured in
		// the constructor. A value of 0 makes Socket.connect wait without limit.
		int timeout = params.getConnectionTimeout();
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	/**
	 * Synchronized lazy creation. If the constructor throws, for example because the old
	 * "tfs-data" folder cannot be deleted, the instance stays null and the next call tries again.
	 */
	public static synchronized MelnevoTfsConnectionAdvisor getInstance() throws IOException {
		if (instance == null) {
			instance = new MelnevoTfsConnectionAdvisor();
		}
		return instance;
	}

	/**
	 * Allows to overwrite the SSL context that the client library will use for connections created afterwards. Use this
	 * method for example to configure a custom trust store.
	 */
	public static void overwriteSslContext(SSLContext sslContext) {
		customSslContext = sslContext;
	}

	/**
	 * Connections with the same server URI and the same credentials string share one factory.
	 * Example: no credentials gives the bare URI as key, while credentials give their toString,
	 * then "@", then the URI.
	 */
	@Override
	public synchronized HTTPClientFactory getHTTPClientFactory(ConnectionInstanceData instanceData) {
		String instanceDataHash = getConnectionInstanceDataKey(instanceData);
		HTTPClientFactory httpClientFactory = httpClientFactories.get(instanceDataHash);
		if (httpClientFactory == null) {
			httpClientFactory = new MelnevoHttpClientFactory(instanceData);
			httpClientFactories.put(instanceDataHash, httpClientFactory);
		}

		return httpClientFactory;
	}

	/**
	 * A new settings factory is built on every call, unlike the cached HTTP client factories.
	 */
	@Override
	public TFProxyServerSettingsFactory getTFProxyServerSettingsFactory(ConnectionInstanceData instanceData) {
		return new DefaultTFProxyServerSettingsFactory(instanceData) {
			@Override
			protected TFProxyServerSettings configureFromRegistry() {
				// Don't read any proxy settings from the registry.
				return null;
			}
		};
	}

	private static String getConnectionInstanceDataKey(ConnectionInstanceData instanceData) {
		String key = instanceData.getServerURI().toString();
		if (instanceData.getCredentials() != null) {
			key = instanceData.getCredentials().toString() + "@" + key;
		}
		return key;
	}

	/**
	 * Non-static, so each factory can reach the outer instance's shared connection manager and
	 * socket factories.
	 */
	private class MelnevoHttpClientFactory extends DefaultHTTPClientFactory {

		private MelnevoHttpClientFactory(ConnectionInstanceData connectionInstanceData) {
			super(connectionInstanceData);
		}

		/**
		 * Every factory returns the same shared manager, which is why its shutdown is made a
		 * no-op.
		 */
		@Override
		public HttpConnectionManager createConnectionManager(ConnectionInstanceData connectionInstanceData) {
			return connectionManager;
		}

		@Override
		public HttpClient createHTTPClient(HttpConnectionManager connectionManager,
										   ConnectionInstanceData connectionInstanceData) {
			// Protocol.registerProtocol is a static, process-wide registration. Repeating it on
			// each client creation keeps the "http" and "https" schemes bound to this advisor's
			// socket factories.
			Protocol.registerProtocol("http", new Protocol("http", socketFactory, 80)); //$NON-NLS-1$ //$NON-NLS-2$
			Protocol.registerProtocol("https", new Protocol("https", sslSocketFactory, 443)); //$NON-NLS-1$ //$NON-NLS-2$

			return new HttpClient(connectionManager);
		}

		@Override
		public void configureClientProxy(HttpClient httpClient,
										 HostConfiguration hostConfiguration,
										 HttpState httpState,
										 ConnectionInstanceData connectionInstanceData) {
			// Configures the proxy from the system properties only, without a registry check.
			String scheme = connectionInstanceData.getServerURI().getScheme();

			// An excluded host gets no proxy, and hostConfiguration is left as the caller passed
			// it.
			if (isHostExcludedFromProxy(connectionInstanceData.getServerURI().getHost(), scheme)) {
				return;
			}

			// Property names are derived from the URI scheme. An "https" server reads
			// https.proxyHost and https.proxyPort.
			final String proxyHost = System.getProperty(scheme + ".proxyHost"); //$NON-NLS-1$
			if (!StringUtils.isEmpty(proxyHost)) {
				final String proxyPortString = System.getProperty(scheme + ".proxyPort"); //$NON-NLS-1$

				ProxyHost proxy = new ProxyHost(proxyHost);
				// The port is used only when it is all digits. For example, "8080" gives port
				// 8080, while a missing or non-numeric value such as "80a" builds the proxy from
				// the host alone.
				if (proxyPortString != null && Pattern.matches("\\d+", proxyPortString)) //$NON-NLS-1$
				{
					proxy = new ProxyHost(proxyHost, Integer.parseInt(proxyPortString));
				}

				hostConfiguration.setProxyHost(proxy);
			}
		}

		private static boolean isHostExcludedFromProxy(String host, String scheme) {
			// http.nonProxyHosts applies to both schemes. https.nonProxyHosts is read only for an
			// https server and only when the http list is empty, so an http server with only the
			// https list set is never excluded.
			String nonProxyHosts = System.getProperty("http.nonProxyHosts");
			if (StringUtils.isEmpty(nonProxyHosts)) {
				if (scheme.equalsIgnoreCase("https")) {
					nonProxyHosts = System.getProperty("https.nonProxyHosts");
				}
			}
			return MelnevoTfsConnectionAdvisor.isHostExcludedFromProxy(host, nonProxyHosts);
		}

		/**
		 * Applies the default client parameters and sets the Melnevo user agent.
		 */
		@Override
		public void configureClientParams(HttpClient httpClient,
										  HttpClientParams params,
										  ConnectionInstanceData connectionInstanceData) {
			super.configureClientParams(httpClient, params, connectionInstanceData);

			params.setParameter(HttpClientParams.USER_AGENT, Retrofit.USER_AGENT);
		}
	}

	/**
	 * The list is split on "|". A leading "*" matches a suffix, a trailing "*" matches a prefix,
	 * and anything else must match the whole host, all ignoring case. Example:
	 * "*.corp.local|build*" excludes "srv.CORP.local" and "build7", and a lone "*" excludes every
	 * host. An empty or null list excludes nothing.
	 */
	@VisibleForTesting
	static boolean isHostExcludedFromProxy(String host, String nonProxyHosts) {
		if (StringUtils.isEmpty(nonProxyHosts))
			return false;

		for (String nonProxyHost : StringUtils.splitToList(nonProxyHosts, "\\|")) {
			if (nonProxyHost.startsWith("*") && StringUtils.endsWithIgnoreCase(host, nonProxyHost.substring(1)))
				return true;
			if (nonProxyHost.endsWith("*") &&
					StringUtils.startsWithIgnoreCase(host, nonProxyHost.substring(0, nonProxyHost.length() - 1)))
				return true;
			if (host.equalsIgnoreCase(nonProxyHost))
				return true;
		}

		return false;
	}

	/**
	 * One provider serves every connection, whatever its instance data.
	 */
	@Override
	public PersistenceStoreProvider getPersistenceStoreProvider(ConnectionInstanceData instanceData) {
		return persistenceStoreProvider;
	}

	/**
	 * Simplified PersistenceStoreProvider. Only provides a Filesystem Persistence store which use a "tfs-data" folder in
	 * the process work
	 * directory. This folder is deleted when the provider is created.
	 */
	private static class MelnevoPersistenceStoreProvider implements PersistenceStoreProvider {

		private final VersionedVendorFilesystemPersistenceStore cachePersistenceStore;
		private final VersionedVendorFilesystemPersistenceStore configurationPersistenceStore;
		private final VersionedVendorFilesystemPersistenceStore logPersistenceStore;

		/**
		 * Runs once per advisor, because the singleton creates it. The "tfs-data" path is relative
		 * to the process working directory, and its earlier contents are removed before use.
		 */
		public MelnevoPersistenceStoreProvider() throws IOException {
			File tfsDataFolder = new File("tfs-data");
			if (tfsDataFolder.exists()) {
				FileSystemUtils.deleteRecursively(tfsDataFolder);
			}

			VersionedVendorFilesystemPersistenceStore basePersistenceStore =
					new MelnevoVersionedVendorFilesystemPersistenceStore(tfsDataFolder);

			// The cache, configuration and log stores are child folders "Cache", "Configuration"
			// and "Logs" of the single base store.
			cachePersistenceStore =
					(VersionedVendorFilesystemPersistenceStore) basePersistenceStore.getChildStore("Cache");
			configurationPersistenceStore =
					(VersionedVendorFilesystemPersistenceStore) basePersistenceStore.getChildStore("Configuration");
			logPersistenceStore = (VersionedVendorFilesystemPersistenceStore) basePersistenceStore.getChildStore("Logs");
		}

		@Override
		public FilesystemPersistenceStore getCachePersistenceStore() {
			return cachePersistenceStore;
		}

		@Override
		public FilesystemPersistenceStore getConfigurationPersistenceStore() {
			return configurationPersistenceStore;
		}

		@Override
		public FilesystemPersistenceStore getLogPersistenceStore() {
			return logPersistenceStore;
		}
	}

	/**
	 * Custom version of {@link VersionedVendorFilesystemPersistenceStore}.
	 */
	private static class MelnevoVersionedVendorFilesystemPersistenceStore
			extends VersionedVendorFilesystemPersistenceStore {

		/**
		 * Only forwards the directory to the library store and adds no behaviour of its own.
		 */
		public MelnevoVersionedVendorFilesystemPersistenceStore(File directory) {
			super(directory);
		}
	}
}
