package com.melnevo.core.config;

import java.util.Optional;

import org.solmerio.engine.persistence.config.DatabaseConfiguration;

/**
 * The part of the {@link ServerConfiguration} that describes the instance itself (its name, where it is reached and
 * where it keeps its data), handed to options, triggers and workers.
 */
public class InstanceConfiguration {

	private final String instanceName;

	private final String urlPrefix;

	private final Optional<Integer> httpPort;

	private final Optional<Integer> httpsPort;

	private final DatabaseConfiguration databaseConfiguration;

	/** Constructor. */
	InstanceConfiguration(String instanceName, String urlPrefix, Optional<Integer> httpPort,
			Optional<Integer> httpsPort, DatabaseConfiguration databaseConfiguration) {
		this.instanceName = instanceName;
		this.urlPrefix = urlPrefix;
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;
		this.databaseConfiguration = databaseConfiguration;
	}

	/** Returns the name of the instance; empty if not set. */
	public String getInstanceName() {
		return instanceName;
	}

	/** Returns the URL path prefix the instance is served under; empty if it is served at the root. */
	public String getUrlPrefix() {
		return urlPrefix;
	}

	/** Returns the HTTP port; empty if the instance serves no HTTP. */
	public Optional<Integer> getHttpPort() {
		return httpPort;
	}

	/** Returns the HTTPS port; empty if the instance serves no HTTPS. */
	public Optional<Integer> getHttpsPort() {
		return httpsPort;
	}

	/** Returns the configuration of the database the instance keeps its data in. */
	public DatabaseConfiguration getDatabaseConfiguration() {
		return databaseConfiguration;
	}
}
