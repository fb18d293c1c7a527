/*
 * Carries one extended repository log entry as the info of a commit search result, serialized by
 * Jackson under the "logEntry" property.
 */
package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.commits.ExtendedRepositoryLogEntry;

import java.util.Objects;

public class CommitResultInfo implements IResultInfo{

	private static final String LOG_ENTRY_PROPERTY = "logEntry";

	@JsonProperty(LOG_ENTRY_PROPERTY)
	public final ExtendedRepositoryLogEntry logEntry;

	@JsonCreator
	public CommitResultInfo(@JsonProperty(LOG_ENTRY_PROPERTY) ExtendedRepositoryLogEntry logEntry) {
		this.logEntry = logEntry;
	}

	public ExtendedRepositoryLogEntry getLogEntry() {
		return logEntry;
	}

	/**
	 * Two infos are equal exactly when their log entries are equal, and hashCode uses the same
	 * single field to stay consistent.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		CommitResultInfo that = (CommitResultInfo) o;
		return Objects.equals(logEntry, that.logEntry);
	}

	@Override
	public int hashCode() {
		return Objects.hash(logEntry);
	}


}
