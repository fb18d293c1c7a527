package com.melnevo.index.repository.status;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents the last known {@link EConnectorStatus} of a connector with {@link #lastSuccess} and
 * {@link #lastAttempt} unix timestamps. Stored within a {@link ProjectConnectorStatusIndex}. Connector has no
 * {@link #lastSuccess} until it had any success.
 */
@IndexValueClass
public class ProjectConnectorStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String CONNECTOR_IDENTIFIER_PROPERTY = "connectorIdentifier";
	private static final String STATUS_PROPERTY = "status";
	private static final String LAST_SUCCESS_PROPERTY = "lastSuccess";
	private static final String LAST_ATTEMPT_PROPERTY = "lastAttempt";
	private static final String ERROR_MESSAGE_PROPERTY = "errorMessage";

	@JsonProperty(CONNECTOR_IDENTIFIER_PROPERTY)
	private final String connectorIdentifier;

	@JsonProperty(STATUS_PROPERTY)
	private final EConnectorStatus status;

	@JsonProperty(LAST_SUCCESS_PROPERTY)
	private final @Nullable Long lastSuccess;

	@JsonProperty(LAST_ATTEMPT_PROPERTY)
	private final @Nullable Long lastAttempt;

	@JsonProperty(ERROR_MESSAGE_PROPERTY)
	private final @Nullable String errorMessage;

	@JsonCreator
	public ProjectConnectorStatus(
			@JsonProperty(CONNECTOR_IDENTIFIER_PROPERTY) String connectorIdentifier,
			@JsonProperty(STATUS_PROPERTY) EConnectorStatus status,
			@JsonProperty(LAST_SUCCESS_PROPERTY) @Nullable Long lastSuccess,
			@JsonProperty(LAST_ATTEMPT_PROPERTY) @Nullable Long lastAttempt,
			@JsonProperty(ERROR_MESSAGE_PROPERTY) @Nullable String errorMessage) {
		// The identifier is the key in ProjectConnectorStatusIndex, so an empty one is rejected at
		// construction and also on JSON deserialisation.
		CCSMAssert.isNotEmpty(connectorIdentifier, "Connector identifier must not be empty");
		this.connectorIdentifier = connectorIdentifier;
		this.status = status;
		// Null until the connector has had a HEALTHY update; storeConnectorStatus carries it
		// forward from the previous status otherwise.
		this.lastSuccess = lastSuccess;
		// Epoch milliseconds of the latest stored update, whatever its outcome.
		this.lastAttempt = lastAttempt;
		this.errorMessage = errorMessage;
	}

	public EConnectorStatus getStatus() {
		return status;
	}

	@Nullable
	public Long getLastSuccess() {
		return lastSuccess;
	}

	@Nullable
	public Long getLastAttempt() {
		return lastAttempt;
	}

	@Nullable
	public String getErrorMessage() {
		return errorMessage;
	}

	public String getConnectorIdentifier() {
		return connectorIdentifier;
	}

	/**
	 * Possible states a project connector can have, each with a different {@link #priority}. Connector status can be
	 * overridden but only due to certain rules (see {@link ProjectConnectorStatusIndex#PROHIBITED_OVERRIDES}).
	 */
	@ExportToTypeScript
	@IndexValueClass
	public enum EConnectorStatus {

		/**
		 * Connector passed all its check.
		 */
		HEALTHY(0),
		/**
		 * Connector has done an attempt at updating repository data and has failed
		 */
		ERROR(4),
		/**
		 * Connector could raise warnings, e.g. if it processed older data, or similar.
		 */
		WARNING(3),
		/**
		 * Connector has recently been initialized and has not yet run an update attempt.
		 */
		INIT(1),
		/**
		 * Connector was not yet asked to check its connection
		 */
		UNKNOWN(2);

		private final int priority;

		EConnectorStatus(int priority) {
			this.priority = priority;
		}

		/**
		 * Priority of status.
		 */
		public int getPriority() {
			return priority;
		}
	}

	@Override
	public String toString() {
		return "connector='" + connectorIdentifier + '\'' + ", status=" + status + ", lastSuccess=" + lastSuccess
				+ ", lastAttempt=" + lastAttempt + ", errorMessage='" + errorMessage + '\'';
	}
}
