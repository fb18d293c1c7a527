/*
 * Service log summary for a critical event. It copies the identifying request data and counts from
 * an existing ShortServiceLog and assigns the given project. It adds an event message and an
 * optional rollback id, and both take part in filtering and text rendering.
 */
package com.melnevo.core.log.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Same as {@link ShortServiceLog} but with an additional event message and rollback id.
 */
@IndexValueClass
public class ShortCriticalEventServiceLog extends ShortServiceLog {

	private static final long serialVersionUID = 1L;
	/** Message to display for the event. */
	@JsonProperty
	private final String eventMessage;

	/** The rollbackId to display. */
	@JsonProperty
	private final @Nullable UUID rollbackId;

	public ShortCriticalEventServiceLog(ShortServiceLog criticalService, String eventMessage,
			InternalProjectId projectId, @Nullable UUID rollbackId) {
		// Only id, target, method, user, parameters and counts are taken from the source. The
		// source's project is replaced by projectId.
		super(criticalService.getId(), criticalService.getTarget(), criticalService.httpMethod,
				criticalService.username, criticalService.parameters, criticalService.getLogCount(), projectId);
		// Timestamps in the message are rewritten as dates by the inherited
		// formatTimestampsAsDates before storing.
		this.eventMessage = formatTimestampsAsDates(eventMessage);
		this.rollbackId = rollbackId;
	}

	public String getEventMessage() {
		return eventMessage;
	}

	@Override
	protected Stream<String> getFilterCriteria() {
		// A missing rollback id contributes an empty string instead of null.
		return Stream.concat(super.getFilterCriteria(),
				Stream.of(eventMessage, Optional.ofNullable(rollbackId).map(UUID::toString).orElse("")));
	}

	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);
		// Appended after the base fields as the message followed by the id in parentheses. A null
		// rollback id prints as "null".
		builder.append(eventMessage)
				.append(" (")
				.append(rollbackId)
				.append(") ");
	}

}
