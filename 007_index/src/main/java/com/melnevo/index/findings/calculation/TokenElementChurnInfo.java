package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.melnevo.index.repository.history.EElementHistoryChangeType;

import java.io.Serializable;
import java.util.Objects;

/** Represents the churn of an element at a re-tokenization frontier. */
public class TokenElementChurnInfo implements Serializable, Comparable<TokenElementChurnInfo> {

	/**
	 * Changing this breaks Java deserialization of previously serialized instances, as does
	 * renaming the JSON property constants.
	 */
	private static final long serialVersionUID = 1L;

	/** String name of field {@link #uniformPath}. */
	protected static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	/** String name of field {@link #changeType}. */
	protected static final String CHANGE_TYPE_PROPERTY = "changeType";
	/**
	 * Uniform path string as retrieved from {@link EElementHistoryChangeType#COPY} or
	 * {@link EElementHistoryChangeType#MOVE} entries, or just the current uniform path for
	 * {@link EElementHistoryChangeType#ADD} or {@link EElementHistoryChangeType#EDIT} entries.<br>
	 * This path needs to be on the migration frontier because the file does not change beyond it.<br>
	 * See
	 * {@link RepositoryLogFileHistoryEntry#getUniformPath()} for more information.
	 */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/**
	 * The type of change done including element move and copy.<br>
	 * See {@link RepositoryLogFileHistoryEntry#getChangeType()} for more information.
	 */
	@JsonProperty(CHANGE_TYPE_PROPERTY)
	private final EElementHistoryChangeType changeType;

	/**
	 * Jackson builds instances through this constructor, so parameter property names must match
	 * the field property names.
	 */
	@JsonCreator
	public TokenElementChurnInfo(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(CHANGE_TYPE_PROPERTY) EElementHistoryChangeType changeType) {
		this.uniformPath = uniformPath;
		this.changeType = changeType;
	}

	/** Returns the uniform path on the migration frontier. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the type of change done including element move and copy. */
	public EElementHistoryChangeType getChangeType() {
		return changeType;
	}

	@Override
	public int compareTo(TokenElementChurnInfo other) {
		// Orders by path only, so two entries with the same path but different change types
		// compare as 0 while not being equal; sorted sets would drop one of them.
		return uniformPath.compareTo(other.uniformPath);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Exact class comparison keeps a base instance from equalling a subclass instance,
		// preserving symmetry with the subclass's equals.
		if (o == null || getClass() != o.getClass()) return false;
		TokenElementChurnInfo that = (TokenElementChurnInfo) o;
		// A null path is tolerated here, while compareTo would throw a NullPointerException on it.
		return Objects.equals(uniformPath, that.uniformPath) && changeType == that.changeType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, changeType);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add(UNIFORM_PATH_PROPERTY, uniformPath)
				.add(CHANGE_TYPE_PROPERTY, changeType)
				.toString();
	}
}
