/*
 * Abstract, serializable base for one entry in a comparison diff: a name, examples, a local and a
 * remote value of type T, and whether the difference lies within accepted deviations. Jackson
 * writes a "type" property holding the subtype's logical name, and can read back only the two
 * registered subtypes. Each subclass decides isOnlyImprovement, which is also written as the
 * onlyImprovement property. getSummary combines that result with the withinAcceptedDeviations flag
 * into a single summary value.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class holding instance comparison diff result entries.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		// Only the subtypes listed here can be deserialized, so a new subclass must be registered
		// in this list.
		@JsonSubTypes.Type(FindingInstanceComparisonDiffEntry.class),
		@JsonSubTypes.Type(PredefinedImprovedInstanceComparisonDiffEntry.class)
})

@IndexValueClass
public abstract class InstanceComparisonDiffEntryBase<T> implements Serializable {

	private static final long serialVersionUID = 1L;
	// These names are protected so subclasses can reuse the same property keys for their own
	// fields and creators.
	protected static final String NAME_PROPERTY = "name";
	protected static final String EXAMPLES_PROPERTY = "examples";
	protected static final String ONLY_IMPROVEMENT_PROPERTY = "onlyImprovement";
	protected static final String WITHIN_ACCEPTED_DEVIATIONS_PROPERTY = "withinAcceptedDeviations";
	protected static final String LOCAL_VALUE_PROPERTY = "localValue";
	protected static final String REMOTE_VALUE_PROPERTY = "remoteValue";
	protected static final String LOCAL_FINDINGS_COUNT_PROPERTY = "localFindingsCount";
	protected static final String REMOTE_FINDINGS_COUNT_PROPERTY = "remoteFindingsCount";

	@JsonProperty(NAME_PROPERTY)
	protected final String name;

	@JsonProperty(EXAMPLES_PROPERTY)
	protected final InstanceComparisonDiffEntryExamples examples;

	@JsonProperty(LOCAL_VALUE_PROPERTY)
	protected final T localValue;

	@JsonProperty(REMOTE_VALUE_PROPERTY)
	protected final T remoteValue;

	@JsonProperty(WITHIN_ACCEPTED_DEVIATIONS_PROPERTY)
	protected final boolean withinAcceptedDeviations;

	protected InstanceComparisonDiffEntryBase(String name, InstanceComparisonDiffEntryExamples examples, T localValue,
											  T remoteValue, boolean withinAcceptedDeviations) {
		this.name = name;
		this.examples = examples;
		this.localValue = localValue;
		this.remoteValue = remoteValue;
		this.withinAcceptedDeviations = withinAcceptedDeviations;
	}

	public String getName() {
		return name;
	}

	public InstanceComparisonDiffEntryExamples getExamples() {
		return examples;
	}

	public T getLocalValue() {
		return localValue;
	}

	public T getRemoteValue() {
		return remoteValue;
	}

	// This value is computed by the subclass rather than stored in a field, and is written next to
	// the fields as onlyImprovement.
	@JsonGetter(ONLY_IMPROVEMENT_PROPERTY)
	public abstract boolean isOnlyImprovement();

	public boolean isWithinAcceptedDeviations() {
		return withinAcceptedDeviations;
	}

	// Precedence is only improvement, then within accepted deviation, then has differences. For
	// example, improvement true with within true gives ONLY_IMPROVEMENTS, false with true gives
	// WITHIN_ACCEPTED_DEVIATION, and false with false gives HAS_DIFFERENCES.
	public EInstanceComparisonSummary getSummary() {
		if (isOnlyImprovement()) {
			return EInstanceComparisonSummary.ONLY_IMPROVEMENTS;
		}
		if (isWithinAcceptedDeviations()) {
			return EInstanceComparisonSummary.WITHIN_ACCEPTED_DEVIATION;
		}
		return EInstanceComparisonSummary.HAS_DIFFERENCES;
	}

}
