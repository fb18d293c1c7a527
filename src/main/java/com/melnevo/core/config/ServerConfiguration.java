package com.melnevo.core.config;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.configuration.ConfigurationException;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.persistence.config.DatabaseConfiguration;

/**
 * The configuration of the server, read from the server configuration file (<code>melnevo.properties</code>):
 * <ul>
 * <li><code>server.port</code>: the HTTP port (default 8080); an empty value serves no HTTP</li>
 * <li><code>server.https-port</code>: the HTTPS port; no HTTPS when not set</li>
 * <li><code>server.keystore-path</code>: the key store (JKS or PKCS12) holding the HTTPS certificate; required with
 * <code>server.https-port</code></li>
 * <li><code>server.keystore-password</code>: the password of the key store; none when not set</li>
 * <li><code>server.certificate-alias</code>: the alias of the HTTPS certificate in the key store (default
 * <code>melnevo</code>)</li>
 * <li><code>server.bind-hostname</code>: the host name or address the server binds to; all interfaces when not
 * set</li>
 * <li><code>server.url-prefix</code>: the URL path prefix the server is served under; the root when not set</li>
 * <li><code>server.instance-name</code>: the name of this instance, e.g. in backup paths and metrics; empty when not
 * set</li>
 * <li><code>server.service-log-level</code>: the least severe level of service calls written to the service log
 * (<code>off</code>, <code>trace</code>, <code>debug</code>, <code>info</code>, <code>warn</code>,
 * <code>error</code>, <code>fatal</code>; default <code>info</code>)</li>
 * <li><code>server.service-log-include-users</code>: <code>true</code> to name the user in the service log (default
 * <code>false</code>)</li>
 * <li><code>engine.workers</code>: the number of workers running analysis jobs (default 1)</li>
 * <li><code>database.*</code>: see {@link DatabaseConfiguration}</li>
 * <li><code>distribution.*</code>: see {@link DistributionConfiguration}</li>
 * </ul>
 * Boolean values must be <code>true</code> or <code>false</code>; values are trimmed.
 */
public class ServerConfiguration {

	private static final String HTTP_PORT_KEY = "server.port";

	private static final String HTTPS_PORT_KEY = "server.https-port";

	private static final String KEY_STORE_PATH_KEY = "server.keystore-path";

	private static final String KEY_STORE_PASSWORD_KEY = "server.keystore-password";

	private static final String CERTIFICATE_ALIAS_KEY = "server.certificate-alias";

	private static final String BIND_HOSTNAME_KEY = "server.bind-hostname";

	private static final String URL_PREFIX_KEY = "server.url-prefix";

	private static final String INSTANCE_NAME_KEY = "server.instance-name";

	private static final String SERVICE_LOG_LEVEL_KEY = "server.service-log-level";

	private static final String SERVICE_LOG_INCLUDE_USERS_KEY = "server.service-log-include-users";

	private static final String NUM_WORKERS_KEY = "engine.workers";

	private static final int DEFAULT_HTTP_PORT = 8080;

	private static final String DEFAULT_CERTIFICATE_ALIAS = "melnevo";

	private static final int DEFAULT_NUM_WORKERS = 1;

	private final Optional<Integer> httpPort;

	private final Optional<Integer> httpsPort;

	private final @Nullable String keyStorePath;

	private final @Nullable String keyStorePassword;

	private final String certificateAlias;

	private final @Nullable String bindHostname;

	private final String urlPrefix;

	private final String instanceName;

	private final ELogLevel serviceLogLevel;

	private final boolean serviceLogIncludeUsers;

	private final int numWorkers;

	private final DatabaseConfiguration databaseConfiguration;

	private final DistributionConfiguration distributionConfiguration;

	private ServerConfiguration(Properties properties) throws ConfigurationException {
		String httpPortValue = properties.getProperty(HTTP_PORT_KEY, String.valueOf(DEFAULT_HTTP_PORT)).trim();
		httpPort = httpPortValue.isEmpty() ? Optional.empty() : Optional.of(parseInt(HTTP_PORT_KEY, httpPortValue));
		httpsPort = readOptionalInt(properties, HTTPS_PORT_KEY);
		keyStorePath = readOptionalString(properties, KEY_STORE_PATH_KEY);
		if (httpsPort.isPresent() && keyStorePath == null) {
			throw new ConfigurationException(HTTPS_PORT_KEY + " needs a key store in " + KEY_STORE_PATH_KEY);
		}
		keyStorePassword = readOptionalString(properties, KEY_STORE_PASSWORD_KEY);
		certificateAlias = properties.getProperty(CERTIFICATE_ALIAS_KEY, DEFAULT_CERTIFICATE_ALIAS).trim();
		bindHostname = readOptionalString(properties, BIND_HOSTNAME_KEY);
		urlPrefix = readString(properties, URL_PREFIX_KEY);
		instanceName = readString(properties, INSTANCE_NAME_KEY);

		String level = properties.getProperty(SERVICE_LOG_LEVEL_KEY, ELogLevel.INFO.name()).trim();
		try {
			serviceLogLevel = ELogLevel.valueOf(level.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			throw new ConfigurationException("Unknown log level in " + SERVICE_LOG_LEVEL_KEY + ": " + level, e);
		}
		serviceLogIncludeUsers = readBoolean(properties, SERVICE_LOG_INCLUDE_USERS_KEY, false);
		numWorkers = parseInt(NUM_WORKERS_KEY,
				properties.getProperty(NUM_WORKERS_KEY, String.valueOf(DEFAULT_NUM_WORKERS)).trim());
		databaseConfiguration = DatabaseConfiguration.readFromProperties(properties);
		distributionConfiguration = DistributionConfiguration.readFromProperties(properties);
	}

	/**
	 * Reads the configuration from the given properties (the content of the server configuration file); missing
	 * keys take their defaults.
	 *
	 * @throws ConfigurationException
	 *             if a value cannot be parsed or HTTPS is configured without a key store.
	 */
	public static ServerConfiguration readFromProperties(Properties properties) throws ConfigurationException {
		return new ServerConfiguration(properties);
	}

	/** Returns the value of the given key, trimmed; empty if not set. */
	static String readString(Properties properties, String key) {
		return properties.getProperty(key, "").trim();
	}

	/** Returns the value of the given key, trimmed; {@code null} if not set or empty. */
	private static @Nullable String readOptionalString(Properties properties, String key) {
		String value = readString(properties, key);
		if (value.isEmpty()) {
			return null;
		}
		return value;
	}

	/** Returns the number given by the key; empty if not set or empty. */
	private static Optional<Integer> readOptionalInt(Properties properties, String key)
			throws ConfigurationException {
		String value = readOptionalString(properties, key);
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(parseInt(key, value));
	}

	private static int parseInt(String key, String value) throws ConfigurationException {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new ConfigurationException("Invalid number in " + key + ": " + value, e);
		}
	}

	/** Returns the boolean given by the key ({@code true} or {@code false}, any case), or the default if not set. */
	static boolean readBoolean(Properties properties, String key, boolean defaultValue)
			throws ConfigurationException {
		String value = readString(properties, key);
		if (value.isEmpty()) {
			return defaultValue;
		}
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
			return Boolean.parseBoolean(value);
		}
		throw new ConfigurationException("Expected true or false in " + key + ": " + value);
	}

	/** Returns the part of this configuration that describes the instance itself. */
	public InstanceConfiguration toInstanceConfiguration() {
		return new InstanceConfiguration(instanceName, urlPrefix, httpPort, httpsPort, databaseConfiguration);
	}

	/** Returns whether the server serves HTTP. */
	public boolean isHttpConfigured() {
		return httpPort.isPresent();
	}

	/** Returns the HTTP port; only call if {@link #isHttpConfigured()}. */
	public int getHttpPort() {
		return httpPort.orElseThrow();
	}

	/** Returns whether the server serves HTTPS. */
	public boolean isHttpsConfigured() {
		return httpsPort.isPresent();
	}

	/** Returns the HTTPS port; only call if {@link #isHttpsConfigured()}. */
	public int getHttpsPort() {
		return httpsPort.orElseThrow();
	}

	/** Returns the path of the key store holding the HTTPS certificate; {@code null} if HTTPS is not configured. */
	public @Nullable String getKeyStorePath() {
		return keyStorePath;
	}

	/** Returns the alias of the HTTPS certificate in the key store. */
	public String getCertificateAlias() {
		return certificateAlias;
	}

	/**
	 * Loads the key store holding the HTTPS certificate, whatever its type; only call if
	 * {@link #isHttpsConfigured()}.
	 */
	public KeyStore loadHttpsKeyStore() throws IOException, KeyStoreException {
		char[] password = null;
		if (keyStorePassword != null) {
			password = keyStorePassword.toCharArray();
		}
		try {
			return KeyStore.getInstance(new File(keyStorePath), password);
		} catch (GeneralSecurityException e) {
			throw new KeyStoreException("Cannot load key store " + keyStorePath + ": " + e.getMessage(), e);
		}
	}

	/** Returns the host name or address the server binds to; {@code null} for all interfaces. */
	public @Nullable String getBindHostname() {
		return bindHostname;
	}

	/** Returns the URL path prefix the server is served under; empty if it is served at the root. */
	public String getUrlPrefix() {
		return urlPrefix;
	}

	/** Returns the name of this instance; empty if not set. */
	public String getInstanceName() {
		return instanceName;
	}

	/** Returns the least severe level of service calls written to the service log. */
	public ELogLevel getServiceLogLevel() {
		return serviceLogLevel;
	}

	/** Returns whether the service log names the user of a call. */
	public boolean isServiceLogIncludeUsers() {
		return serviceLogIncludeUsers;
	}

	/** Returns the number of workers running analysis jobs. */
	public int getNumWorkers() {
		return numWorkers;
	}

	/** Returns the configuration of the database. */
	public DatabaseConfiguration getDatabaseConfiguration() {
		return databaseConfiguration;
	}

	/** Returns how the server shares its data and work with other servers. */
	public DistributionConfiguration getDistributionConfiguration() {
		return distributionConfiguration;
	}
}
