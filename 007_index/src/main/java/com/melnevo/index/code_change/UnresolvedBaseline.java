package com.melnevo.index.code_change;

import com.melnevo.index.baseline.BaselineIndex;

import jakarta.ws.rs.BadRequestException;

import java.util.Objects;

import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A baseline that should still be resolved to a timestamp. It is either given as a timestamp or as the name of a
 * baseline, which is looked up on resolution.
 */
public final class UnresolvedBaseline {

	/** The input is not a valid baseline. No baseline was given. */
	public static final long TIMESTAMP_NO_BASELINE = -1L;

	/**
	 * Either this or {@link #baselineName} is set.
	 */
	private final long timestamp;

	private final String baselineName;

	private UnresolvedBaseline(long timestamp) {
		this.timestamp = timestamp;
		this.baselineName = null;
	}

	private UnresolvedBaseline(String baselineName) {
		this.timestamp = TIMESTAMP_NO_BASELINE;
		this.baselineName = baselineName;
	}

	private boolean isNamedBaseline() {
		return this.baselineName != null;
	}

	@Override
	public String toString() {
		if (isNamedBaseline()) {
			return baselineName;
		}
		return Long.toString(timestamp);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		UnresolvedBaseline that = (UnresolvedBaseline) o;
		return timestamp == that.timestamp && Objects.equals(baselineName, that.baselineName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(timestamp, baselineName);
	}

	public long resolve(ProjectStorageSystem projectStorageSystem) throws StorageException {
		// Timestamp baselines are returned as they are, including TIMESTAMP_NO_BASELINE; only
		// named baselines go through the index lookup.
		if (!isNamedBaseline()) {
			return timestamp;
		}
		BaselineIndex baselineIndex = projectStorageSystem.openProjectIndex(BaselineIndex.class, null);
		BaselineInfo baseline = baselineIndex.getBaseline(baselineName);
		if (baseline == null) {
			// An unknown name is reported as a client error and not as a missing timestamp.
			throw new BadRequestException("No such baseline: " + baselineName);
		}
		return baseline.getTimestamp();
	}

	/**
	 * @param baseline Either a timestamp, a baseline name, or empty.
	 *
	 * @return The baseline before resolving it. An empty string is parsed as a baseline with timestamp -1 (empty
	 * baseline).
	 */
	public static UnresolvedBaseline parse(String baseline) {
		if (StringUtils.isEmpty(baseline)) {
			// Empty baseline is *not* the current revision
			return new UnresolvedBaseline(TIMESTAMP_NO_BASELINE);
		}
		// Only optionally signed digit strings count as timestamps; anything else, including
		// "12a", is treated as a baseline name.
		if (baseline.matches("^-?\\d+$")) {
			// Negative numbers are treated as no baseline.
			if (baseline.startsWith("-")) {
				// Any negative number, not only -1, is mapped to the "no baseline" value.
				return new UnresolvedBaseline(TIMESTAMP_NO_BASELINE);
			}
			// Digit strings that are too long for a long make parseLong throw
			// NumberFormatException.
			return new UnresolvedBaseline(Long.parseLong(baseline));
		}
		return new UnresolvedBaseline(baseline);
	}
}
