package com.melnevo.core.config;

import com.google.common.base.Splitter;

import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.solmerio.engine.core.configuration.ConfigurationException;

/**
 * How the server shares its data and work with other servers, read from the server configuration:
 * <ul>
 * <li><code>distribution.layer</code>: <code>local</code> (default, a single server) or <code>hazelcast</code> (a
 * cluster)</li>
 * <li><code>distribution.addresses</code>: comma-separated addresses (<code>host</code> or <code>host:port</code>) of
 * the cluster members to join or, in client mode, to connect to</li>
 * <li><code>distribution.public-address</code>: the address under which the other members reach this server, if it
 * differs from the local one (e.g. behind NAT)</li>
 * <li><code>distribution.client-mode</code>: <code>true</code> to connect to the cluster as a client instead of
 * becoming a member (default <code>false</code>)</li>
 * <li><code>distribution.kubernetes.*</code>: see {@link DistributionKubernetesConfiguration}</li>
 * </ul>
 */
public class DistributionConfiguration {

	private static final String LAYER_KEY = "distribution.layer";

	private static final String ADDRESSES_KEY = "distribution.addresses";

	private static final String PUBLIC_ADDRESS_KEY = "distribution.public-address";

	private static final String CLIENT_MODE_KEY = "distribution.client-mode";

	/** The ways of sharing data and work between servers. */
	public enum EDistributionLayer {

		/** A single server that shares nothing. */
		LOCAL,

		/** Servers that form a Hazelcast cluster. */
		HAZELCAST
	}

	private final EDistributionLayer layer;

	private final List<String> addresses;

	private final String publicAddress;

	private final boolean clientMode;

	private final DistributionKubernetesConfiguration kubernetesConfiguration;

	private DistributionConfiguration(EDistributionLayer layer, List<String> addresses, String publicAddress,
			boolean clientMode, DistributionKubernetesConfiguration kubernetesConfiguration) {
		this.layer = layer;
		this.addresses = addresses;
		this.publicAddress = publicAddress;
		this.clientMode = clientMode;
		this.kubernetesConfiguration = kubernetesConfiguration;
	}

	/** Reads the configuration from the given properties; missing keys take their defaults. */
	static DistributionConfiguration readFromProperties(Properties properties) throws ConfigurationException {
		String layer = properties.getProperty(LAYER_KEY, EDistributionLayer.LOCAL.name()).trim();
		EDistributionLayer distributionLayer;
		try {
			distributionLayer = EDistributionLayer.valueOf(layer.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			throw new ConfigurationException("Unknown distribution layer in " + LAYER_KEY + ": " + layer, e);
		}

		List<String> addresses = Splitter.on(',').trimResults().omitEmptyStrings()
				.splitToList(ServerConfiguration.readString(properties, ADDRESSES_KEY));
		return new DistributionConfiguration(distributionLayer, addresses,
				ServerConfiguration.readString(properties, PUBLIC_ADDRESS_KEY),
				ServerConfiguration.readBoolean(properties, CLIENT_MODE_KEY, false),
				DistributionKubernetesConfiguration.readFromProperties(properties));
	}

	/** Returns the way of sharing data and work with other servers. */
	public EDistributionLayer getLayer() {
		return layer;
	}

	/** Returns the addresses of the cluster members; empty if none are configured. */
	public List<String> getAddresses() {
		return addresses;
	}

	/** Returns the address under which the other members reach this server; empty if not set. */
	public String getPublicAddress() {
		return publicAddress;
	}

	/** Returns whether this server connects to the cluster as a client instead of becoming a member. */
	public boolean isClientMode() {
		return clientMode;
	}

	/** Returns the configuration of the Kubernetes discovery. */
	public DistributionKubernetesConfiguration getKubernetesConfiguration() {
		return kubernetesConfiguration;
	}
}
