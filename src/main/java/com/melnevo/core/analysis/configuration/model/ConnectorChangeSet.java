package com.melnevo.core.analysis.configuration.model;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The set of connectors that changed in a configuration update. Only changed connectors need to be validated again.
 *
 * @param changedConnectorIdentifiers The identifiers of the changed connectors, or {@code null} if all connectors are
 *                                    to be treated as changed.
 */
public record ConnectorChangeSet(@Nullable Set<String> changedConnectorIdentifiers) {

	/** Change set in which every connector counts as changed, so all connectors are validated. */
	public static final ConnectorChangeSet ALL_CONNECTORS_CHANGED = new ConnectorChangeSet(null);

	/** Returns whether the connector with the given identifier changed and thus should be validated. */
	public boolean shouldValidate(String connectorIdentifier) {
		return changedConnectorIdentifiers == null || changedConnectorIdentifiers.contains(connectorIdentifier);
	}
}
