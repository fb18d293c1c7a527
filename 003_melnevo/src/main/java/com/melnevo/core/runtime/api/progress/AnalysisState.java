/*
 * Immutable, Jackson-serializable value pairing an analysis state with a timestamp and an optional
 * rollback UUID, which is stored as a string and parsed back on read. Equality and hashing use
 * only timestamp and state, so two entries that differ only in rollback ID compare equal.
 */
package com.melnevo.core.runtime.api.progress;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Holds additional state information on progress info datastore entries.
 */
@IndexValueClass
public class AnalysisState implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final Long timestamp;

	@JsonProperty
	private final EAnalysisState state;

	@JsonProperty
	private final @Nullable String rollbackId;

	@JsonCreator
	public AnalysisState(@JsonProperty Long timestamp, @JsonProperty EAnalysisState state,
			@JsonProperty @Nullable UUID rollbackId) {
		this.timestamp = timestamp;
		this.state = state;
		// The UUID is kept in string form, and a null argument stays null, so a rollback ID is
		// optional.
		this.rollbackId = Optional.ofNullable(rollbackId).map(UUID::toString).orElse(null);
	}

	public EAnalysisState getState() {
		return state;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public UUID getRollbackId() {
		if (rollbackId == null) {
			return null;
		}

		// Parses the stored string back into a UUID, giving null when none was set.
		return UUID.fromString(rollbackId);
	}

	@Override
	public String toString() {
		return state.name() + " " + getTimestamp();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		AnalysisState that = (AnalysisState) o;
		return Objects.equals(timestamp, that.timestamp) && state == that.state;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so the hash stays consistent with
		// equality.
		return Objects.hash(timestamp, state);
	}
}
