/*
 * Holds one architecture constraint as a JSON- and Java-serializable value: a regex for the
 * dependency source, a regex for the dependency target, and the number of dependencies that
 * violate it. Jackson builds instances through the annotated constructor, which rejects null
 * patterns. Equality and hashing use only the two patterns, so two constraints that differ only in
 * their violation count compare equal.
 */
package com.melnevo.index.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Represents a single Architecture Constraint (not user-facing). */
@IndexValueClass
public class ArchitectureConstraintInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The same name constants label both the fields and the constructor parameters, so the keys
	 * written to JSON and the keys read back always match; renaming a constant changes both sides
	 * together.
	 */
	private static final String SOURCE_PATTERN_JSON_PROPERTY_NAME = "sourcePattern";
	private static final String TARGET_PATTERN_JSON_PROPERTY_NAME = "targetPattern";
	private static final String VIOLATING_DEPENDENCIES_COUNT_JSON_PROPERTY_NAME = "violatingDependenciesCount";

	/** Regex to match the source of the dependency. */
	@JsonProperty(SOURCE_PATTERN_JSON_PROPERTY_NAME)
	private final String sourcePattern;

	/** Regex to match the target of the dependency. */
	@JsonProperty(TARGET_PATTERN_JSON_PROPERTY_NAME)
	private final String targetPattern;

	/** Number of dependencies violating the constraint. */
	@JsonProperty(VIOLATING_DEPENDENCIES_COUNT_JSON_PROPERTY_NAME)
	private final int violatingDependenciesCount;

	/** Construct. */
	@JsonCreator
	public ArchitectureConstraintInfo(
			@JsonProperty(SOURCE_PATTERN_JSON_PROPERTY_NAME) String sourcePattern,
			@JsonProperty(TARGET_PATTERN_JSON_PROPERTY_NAME) String targetPattern,
			@JsonProperty(VIOLATING_DEPENDENCIES_COUNT_JSON_PROPERTY_NAME) int violatingDependenciesCount) {
		// Only the two patterns are checked; the count is a primitive int and cannot be null.
		CCSMAssert.isNotNull(sourcePattern);
		CCSMAssert.isNotNull(targetPattern);
		this.sourcePattern = sourcePattern;
		this.targetPattern = targetPattern;
		this.violatingDependenciesCount = violatingDependenciesCount;
	}

	/** Number of dependencies violating the constraint. */
	public int getViolatingDependenciesCount() {
		return violatingDependenciesCount;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ArchitectureConstraintInfo that = (ArchitectureConstraintInfo) o;
		// violatingDependenciesCount is left out here, which keeps equals consistent with
		// hashCode, since hashCode hashes the same two fields.
		return Objects.equals(sourcePattern, that.sourcePattern) && Objects.equals(
				targetPattern, that.targetPattern);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sourcePattern, targetPattern);
	}
}
