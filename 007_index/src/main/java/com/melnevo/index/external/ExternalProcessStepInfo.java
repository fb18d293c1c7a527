package com.melnevo.index.external;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Stores all metrics for a given process step.
 */
@IndexValueClass(containedInBackup = true)
public class ExternalProcessStepInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All metric paths related to uploaded file- and process-level metric data are within
	 * the prefix defined by this constant.
	 */
	public static final String PROCESS_PATH_PREFIX = ExternalProcessConstants.PROCESS_PATH_PREFIX;

	private static final String DESCRIPTION_PROPERTY = "description";

	private static final String NUMERIC_METRICS_PROPERTY = "numericMetrics";

	private static final String ASSESSMENT_METRICS_PROPERTY = "assessmentMetrics";

	/** The description of the process step. */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private final @Nullable String description;

	/** The numeric metrics of the process step. */
	@JsonProperty(NUMERIC_METRICS_PROPERTY)
	private final Map<String, Number> numericMetrics = new HashMap<>();

	/** The assessment metrics of the process step. */
	@JsonProperty(ASSESSMENT_METRICS_PROPERTY)
	private final Map<String, Assessment> assessmentMetrics = new HashMap<>();

	/** Constructor */
	@JsonCreator
	public ExternalProcessStepInfo(@JsonProperty(DESCRIPTION_PROPERTY) @Nullable String description,
			@JsonProperty(NUMERIC_METRICS_PROPERTY) Map<String, Number> numericMetrics,
			@JsonProperty(ASSESSMENT_METRICS_PROPERTY) Map<String, Assessment> assessmentMetrics) {
		// A key may live in only one of the two maps, so that getAllMetrics can merge them without
		// one value silently overwriting the other. For example, "loc" as both a number and an
		// assessment is rejected with an IllegalArgumentException.
		Set<String> duplicateKeys = Sets.intersection(numericMetrics.keySet(), assessmentMetrics.keySet());
		Preconditions.checkArgument(duplicateKeys.isEmpty(), "Found duplicate keys: %s", duplicateKeys);
		this.description = description;
		// The given maps are copied into the instance's own maps, so later changes to the caller's
		// maps do not reach this object.
		this.numericMetrics.putAll(numericMetrics);
		this.assessmentMetrics.putAll(assessmentMetrics);
	}

	/** Returns the description of the process step. */
	public @Nullable String getDescription() {
		return description;
	}

	/** Returns the numeric metrics of the process step. */
	public Map<String, Number> getNumericMetrics() {
		// These null checks only matter for instances restored by serialization, which can skip
		// the field initializers. Objects built through the constructor always have both maps.
		if (numericMetrics == null) {
			return new HashMap<>();
		}
		return numericMetrics;
	}

	/** Returns the assessment metrics of the process step. */
	public Map<String, Assessment> getAssessmentMetrics() {
		if (assessmentMetrics == null) {
			return new HashMap<>();
		}
		return assessmentMetrics;
	}

	/** Returns all numeric and assessment metrics of the process step. */
	public Map<String, Object> getAllMetrics() {
		// The map is sized to the total entry count. The constructor's key check means the two
		// maps never share a key, so both putAll calls only add entries.
		Map<String, Object> allMetrics = new HashMap<>(
				numericMetrics.size() + assessmentMetrics.size());
		allMetrics.putAll(numericMetrics);
		allMetrics.putAll(assessmentMetrics);
		return allMetrics;
	}

	/**
	 * Checks whether the given path identifies a process step artifact. A process step artifact is
	 * any non-code file, independently if on a file or on a process level.
	 */
	public static boolean isProcessArtifactPath(String uniformPath) {
		// The check goes by path kind after conversion, not by the process path prefix. Any
		// non-code path counts, including file-level artifacts.
		return UniformPathCompatibilityUtil.convert(uniformPath).isNonCodePath();
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
