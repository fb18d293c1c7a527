/*
 * Holds a configuration error message together with the index of the connector it concerns,
 * written by Jackson under the keys "message" and "connectorIndex". Instances are created only
 * through from(), which takes the message from a ProjectConfigurationException.
 */
package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import org.jspecify.annotations.NonNull;

public class ConnectorValidationResult {

	private static final String MESSAGE_PROPERTY = "message";
	private static final String CONNECTOR_INDEX_PROPERTY = "connectorIndex";

	@JsonProperty(MESSAGE_PROPERTY)
	private final @NonNull String message;
	@JsonProperty(CONNECTOR_INDEX_PROPERTY)
	private final int connectorIndex;

	private ConnectorValidationResult(
			@JsonProperty(MESSAGE_PROPERTY) @NonNull String message,
			@JsonProperty(CONNECTOR_INDEX_PROPERTY) int connectorIndex) {
		this.message = message;
		this.connectorIndex = connectorIndex;
	}

	/**
	 * The index is stored exactly as given, with no range check.
	 */
	public static ConnectorValidationResult from(ProjectConfigurationException e, int connectorIndex) {
		return new ConnectorValidationResult(e.getMessage(), connectorIndex);
	}
}
