package com.melnevo.core.tfs;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.webservices.IIdentityManagementService2;
import com.microsoft.tfs.core.httpclient.Credentials;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.microsoft.tfs.util.shutdown.ShutdownManager;
import com.melnevo.core.accounts.ExternalAccount;

import java.io.File;
import java.net.URI;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.solmerio.engine.core.util.NativeLibUtil;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Default implementation of {@link ITfsConnection} based on the native client
 * supplied by Microsoft.
 */
class TfsConnection implements ITfsConnection {

	static {
		// Runs when the class is loaded, so the native library path and log levels are set before
		// any TFS object is created.
		initializeTfsLibrary();
	}

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Guarded by the class lock. The shared TFS shutdown runs when this count returns to 0.
	 */
	private static int openTfsConnections = 0;

	private final TFSTeamProjectCollection connection;

	private boolean closed = false;

	/**
	 * Creates a new TFS connection with the given credentials.
	 * 
	 * @throws TfsException
	 *             if the connection creation failed.
	 */
	TfsConnection(@NonNull ExternalAccount externalAccount) throws TfsException {
		this(URI.create(externalAccount.uri), createTfsCredentials(externalAccount));
	}

	/**
	 * Private constructor.
	 *
	 * @param serverAddress the address of the TFS server.
	 * @param credentials   the credentials used for the connection.
	 */
	private TfsConnection(URI serverAddress, Credentials credentials) throws TfsException {
		try {
			synchronized (TfsConnection.class) {
				// Incremented before the connection attempt. A failure calls close(), and its
				// finally block takes the count back down.
				openTfsConnections++;
				LOGGER.debug("Creating new TFSTeamProjectCollection to " + serverAddress);
				LOGGER.debug("#open connections: " + openTfsConnections);
				connection = new TFSTeamProjectCollection(serverAddress, credentials,
						MelnevoTfsConnectionAdvisor.getInstance());
			}
		} catch (Exception e) {
			LOGGER.error("Failed to create new TFSTeamProjectCollection with " + openTfsConnections +
					" currently open TFS connections. Closing connection.");
			// The connection field is still null here, so close() only adjusts the counter and may
			// trigger shutdown.
			close();
			throw new TfsException(e);
		}
	}

	@Override
	public ITfsVersionControlClient versionControl() throws TfsException {
		if (closed) {
			throw new TfsException("Connection is already closed.");
		}
		return new TfsVersionControlClient(getVersionControlClient());
	}

	@Override
	public ITfsIdentityClient identity() throws TfsException {
		if (closed) {
			throw new TfsException("Connection is already closed.");
		}
		return new TfsIdentityClient(getIdentityManagementServiceClient());
	}

	/**
	 * When a username is provided, create a username password credential.
	 * Otherwise, the password is used as a personal access token.
	 */
	private static Credentials createTfsCredentials(ExternalAccount externalAccount) {
		// An empty or null username means the password is treated as a personal access token.
		if (StringUtils.isEmpty(externalAccount.username)) {
			return new UsernamePasswordCredentials.PatCredentials(externalAccount.password);
		}
		return new UsernamePasswordCredentials(externalAccount.username, externalAccount.password);
	}

	@Override
	public void close() throws TfsException {
		// Makes close idempotent so the counter drops only once per connection.
		if (closed) {
			return;
		}
		closed = true;
		LOGGER.debug("Attempting to close TFS connection: " + connection);
		try {
			// Closed before the collection itself, and its failures only get logged, so closing
			// the collection is still attempted.
			closeConfigurationServer();
			if (connection != null) {
				LOGGER.debug("Closing connection");
				connection.close();
			}
		} catch (Exception e) {
			throw new TfsException(e);
		} finally {
			// Runs even when closing throws, so the count stays balanced.
			synchronized (TfsConnection.class) {
				openTfsConnections--;

				LOGGER.debug("#open connections: " + openTfsConnections);

				if (openTfsConnections == 0) {
					LOGGER.debug("Calling shutdown");

					// Shuts down shared TFS library state. A connection opened afterwards relies
					// on the library starting again.
					ShutdownManager.getInstance().shutdown();
				}
			}
		}
	}

	/**
	 * Closes the configuration server of the connection. Exceptions during closing
	 * are only logged.
	 */
	private void closeConfigurationServer() {
		try {
			if (connection != null) {
				LOGGER.debug("Closing configuration server");
				connection.getConfigurationServer().close();
			}
		} catch (Exception e) {
			LOGGER.debug("Exception when trying to close configuration server: " + e.getMessage(), e);
		}
	}

	/**
	 * Gets a TFS version control client from the connection.
	 * 
	 * @return The TFS version control client.
	 * @see com.microsoft.tfs.core.TFSConnection#getVersionControlClient()
	 */
	private VersionControlClient getVersionControlClient() throws TfsException {
		try {
			return connection.getVersionControlClient();
		} catch (RuntimeException e) {
			throw new TfsException(e);
		}
	}

	/**
	 * Gets a TFS identity management service client from the connection.
	 * 
	 * @return The TFS identity management service client.
	 */
	private IIdentityManagementService2 getIdentityManagementServiceClient() throws TfsException {
		try {
			return (IIdentityManagementService2) connection.getClient(IIdentityManagementService2.class);
		} catch (RuntimeException e) {
			throw new TfsException(e);
		}
	}

	/**
	 * TFS requires the java native interface libraries for using its SDK.
	 * This method initializes it so that it can work and sets the log levels
	 * to avoid unnecessary verbose error messages for TFS internal errors.
	 */
	private static void initializeTfsLibrary() {
		// The TFS SDK finds its native libraries through this system property.
		File tfsLibs = NativeLibUtil.getNative("tfs");
		System.setProperty("com.microsoft.tfs.jni.native.base-directory", tfsLibs.getAbsolutePath());
		Configurator.setLevel("com.microsoft.tfs", Level.WARN);
		Configurator.setLevel("com.microsoft.tfs.core.TFSConnection", Level.ERROR);
		// Suppress rather aggressive logging
		Configurator.setLevel("httpclient.wire", Level.WARN);
	}
}
