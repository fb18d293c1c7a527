package com.melnevo.core.config;

import java.util.Properties;

import org.solmerio.engine.core.configuration.ConfigurationException;

/**
 * How the members of a distributed setup find each other through Kubernetes discovery, read from the server
 * configuration:
 * <ul>
 * <li><code>distribution.kubernetes.enabled</code>: <code>true</code> to discover the members through Kubernetes
 * (default <code>false</code>)</li>
 * <li><code>distribution.kubernetes.namespace</code>: the namespace to look for members in</li>
 * <li><code>distribution.kubernetes.service-name</code>: the service whose endpoints are the members</li>
 * <li><code>distribution.kubernetes.service-label-name</code>, <code>distribution.kubernetes.service-label-value</code>:
 * the label selecting the services whose endpoints are the members</li>
 * </ul>
 * The text values are empty when not set, leaving the choice to the discovery.
 */
public class DistributionKubernetesConfiguration {

	private static final String ENABLED_KEY = "distribution.kubernetes.enabled";

	private static final String NAMESPACE_KEY = "distribution.kubernetes.namespace";

	private static final String SERVICE_NAME_KEY = "distribution.kubernetes.service-name";

	private static final String SERVICE_LABEL_NAME_KEY = "distribution.kubernetes.service-label-name";

	private static final String SERVICE_LABEL_VALUE_KEY = "distribution.kubernetes.service-label-value";

	private final boolean enabled;

	private final String namespace;

	private final String serviceName;

	private final String serviceLabelName;

	private final String serviceLabelValue;

	private DistributionKubernetesConfiguration(boolean enabled, String namespace, String serviceName,
			String serviceLabelName, String serviceLabelValue) {
		this.enabled = enabled;
		this.namespace = namespace;
		this.serviceName = serviceName;
		this.serviceLabelName = serviceLabelName;
		this.serviceLabelValue = serviceLabelValue;
	}

	/** Reads the configuration from the given properties; missing keys take their defaults. */
	static DistributionKubernetesConfiguration readFromProperties(Properties properties)
			throws ConfigurationException {
		return new DistributionKubernetesConfiguration(ServerConfiguration.readBoolean(properties, ENABLED_KEY, false),
				ServerConfiguration.readString(properties, NAMESPACE_KEY),
				ServerConfiguration.readString(properties, SERVICE_NAME_KEY),
				ServerConfiguration.readString(properties, SERVICE_LABEL_NAME_KEY),
				ServerConfiguration.readString(properties, SERVICE_LABEL_VALUE_KEY));
	}

	/** Returns whether the members are discovered through Kubernetes. */
	public boolean isEnabled() {
		return enabled;
	}

	/** Returns the namespace to look for members in; empty if not set. */
	public String getNamespace() {
		return namespace;
	}

	/** Returns the name of the service whose endpoints are the members; empty if not set. */
	public String getServiceName() {
		return serviceName;
	}

	/** Returns the name of the label selecting the member services; empty if not set. */
	public String getServiceLabelName() {
		return serviceLabelName;
	}

	/** Returns the value of the label selecting the member services; empty if not set. */
	public String getServiceLabelValue() {
		return serviceLabelValue;
	}
}
