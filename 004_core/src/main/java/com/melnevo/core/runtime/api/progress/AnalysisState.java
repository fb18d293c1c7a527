package com.melnevo.core.runtime.api.progress;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Describes the current analysis state of Melnevo for a specific project.
 */
@IndexValueClass
public class AnalysisState implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Timestamp in ms since epoch. */
	@JsonProperty("timestamp")
	private final Long timestamp;

	/** The current analysis state for a project. */
	@JsonProperty("state")
	private final EAnalysisState state;

	/**
	 * The rollback ID triggering a rollback analysis or null if this state is not a rollback analysis.
	 */
	@JsonProperty("rollbackId")
	private final @Nullable String rollbackId;

	/** Constructor */
	public AnalysisState(Long timestamp, EAnalysisState state, @Nullable UUID rollbackId) {
		this.timestamp = timestamp;
		this.state = state;
		// Stored as a string and parsed again in the getter; null means this is not a rollback
		// analysis.
		this.rollbackId = Optional.ofNullable(rollbackId).map(UUID::toString).orElse(null);
	}

	public EAnalysisState getState() {
		return state;
	}

	/** Returns the timestamp in ms since epoch. */
	public Long getTimestamp() {
		return timestamp;
	}

	/**
	 * Returns the rollback ID triggering a rollback analysis or null if this state is not a rollback analysis.
	 */
	public UUID getRollbackId() {
		if (rollbackId == null) {
			return null;
		}
		return UUID.fromString(rollbackId);
	}

	@Override
	public String toString() {
		return state.name() + " " + getTimestamp();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		AnalysisState that = (AnalysisState) o;
		// The rollback id is ignored, so states that differ only in rollback id are equal.
		return Objects.equals(timestamp, that.timestamp) && state == that.state;
	}

	@Override
	public int hashCode() {
		return Objects.hash(timestamp, state);
	}
}
