package com.melnevo.index.merge_request.webhook_health;

import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

/**
 * Enum containing connectors for which webhook health checks are currently implemented.
 */
public enum EWebhookMonitoredConnector {
	/**
	 * Only connectors listed here are monitored; fromConnectorType returns empty for all others.
	 */
	ARTIFICIAL_MERGE_REQUEST(ERepositoryConnector.ARTIFICIAL_MERGE_REQUEST,
			EnumSet.of(ECcpWebhookEventType.PUSH_EVENT, ECcpWebhookEventType.MERGE_REQUEST_EVENT)),
	BITBUCKET_SERVER(ERepositoryConnector.BITBUCKET_SERVER,
			EnumSet.of(ECcpWebhookEventType.PUSH_EVENT, ECcpWebhookEventType.MERGE_REQUEST_EVENT));

	/** Type of the CCP connector. */
	private final ERepositoryConnector connectorType;

	/** Webhook event types that we expect. */
	private final EnumSet<ECcpWebhookEventType> expectedEventTypes;

	EWebhookMonitoredConnector(ERepositoryConnector connectorType, EnumSet<ECcpWebhookEventType> expectedEventTypes) {
		this.connectorType = connectorType;
		this.expectedEventTypes = expectedEventTypes;
	}

	/**
	 * Returns the instance of {@link EWebhookMonitoredConnector} for the given connector type or {@link Optional#empty}
	 * if the given connector is not monitored in terms of webhooks.
	 */
	public static Optional<EWebhookMonitoredConnector> fromConnectorType(ERepositoryConnector connectorType) {
		// Linear scan over the few constants. The first constant matching the connector type wins.
		for (EWebhookMonitoredConnector monitored : values()) {
			if (monitored.connectorType == connectorType) {
				return Optional.of(monitored);
			}
		}
		return Optional.empty();
	}

	/** Returns the webhook event types we expect for this connector. */
	public Set<ECcpWebhookEventType> getExpectedEventTypes() {
		// Returns the internal EnumSet itself, so callers must not modify it.
		return expectedEventTypes;
	}
}
