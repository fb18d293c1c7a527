package com.melnevo.core.log.service;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.LogEntryIdentifier;

import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * A log entry for a Melnevo service request that triggered at least one
 * critical event, i.e. a fatal or error logging event.
 */
@IndexValueClass
public class ShortCriticalEventServiceLog extends ShortServiceLog {
	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Property name of the eventMessage field */
	private static final String EVENT_MESSAGE_PROPERTY_NAME = "eventMessage";

	/** Property name of the rollbackId field */
	private static final String ROLLBACK_ID_PROPERTY_NAME = "rollbackId";
	/**
	 * Event message of the first critical event, null if the communication to the
	 * backend off-loaded the details or if there was no fatal/error event
	 * triggered.
	 */
	@JsonProperty(EVENT_MESSAGE_PROPERTY_NAME)
	private final String eventMessage;

	/**
	 * The overwrite ID of the rollback event that caused this critical event, or
	 * <code>null</code> if no revision was rolled back.
	 */
	@JsonProperty(ROLLBACK_ID_PROPERTY_NAME)
	private final @Nullable UUID rollbackId;

	/** Constructor */
	public ShortCriticalEventServiceLog(LogEntryIdentifier id, String target,
										String httpMethod, String username, String eventMessage, String parameters,
										int debugCount, int fatalCount, int errorCount, int warningCount,
										InternalProjectId projectName, UUID rollbackId) {
		super(id, target, httpMethod, username, parameters, debugCount,
				fatalCount, errorCount, warningCount, projectName);
		// The message is rewritten before storing, so the stored text has any timestamps shown as
		// dates rather than the raw message passed in.
		this.eventMessage = formatTimestampsAsDates(eventMessage);

		// May be null when no revision was rolled back; readers must go through getRollbackId and
		// expect null.
		this.rollbackId = rollbackId;
	}

	/** Constructor used for deserialization. */
	@JsonCreator
	@VisibleForTesting
	protected ShortCriticalEventServiceLog(
			@JsonProperty("id") LogEntryIdentifier id,
			@JsonProperty(ShortServiceLog.TARGET_PROPERTY_NAME) String target,
			@JsonProperty(ShortServiceLog.HTTP_METHOD_PROPERTY_NAME) String httpMethod,
			@JsonProperty(ShortServiceLog.USERNAME_PROPERTY_NAME) String username,
			@JsonProperty(EVENT_MESSAGE_PROPERTY_NAME) String eventMessage,
			@JsonProperty(ShortServiceLog.PARAMETERS_PROPERTY_NAME) String parameters,
			@JsonProperty("debugCount") int debugCount,
			@JsonProperty("fatalCount") int fatalCount,
			@JsonProperty("errorCount") int errorCount,
			@JsonProperty("warningCount") int warningCount,
			@JsonProperty("projectName") PublicProjectId projectId,
			@JsonProperty(ROLLBACK_ID_PROPERTY_NAME) UUID rollbackId) {
		// Deserialization passes through formatTimestampsAsDates again, so stored messages are
		// formatted a second time when read back.
		super(id, target, httpMethod, username, parameters, debugCount,
				fatalCount, errorCount, warningCount, projectId);
		this.eventMessage = formatTimestampsAsDates(eventMessage);
		this.rollbackId = rollbackId;
	}

	/** Constructor */
	public ShortCriticalEventServiceLog(ShortServiceLog criticalService,
										String eventMessage, InternalProjectId projectId, UUID rollbackId) {
		// Copies every field of the given entry but replaces its project with projectId, so the
		// short entry can be re-filed under another project.
		super(criticalService.getId(), criticalService.getTarget(),
				criticalService.httpMethod, criticalService.username,
				criticalService.parameters, criticalService.getDebugCount(),
				criticalService.getFatalCount(), criticalService.getErrorCount(),
				criticalService.getWarningCount(), projectId);
		this.eventMessage = formatTimestampsAsDates(eventMessage);
		this.rollbackId = rollbackId;
	}

	/**
	 * Returns the event message of the first critical event, <code>null</code> if
	 * the communication to the backend off-loaded the details or if there was no
	 * fatal/error event triggered.
	 */
	public String getEventMessage() {
		return eventMessage;
	}

	/**
	 * Returns the overwrite ID of the rollback event that caused this critical
	 * event, or <code>null</code> if no revision was rolled back.
	 */
	public @Nullable UUID getRollbackId() {
		return rollbackId;
	}

	/** {@inheritDoc} */
	@Override
	protected Stream<String> getFilterCriteria() {
		// A null rollback ID becomes an empty string so the filter stream holds no null for it;
		// eventMessage itself may still be null.
		return Stream.concat(super.getFilterCriteria(),
				Stream.of(eventMessage, Optional.ofNullable(rollbackId).map(UUID::toString).orElse("")));
	}

	/** {@inheritDoc} */
	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);
		// A null rollback ID prints as "(null)" because StringBuilder appends null literally.
		builder.append(eventMessage).append(" (").append(rollbackId)
				.append(") ");
	}
}
