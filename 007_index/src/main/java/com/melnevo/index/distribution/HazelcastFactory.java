/*
 * Builds a Hazelcast instance from a DistributionConfiguration, either as a client or as a cluster
 * member. Client mode gets near-unbounded reconnect backoff, the configured addresses and optional
 * Kubernetes discovery. Member mode turns off multicast and AWS joining, uses TCP/IP joining only
 * when Kubernetes is off, and may first wait for a public address to resolve. Both paths share the
 * address check and the Kubernetes discovery setup, and the caller may only pass a HAZELCAST layer
 * configuration.
 */
package com.melnevo.index.distribution;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.config.ClientNetworkConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.DiscoveryConfig;
import com.hazelcast.config.DiscoveryStrategyConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.kubernetes.HazelcastKubernetesDiscoveryStrategyFactory;
import com.melnevo.core.config.DistributionConfiguration;
import com.melnevo.core.config.DistributionKubernetesConfiguration;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.concurrent.ThreadUtils;

/**
 * Creates hazelcast instances, by taking {@link DistributionConfiguration} into
 * account.
 */
public class HazelcastFactory {

	/** Time to wait in milliseconds for resolving the host. */
	private static final int RESOLVE_HOST_WAIT_MS = 6000;

	/** Number of times to retry resolving the host. */
	private static final int RESOLVE_HOST_TRIES = 10;

	/**
	 * Creates hazelcast instance, either as a client or as a cluster member,
	 * depending on the configuration.
	 */
	public static HazelcastInstance createHazelcastInstance(DistributionConfiguration configuration, Logger logger) {
		// Precondition: the assertion rejects any other distribution layer before any config is
		// built.
		CCSMAssert.isTrue(configuration.getLayer() == DistributionConfiguration.EDistributionLayer.HAZELCAST,
				"May only call with hazelcast configuration!");

		if (configuration.isClientMode()) {
			ClientConfig clientConfig = new ClientConfig();
			// Raising the maximum backoff to Integer.MAX_VALUE lets the wait between connection
			// retries keep growing instead of being capped.
			clientConfig.getConnectionStrategyConfig().getConnectionRetryConfig()
					.setMaxBackoffMillis(Integer.MAX_VALUE);

			ClientNetworkConfig networkConfig = clientConfig.getNetworkConfig();

			if (hasValidAddresses(configuration)) {
				networkConfig.setAddresses(configuration.getAddresses());
			}

			addDiscoveryStrategies(configuration, networkConfig.getDiscoveryConfig());

			return HazelcastClient.newHazelcastClient(clientConfig);
		}

		Config config = new Config();
		NetworkConfig networkConfig = config.getNetworkConfig();
		networkConfig.setReuseAddress(true);
		networkConfig.getJoin().getMulticastConfig().setEnabled(false);
		networkConfig.getJoin().getAwsConfig().setEnabled(false);
		// TCP/IP joining and Kubernetes discovery exclude each other here; with Kubernetes enabled
		// the member joins only through the discovery strategy added below.
		networkConfig.getJoin().getTcpIpConfig().setEnabled(!configuration.getKubernetesConfiguration().isEnabled());

		// A null or empty public address is skipped, so the member gets no explicit public
		// address.
		if (!StringUtils.isEmpty(configuration.getPublicAddress())) {
			waitResolveAndSetPublicAdress(configuration, networkConfig, logger);
		}

		if (hasValidAddresses(configuration)) {
			networkConfig.getJoin().getTcpIpConfig().setMembers(configuration.getAddresses());
			// Each configured member gets up to 60 seconds to answer a TCP/IP connection attempt.
			networkConfig.getJoin().getTcpIpConfig().setConnectionTimeoutSeconds(60);
		}

		if (configuration.getKubernetesConfiguration().isEnabled()) {
			// Hazelcast ignores join discovery strategies unless this property is true, so it must
			// go together with the strategy added by addDiscoveryStrategies.
			config.setProperty("hazelcast.discovery.enabled", "true");
		}

		addDiscoveryStrategies(configuration, networkConfig.getJoin().getDiscoveryConfig());

		return Hazelcast.newHazelcastInstance(config);
	}

	/**
	 * Tries up to RESOLVE_HOST_TRIES times to resolve the public address, sleeping
	 * RESOLVE_HOST_WAIT_MS after each failure, so startup can block for 10 × 6000 ms = 60 s; the
	 * sleep also follows the last failed try. The address is set only once it resolves, otherwise
	 * an error is logged and startup goes on without it.
	 */
	private static void waitResolveAndSetPublicAdress(DistributionConfiguration configuration,
			NetworkConfig networkConfig, Logger logger) {
		int tries = 0;
		boolean resolved = false;
		while (tries < RESOLVE_HOST_TRIES) {
			try {
				InetAddress.getByName(configuration.getPublicAddress());
				networkConfig.setPublicAddress(configuration.getPublicAddress());
				resolved = true;
				break;
			} catch (UnknownHostException e) {
				logger.info("Could not resolve '" + configuration.getPublicAddress() + "', retrying in "
						+ RESOLVE_HOST_WAIT_MS + "ms...");
				ThreadUtils.sleep(RESOLVE_HOST_WAIT_MS);
			}
			tries++;
		}

		if (!resolved) {
			logger.error("Could not resolve '" + configuration.getPublicAddress() + "'. Ignoring it...");
		}
	}

	/**
	 * True only when the list has an entry and the first one is non-empty; later entries are not
	 * inspected, so a list like ["", "host"] counts as having no addresses.
	 */
	private static boolean hasValidAddresses(DistributionConfiguration configuration) {
		return !configuration.getAddresses().isEmpty()
				&& !StringUtils.isEmpty(configuration.getAddresses().get(0));
	}

	/**
	 * Add the discovery strategies as per the given configuration.
	 */
	private static void addDiscoveryStrategies(DistributionConfiguration configuration,
			DiscoveryConfig discoveryConfig) {
		// Adds nothing when Kubernetes is disabled; otherwise each property is set only when
		// non-empty, so blank settings are left out rather than passed as empty strings.
		DistributionKubernetesConfiguration kubernetesConfiguration = configuration.getKubernetesConfiguration();
		if (kubernetesConfiguration.isEnabled()) {
			DiscoveryStrategyConfig strategyConfig = new DiscoveryStrategyConfig(
					new HazelcastKubernetesDiscoveryStrategyFactory());
			addPropertyIfNotEmpty(strategyConfig, "namespace", kubernetesConfiguration.getNamespace());
			addPropertyIfNotEmpty(strategyConfig, "service-name", kubernetesConfiguration.getServiceName());
			addPropertyIfNotEmpty(strategyConfig, "service-label-name",
					kubernetesConfiguration.getServiceLabelName());
			addPropertyIfNotEmpty(strategyConfig, "service-label-value",
					kubernetesConfiguration.getServiceLabelValue());
			discoveryConfig.addDiscoveryStrategyConfig(strategyConfig);
		}
	}

	private static void addPropertyIfNotEmpty(DiscoveryStrategyConfig strategyConfig, String key,
			String value) {
		if (!StringUtils.isEmpty(value)) {
			strategyConfig.addProperty(key, value);
		}
	}

}
