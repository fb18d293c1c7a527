package com.melnevo.service.framework.logging;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.ShortLogEntryBase;

import java.util.List;

/**
 * One page of the short log entries that match a log filter, together with the number of all matching entries.
 *
 * @param logs            The short log entries of the requested page, newest first.
 * @param totalCount      The number of all entries matching the filter.
 * @param cutOffOldEntries Whether old entries were removed from one of the read log indexes by the log cleanup.
 */
public record ShortLogResponse<SHORT_LOG extends ShortLogEntryBase>(@JsonProperty("logs") List<SHORT_LOG> logs,
		@JsonProperty("totalCount") int totalCount, @JsonProperty("cutOffOldEntries") boolean cutOffOldEntries) {
}
