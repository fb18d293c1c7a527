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
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.microsoft.tfs.core.httpclient.auth.AuthScope;
import com.microsoft.tfs.core.httpclient.params.HttpClientParams;
import com.microsoft.tfs.core.httpclient.params.HttpConnectionManagerParams;
import com.microsoft.tfs.core.httpclient.params.HttpConnectionParams;
import com.microsoft.tfs.core.httpclient.protocol.DefaultProtocolSocketFactory;
import com.microsoft.tfs.core.httpclient.protocol.Protocol;
import com.microsoft.tfs.core.httpclient.protocol.ProtocolSocketFactory;
import com.microsoft.tfs.core.persistence.FilesystemPersistenceStore;
import com.microsoft.tfs.core.persistence.VersionedVendorFilesystemPersistenceStore;
import com.melnevo.core.rest.client.ProxyAuthenticationUtils;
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

/** A custom connection advisor extension for Melnevo. */
public class MelnevoTfsConnectionAdvisor extends DefaultConnectionAdvisor {

	/**
	 * Created lazily by getInstance() and kept for the JVM's lifetime, so every TFS connection
	 * shares one advisor, one connection manager and one persistence store.
	 */
	private static MelnevoTfsConnectionAdvisor instance;

	/**
	 * Read only once, in the constructor, so a context set after the first getInstance() call has
	 * no effect.
	 */
	private static SSLContext customSslContext = null;

	/**
	 * Keyed by getConnectionInstanceDataKey, so connections with the same credentials and server
	 * URI reuse one factory.
	 */
	private final Map<String, HTTPClientFactory> httpClientFactories = new HashMap<>();

	/**
	 * Use this to share one connection manager for the entire session, so that individual clients don't close another
	 * thread's connections unexpectedly.
	 */
	private final HttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager() {
		// Clients close their manager when they are disposed; ignoring shutdown keeps the shared
		// pool alive for other threads still using it.
		@Override
		public synchronized void shutdown() {
			// no op.
		}
	};

	private final ProtocolSocketFactory socketFactory;

	private ProtocolSocketFactory sslSocketFactory;

	private final MelnevoPersistenceStoreProvider persistenceStoreProvider;

	/**
	 * Throws IOException because building the persistence store provider deletes the "tfs-data"
	 * folder.
	 */
	private MelnevoTfsConnectionAdvisor() throws IOException {
		super(Locale.getDefault(), TimeZone.getDefault());

		socketFactory = new DefaultProtocolSocketFactory();
		sslSocketFactory = new DefaultSSLProtocolSocketFactory();
		persistenceStoreProvider = new MelnevoPersistenceStoreProvider();

		// Replaces the default HTTPS socket factory only when overwriteSslContext was called
		// before this constructor ran.
		if (customSslContext != null) {
			sslSocketFactory = MelnevoTfsConnectionAdvisor::createSocketWithCustomSslContext;
		}

		HttpConnectionManagerParams params = connectionManager.getParams();
		// Each limit can be overridden by a system property; defaults are 40 connections in total
		// and 10 per host.
		params.setMaxTotalConnections(Integer.getInteger("com.microsoft.tfs.core.maxTotalConnections", 40)); //$NON-NLS-1$
		params.setMaxConnectionsPerHost(HostConfiguration.ANY_HOST_CONFIGURATION,
				Integer.getInteger("com.microsoft.tfs.core.maxConnectionsPerHost", 10)); //$NON-NLS-1$
		// The property is given in seconds and the library expects milliseconds, so the default of
		// 30 becomes 30000.
		params.setConnectionTimeout(Integer.getInteger("com.microsoft.tfs.core.connectTimeoutSeconds", 30) * 1000); //$NON-NLS-1$
	}

	/**
	 * Matches the ProtocolSocketFactory shape so it can be used as a method reference. The socket
	 * is bound to the requested local address and port first, then connected with the configured
	 * connection timeout.
	 */
	private static Socket createSocketWithCustomSslContext(String host, int port, InetAddress localAddress,
			int localPort, HttpConnectionParams params) throws IOException {
		Socket socket = customSslContext.getSocketFactory().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		int timeout = params.getConnectionTimeout();
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	/**
	 * Synchronized so that concurrent first calls build only one advisor and delete "tfs-data"
	 * only once.
	 */
	public static synchronized MelnevoTfsConnectionAdvisor getInstance() throws IOException {
		if (instance == null) {
			instance = new MelnevoTfsConnectionAdvisor();
		}
		return instance;
	}

	/**
	 * Provides a custom SSL context that is used for the certificate validation of HTTPS connections instead of the
	 * default one. Must be called before the first call to {@link #getInstance()}.
	 */
	public static void overwriteSslContext(SSLContext sslContext) {
		customSslContext = sslContext;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized HTTPClientFactory getHTTPClientFactory(final ConnectionInstanceData instanceData) {
		// Includes the credentials' string form, so different accounts on the same server get
		// separate factories.
		String instanceDataHash = getConnectionInstanceDataKey(instanceData);

		HTTPClientFactory clientFactory = httpClientFactories.get(instanceDataHash);
		if (clientFactory == null) {
			clientFactory = new MelnevoHttpClientFactory(instanceData);
			httpClientFactories.put(instanceDataHash, clientFactory);
		}

		return clientFactory;
	}

	@Override
	public TFProxyServerSettingsFactory getTFProxyServerSettingsFactory(ConnectionInstanceData connectionInstanceData) {
		// Proxy settings come only from Java system properties (see configureClientProxy), never
		// from the registry.
		return new DefaultTFProxyServerSettingsFactory(connectionInstanceData) {
			// Skips reading the proxy server settings from the registry.
			@Override
			protected TFProxyServerSettings configureFromRegistry() {
				return null;
			}
		};
	}

	/**
	 * Returns a string key for the given connection instance data. Includes the client's credentials, if any, and the
	 * server URI.
	 */
	private static String getConnectionInstanceDataKey(ConnectionInstanceData instanceData) {
		// Without credentials the key is just the server URI; with credentials it is
		// "<credentials>@<uri>".
		String key = instanceData.getServerURI().toString();
		if (instanceData.getCredentials() != null) {
			key = instanceData.getCredentials().toString() + "@" + key; //$NON-NLS-1$
		}
		return key;
	}

	/**
	 * A standard HTTP client factory that manages system property derived proxy config for a
	 * {@link ConnectionInstanceData}.
	 */
	private class MelnevoHttpClientFactory extends DefaultHTTPClientFactory {

		private MelnevoHttpClientFactory(final ConnectionInstanceData connectionInstanceData) {
			super(connectionInstanceData);
		}

		/** {@inheritDoc} */
		@Override
		public HttpConnectionManager createConnectionManager(final ConnectionInstanceData instanceData) {
			// Every factory returns the one shared manager instead of creating its own pool.
			return connectionManager;
		}

		/** {@inheritDoc} */
		@Override
		public HttpClient createHTTPClient(
				final HttpConnectionManager connectionManager,
				final ConnectionInstanceData instanceData) {
			// Registration is global in Protocol, so each client creation resets http and https to
			// this advisor's socket factories.
			Protocol.registerProtocol("http", new Protocol("http", socketFactory, 80));
			Protocol.registerProtocol("https", new Protocol("https", sslSocketFactory, 443));

			return new HttpClient(connectionManager);
		}

		/** {@inheritDoc} */
		@Override
		public void configureClientProxy(
				final HttpClient httpClient,
				final HostConfiguration hostConfiguration,
				final HttpState httpState,
				final ConnectionInstanceData connectionInstanceData) {
			// The proxy properties are looked up per scheme, for example "https.proxyHost" and
			// "https.proxyPort".
			final String scheme = connectionInstanceData.getServerURI().getScheme();

			if (isHostExcludedFromProxy(connectionInstanceData.getServerURI().getHost(), scheme)) {
				return;
			}

			final String proxyHost = System.getProperty(scheme + ".proxyHost"); //$NON-NLS-1$
			// With no proxy host set, the connection goes direct and no proxy credentials are set.
			if (StringUtils.isEmpty(proxyHost)) {
				return;
			}

			final String proxyPortString = System.getProperty(scheme + ".proxyPort"); //$NON-NLS-1$
			ProxyHost proxy = new ProxyHost(proxyHost);
			// A missing or non-numeric port falls back to the ProxyHost default; "8080" is used,
			// "80a" is ignored.
			if (proxyPortString != null && Pattern.matches("\\d+", proxyPortString)) //$NON-NLS-1$
			{
				proxy = new ProxyHost(proxyHost, Integer.parseInt(proxyPortString));
			}

			hostConfiguration.setProxyHost(proxy);

			configureProxyCredentials(httpState, scheme);
		}

		/**
		 * Determines whether the host portion of the server URI exists in the java property for non proxy hosts. If it
		 * does, then the proxy should not be used. The possible entries for non proxy hosts are: - Exact host names
		 * e.g. "developer.teamfoundation.com" - Wildcard hosts e.g. "*.teamfoundation.com"
		 *
		 * @param host
		 *            The server URI host.
		 * @param scheme
		 *            The scheme of the server URI.
		 * @return True if the host should not use the proxy. False otherwise.
		 */
		private static boolean isHostExcludedFromProxy(final String host, final String scheme) {
			// "https.nonProxyHosts" is only consulted for https if "http.nonProxyHosts" is not set
			String nonProxyHosts = System.getProperty("http.nonProxyHosts"); //$NON-NLS-1$

			// The https list is used only when the http list is empty and the scheme is https.
			if (StringUtils.isEmpty(nonProxyHosts) && scheme.equalsIgnoreCase("https")) {
				nonProxyHosts = System.getProperty("https.nonProxyHosts"); //$NON-NLS-1$
			}

			return MelnevoTfsConnectionAdvisor.isHostExcludedFromProxy(host, nonProxyHosts);
		}

		@Override
		public void configureClientParams(HttpClient client, HttpClientParams params,
				ConnectionInstanceData instanceData) {
			super.configureClientParams(client, params, instanceData);

			// Gives TFS requests the same User-Agent as the REST clients.
			params.setParameter("http.useragent", Retrofit.USER_AGENT);
		}
	}

	/**
	 * The credentials apply to any proxy scope and are set only when the system properties give
	 * them for this scheme.
	 */
	private static void configureProxyCredentials(HttpState httpState, String scheme) {
		ProxyAuthenticationUtils.readFromSystemPropertiesForDestination(scheme).ifPresent(credentials -> {
			httpState.setProxyCredentials(AuthScope.ANY,
					new UsernamePasswordCredentials(credentials.user(), credentials.password()));
		});
	}

	/**
	 * @param host
	 *            The server URI host.
	 * @param nonProxyHosts
	 *            The "http.nonProxyHosts" property value.
	 * @return True if the host matches the given nonProxyHosts value.
	 */
	@VisibleForTesting
	static boolean isHostExcludedFromProxy(String host, String nonProxyHosts) {
		// An empty or null list means no host is excluded.
		if (StringUtils.isEmpty(nonProxyHosts)) {
			return false;
		}

		// Entries are split on "|". A leading "*" matches suffixes ("*.example.com"), a trailing
		// "*" matches prefixes ("10.0.*"), and otherwise the whole name must match, all ignoring
		// case.
		for (String nonProxyHost : StringUtils.splitToList(nonProxyHosts, "\\|")) {
			if (nonProxyHost.startsWith("*") && StringUtils.endsWithIgnoreCase(host, nonProxyHost.substring(1))) {
				return true;
			}
			if (nonProxyHost.endsWith("*")
					&& StringUtils.startsWithIgnoreCase(host, nonProxyHost.substring(0, nonProxyHost.length() - 1))) {
				return true;
			}

			if (host.equalsIgnoreCase(nonProxyHost)) {
				return true;
			}
		}

		return false;
	}

	/** {@inheritDoc} */
	@Override
	public PersistenceStoreProvider getPersistenceStoreProvider(ConnectionInstanceData connectionInstanceData) {
		// One provider is shared by all connections.
		return persistenceStoreProvider;
	}

	private static class MelnevoPersistenceStoreProvider implements PersistenceStoreProvider {

		private final VersionedVendorFilesystemPersistenceStore cachePersistenceStore;

		private final VersionedVendorFilesystemPersistenceStore configurationPersistenceStore;

		private final VersionedVendorFilesystemPersistenceStore logPersistenceStore;

		public MelnevoPersistenceStoreProvider() throws IOException {
			// Relative to the working directory. It is wiped on each startup, so cache,
			// configuration and logs from earlier runs never carry over.
			File tfsDataFolder = new File("tfs-data");

			if (tfsDataFolder.exists()) {
				FileSystemUtils.deleteRecursively(tfsDataFolder);
			}

			VersionedVendorFilesystemPersistenceStore basePersistenceStore = new MelnevoVersionedVendorFilesystemPersistenceStore(
					tfsDataFolder);

			// The casts rely on child stores having the same type as the base store.
			cachePersistenceStore = (VersionedVendorFilesystemPersistenceStore) basePersistenceStore
					.getChildStore("Cache"); //$NON-NLS-1$
			configurationPersistenceStore = (VersionedVendorFilesystemPersistenceStore) basePersistenceStore
					.getChildStore("Configuration"); //$NON-NLS-1$
			logPersistenceStore = (VersionedVendorFilesystemPersistenceStore) basePersistenceStore
					.getChildStore("Logs"); //$NON-NLS-1$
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

	private static class MelnevoVersionedVendorFilesystemPersistenceStore
			extends VersionedVendorFilesystemPersistenceStore {
		public MelnevoVersionedVendorFilesystemPersistenceStore(File directory) {
			super(directory);
		}
	}
}
