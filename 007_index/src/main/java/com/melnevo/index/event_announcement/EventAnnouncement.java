/*
 * Immutable, serializable record of one announced event. Start and end are kept as ISO local
 * date-time strings plus a zone ID and are turned into zoned times only when read, and the natural
 * order follows the start time.
 */
package com.melnevo.index.event_announcement;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Model class representing an event announcement
 */
@IndexValueClass(containedInBackup = true)
public record EventAnnouncement(
		@Parameter(description = "The ID of the event") @JsonProperty("eventId") String eventId,
		@Parameter(description = "The timestamp when the event starts") @JsonProperty("startIsoLocalDateTime") String startIsoLocalDateTime,
		@Parameter(description = "The timestamp when the event ends") @JsonProperty("endIsoLocalDateTime") String endIsoLocalDateTime,
		@Parameter(description = "The timezone of the event") @JsonProperty("timezone") String timezone,
		@Parameter(description = "The headline of the event announcement") @JsonProperty("headline") String headline,
		@Parameter(description = "The description/details text of the event announcement") @JsonProperty("description") String description,
		@Parameter(description = "The URL to which the 'learn more' link should point") @JsonProperty("learnMoreUrl") String learnMoreUrl)
		implements Serializable, Comparable<EventAnnouncement> {

	/**
	 * Changing this value makes previously serialized announcements, such as those in backups,
	 * unreadable through Java serialization.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * The compact constructor marked as Jackson creator maps JSON properties to components without
	 * any validation, so malformed times or zones surface only when the getters parse them.
	 */
	@JsonCreator
	public EventAnnouncement {
	}

	public ZonedDateTime getStartTime() {
		// LocalDateTime.parse throws on a malformed string and ZoneId.of throws on an unknown
		// zone, so each call can fail for stored bad data.
		return LocalDateTime.parse(startIsoLocalDateTime).atZone(ZoneId.of(timezone));
	}

	public ZonedDateTime getEndTime() {
		return LocalDateTime.parse(endIsoLocalDateTime).atZone(ZoneId.of(timezone));
	}

	@Override
	public int compareTo(@NonNull EventAnnouncement o) {
		// ZonedDateTime.compareTo orders by instant first, then local date-time, then zone ID, so
		// two events starting at the same instant in different zones still get a fixed order.
		return getStartTime().compareTo(o.getStartTime());
	}
}
