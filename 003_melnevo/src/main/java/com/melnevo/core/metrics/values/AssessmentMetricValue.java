package com.melnevo.core.metrics.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import java.util.Optional;

import org.solmerio.engine.core.util.CommonUtils;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A metric value with an {@link Assessment} as raw metric value.
 */
@IndexValueClass(containedInBackup = true)
public class AssessmentMetricValue extends MetricValueBase<Assessment> {

	private static final long serialVersionUID = 1L;

	/** Creates a new value for the given schema entry and value. */
	@JsonCreator
	public AssessmentMetricValue(@JsonProperty MetricDirectorySchemaEntry schemaEntry,
								 @JsonProperty Assessment value) {
		super(schemaEntry, value);
	}

	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.ASSESSMENT;
	}

	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		return getRatio(getRawValue().getColorFrequency(color), getRawValue());
	}

	/**
	 * Returns the ratio relevant for rating against the given threshold color.
	 *
	 * @return If GREEN, returns the ratio of GREEN assessments. If YELLOW, returns the ratio of YELLOW and RED
	 * assessments. If RED, returns the ratio of RED assessments.
	 */
	@Override
	public Optional<Double> getValueAsDoubleForRating(ETrafficLightColor color) {
		if (!isValuePresent()) {
			return Optional.empty();
		}

		// For GREEN and RED, the ratio is the frequency of that color alone.
		if (CommonUtils.isOneOf(color, ETrafficLightColor.GREEN, ETrafficLightColor.RED)) {
			return getValueAsDouble(color);
		}

		if (color == ETrafficLightColor.YELLOW) {
			// For YELLOW, the ratio counts RED as well. Example: 2 yellow and 1 red out of 10
			// gives 0.3.
			return Optional.of(getPresentValueAsDouble(ETrafficLightColor.YELLOW)
					+ getPresentValueAsDouble(ETrafficLightColor.RED));
		}
		throw new IllegalArgumentException("Unsupported threshold color: " + color);
	}

	@Override
	protected @Nullable MetricValueBase<Assessment> computeDelta(MetricValueBase<Assessment> baseValue) {
		// Copied so that subtracting does not change this value's own assessment.
		Assessment value = new Assessment(getOrDefault());
		value.subtract(baseValue.getOrDefault());
		return new AssessmentMetricValue(getSchemaEntry(), value);
	}

	/** Returns the ratio of the given frequency to the size of the assessment, or 0 for an empty assessment. */
	private static double getRatio(int frequency, Assessment assessment) {
		// An empty assessment would otherwise divide 0 by 0 and give NaN.
		if (assessment.getSize() == 0) {
			return 0.0;
		}

		return (double) frequency / assessment.getSize();
	}
}
