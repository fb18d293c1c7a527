/*
 * Wraps a TFS team project collection that is built with the shared advisor, and keeps a
 * class-wide count of open connections under the class lock. When the count returns to zero, it
 * shuts the TFS library down through its ShutdownManager. A static initializer points the library
 * at its native libraries and lowers its log levels before any connection is made. Static helpers
 * check credentials and paths by turning runtime failures into ConnectorValidationException.
 */
package com.melnevo.core.tfs;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.webservices.IIdentityManagementService2;
import com.microsoft.tfs.core.httpclient.Credentials;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.microsoft.tfs.util.shutdown.ShutdownManager;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;

import java.io.File;
import java.net.URI;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.solmerio.engine.core.util.NativeLibUtil;
import org.solmerio.lib.commons.string.StringUtils;

public class TfsConnection implements AutoCloseable {

	private static final Logger LOGGER;

	/**
	 * Guarded by the TfsConnection class lock in both the constructor and close.
	 */
	private static int openTfsConnections;

	static {
		// Must run before the TFS classes are used, so that the native library directory property
		// is already set when they load.
		initializeTfsLibrary();
		LOGGER = LogManager.getLogger();
		openTfsConnections = 0;
	}

	private final TFSTeamProjectCollection connection;

	/**
	 * Set on the first close, so that repeated calls do not decrement the counter twice.
	 */
	private boolean closed = false;

	private TfsConnection(URI serverAddress, Credentials credentials) throws TfsException {
		try {
			// The increment and the collection construction share one lock. Connections are
			// therefore built one at a time, and a close in another thread cannot drop the count
			// to zero between the two steps.
			synchronized (TfsConnection.class) {
				openTfsConnections++;
				LOGGER.debug("Creating new TFSTeamProjectCollection to " + serverAddress);
				LOGGER.debug("#open connections: " + openTfsConnections);
				connection = new TFSTeamProjectCollection(serverAddress, credentials,
						MelnevoTfsConnectionAdvisor.getInstance());
			}
		} catch (Exception e) {
			LOGGER.error("Failed to create new TFSTeamProjectCollection with " + openTfsConnections + " currently open TFS connections. Closing connection.");
			// Balances the increment above. The collection field is still null here, so close only
			// decrements the count and may shut the library down.
			close();
			throw new TfsException(e);
		}
	}

	public TfsConnection(ExternalCredentials externalCredentials) throws TfsException {
		// URI.create throws IllegalArgumentException for a malformed URI before the private
		// constructor runs, so the counter is not touched.
		this(URI.create(externalCredentials.uri), createTfsCredentials(externalCredentials));
	}

	private static Credentials createTfsCredentials(
			ExternalCredentials externalCredentials) {
		// An empty or null username selects token credentials that use the password as the token.
		// Otherwise the username and password are sent as a pair.
		if (StringUtils.isEmpty(externalCredentials.username)) {
			return new UsernamePasswordCredentials.PatCredentials(externalCredentials.password);
		} else {
			return new UsernamePasswordCredentials(externalCredentials.username, externalCredentials.password);
		}
	}

	@Override
	public void close() throws TfsException {
		if (closed) {
			// ignore repeated calls, e.g. after a failed construction.
			return;
		}
		closed = true;

		LOGGER.debug("Attempting to close TFS connection: " + connection);
		try {
			// The configuration server is closed first and any failure there is swallowed, so the
			// collection itself is still closed.
			closeConfigurationServer();
			if (connection != null) {
				LOGGER.debug("Closing connection");
				connection.close();
			}
		} catch (Exception e) {
			throw new TfsException(e);
		} finally {
			// make sure we register shutdown even when an exception occurred
			synchronized (TfsConnection.class) {
				// Runs even when closing throws, so a failed close still releases its count. Only
				// the call that brings the count to 0 triggers library shutdown.
				openTfsConnections--;
				LOGGER.debug("#open connections: " + openTfsConnections);
				if (openTfsConnections == 0) {
					// shut down the TFS library as soon as no connection is open anymore.
					LOGGER.debug("Calling shutdown");
					ShutdownManager.getInstance().shutdown();
				}
			}
		}
	}


	/**
	 * Tries to close the configuration server of the {@link TFSTeamProjectCollection} instance. Any exception is
	 * logged and ignored, so this method never fails.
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


	public VersionControlClient getVersionControlClient() throws TfsException {
		try {
			return connection.getVersionControlClient();
		} catch (RuntimeException e) {
			throw new TfsException(e);
		}
	}

	public IIdentityManagementService2 getIdentityManagementServiceClient() throws TfsException {
		try {
			// The cast relies on getClient returning an instance of the requested class.
			return (IIdentityManagementService2) connection.getClient(IIdentityManagementService2.class);
		} catch (RuntimeException e) {
			throw new TfsException(e);
		}
	}

	public static void validateAccess(VersionControlClient versionControlClient) throws ConnectorValidationException {
		try {
			// ensureAuthenticated checks the credentials, and the changeset query then exercises a
			// real server call with them.
			versionControlClient.getConnection().ensureAuthenticated();
			versionControlClient.getLatestChangesetID();
		} catch (RuntimeException e) {
			throw new ConnectorValidationException(e);
		}
	}

	public static void validatePathSuffix(VersionControlClient versionControlClient,
										  String pathSuffix) throws ConnectorValidationException {
		try {
			// Any runtime failure from looking up the item is reported as a validation failure.
			versionControlClient.getItem(pathSuffix);
		} catch (RuntimeException e) {
			throw new ConnectorValidationException(e);
		}
	}

	private static void initializeTfsLibrary() {
		File tfsLibs = NativeLibUtil.getNativeLib("tfs");
		System.setProperty("com.microsoft.tfs.jni.native.base-directory", tfsLibs.getAbsolutePath());

		// Keeps library logging at WARN, its connection class at ERROR, and HTTP wire logging at
		// WARN.
		Configurator.setLevel("com.microsoft.tfs", Level.WARN);
		Configurator.setLevel("com.microsoft.tfs.core.TFSConnection", Level.ERROR);
		Configurator.setLevel("httpclient.wire", Level.WARN);
	}
}
