package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.Nullable;

/**
 * A base class for defining the properties of a metric threshold such as {@link MetricThreshold}.
 */
@IndexValueClass(containedInBackup = true)
public abstract class MetricThresholdBase extends NamedConfigurableObjectBase {

	private static final long serialVersionUID = 1L;
	private static final String PATH_SEPARATOR = "/";

	/**
	 * Custom name for the metricThreshold (Display name)
	 */
	@JsonProperty
	private @Nullable String customName;

	/**
	 * Threshold: Yellow
	 */
	@JsonProperty
	private @Nullable Double thresholdYellow;

	/**
	 * Threshold: Red
	 */
	@JsonProperty
	private @Nullable Double thresholdRed;

	/**
	 * SubPath Threshold
	 */
	@JsonProperty
	private @Nullable String subPath;

	/**
	 * The source of the metric to be used
	 */
	@JsonProperty
	private EMetricSchemaSource metricSchemaSource = EMetricSchemaSource.CODE_METRICS;

	/**
	 * The specification for determining low values and high values.
	 */
	@JsonProperty
	private EAssessmentSpecification assessmentSpecification = EAssessmentSpecification.DEFAULT;

	/**
	 * The subsets of nodes for evaluation.
	 */
	@JsonProperty
	private final Set<EThresholdEvaluationOption> evaluationOptions = EnumSet.noneOf(EThresholdEvaluationOption.class);

	/** Constructor */
	protected MetricThresholdBase(String metricName) {
		// Only the metric name is set here; every other field keeps its declared default, so the
		// schema source is CODE_METRICS, the assessment specification is DEFAULT and no evaluation
		// options are set.
		super(metricName);
	}

	/** Constructor */
	protected MetricThresholdBase(String metricName, @Nullable String customName, @Nullable String subPath,
			EMetricSchemaSource metricSchemaSource, EAssessmentSpecification assessmentSpecification,
			EnumSet<EThresholdEvaluationOption> evaluationOptions, @Nullable Double thresholdYellow,
			@Nullable Double thresholdRed) {
		super(metricName);
		this.customName = customName;
		this.subPath = subPath;
		this.metricSchemaSource = metricSchemaSource;
		this.assessmentSpecification = assessmentSpecification;
		// The options are copied into this object's own EnumSet, so later changes to the caller's
		// set do not reach this threshold.
		this.evaluationOptions.addAll(evaluationOptions);
		this.thresholdYellow = thresholdYellow;
		this.thresholdRed = thresholdRed;
	}

	/**
	 * Copy constructor that keeps every setting of the given threshold and replaces only the two
	 * threshold values.
	 */
	protected MetricThresholdBase(MetricThresholdBase threshold, @Nullable Double thresholdYellow,
			@Nullable Double thresholdRed) {
		this(threshold.getMetricName());
		customName = threshold.getCustomName();
		subPath = threshold.getSubPath();
		metricSchemaSource = threshold.getMetricSchemaSource();
		assessmentSpecification = threshold.getAssessmentSpecification();
		// Goes through the getter, so a source whose options contain null contributes no options
		// at all.
		evaluationOptions.addAll(threshold.getEvaluationOptions());
		this.thresholdYellow = thresholdYellow;
		this.thresholdRed = thresholdRed;

	}

	/** Sets the yellowThreshold. */
	public void setThresholdYellow(@Nullable Double thresholdYellow) {
		this.thresholdYellow = thresholdYellow;
	}

	/** Sets the redThreshold. */
	public void setThresholdRed(@Nullable Double thresholdRed) {
		this.thresholdRed = thresholdRed;
	}

	/** Returns the subPath, may be null */
	public @Nullable String getSubPath() {
		return subPath;
	}

	/** Returns the subPathUniformPath, may be null */
	public @Nullable UniformPath getSubPathUniformPath() {
		// A null sub path gives null here and is never passed on to the converter.
		if (getSubPath() == null) {
			return null;
		}
		// Converts the stored string as it is; backslashes are only replaced once adjustValues has
		// run.
		return UniformPathCompatibilityUtil.convert(subPath);
	}

	/** Sets the subPath */
	public void setSubPath(@Nullable String subPath) {
		this.subPath = subPath;
	}

	/** @see #getMetricName() */
	@Override
	@Deprecated
	public String getName() {
		return super.getName();
	}

	/** Returns the metricName (this is the same as the name of the {@link MetricThresholdGroup}) */
	public String getMetricName() {
		return super.getName();
	}

	/** Returns the custom name, may be null */
	public @Nullable String getCustomName() {
		return customName;
	}

	/** Sets the custom name of this threshold */
	public void setCustomName(@Nullable String customName) {
		this.customName = customName;
	}

	/** Returns the display name, if set returns custom name otherwise the metric name */
	public String getDisplayName() {
		// An empty custom name counts as unset, so both null and "" fall back to the metric name.
		if (!StringUtils.isEmpty(getCustomName())) {
			return getCustomName();
		}
		return getMetricName();
	}

	/** Returns the yellowThreshold, may be null */
	public @Nullable Double getThresholdYellow() {
		return thresholdYellow;
	}

	/** Returns the redThreshold, may be null */
	public @Nullable Double getThresholdRed() {
		return thresholdRed;
	}

	/** Returns true if the threshold was set. */
	public boolean isYellowThresholdSet() {
		return thresholdYellow != null;
	}

	/** Returns true if the threshold was set. */
	public boolean isRedThresholdSet() {
		return thresholdRed != null;
	}

	/** Returns true if at least one of the thresholds were set. */
	public boolean isAnyThresholdSet() {
		return isYellowThresholdSet() || isRedThresholdSet();
	}

	/** Set the metric source. */
	public void setMetricSchemaSource(EMetricSchemaSource metricSchemaSource) {
		this.metricSchemaSource = metricSchemaSource;
	}

	/** Returns the metric schema source. */
	public EMetricSchemaSource getMetricSchemaSource() {
		return metricSchemaSource;
	}

	/** Gets the metric assessment specification. */
	public EAssessmentSpecification getAssessmentSpecification() {
		return assessmentSpecification;
	}

	/** Sets the metric assessment specification. */
	public void setAssessmentSpecification(EAssessmentSpecification assessmentSpecification) {
		this.assessmentSpecification = assessmentSpecification;
	}

	/** Gets the evaluation options. */
	public Set<EThresholdEvaluationOption> getEvaluationOptions() {
		// The null check keeps a single null entry, for example from deserialized data, away from
		// callers; they get a fresh empty set instead of the stored one.
		if (evaluationOptions.contains(null)) {
			// A null entry makes the options unusable, so no options are reported
			return EnumSet.noneOf(EThresholdEvaluationOption.class);
		}
		// This is the live set, not a copy, so callers that change it change this threshold.
		return evaluationOptions;
	}

	/** Sets the evaluation option. */
	public void setEvaluationOption(EThresholdEvaluationOption evaluationOption) {
		this.evaluationOptions.add(evaluationOption);
	}

	/** Sets the evaluation options. */
	public void setEvaluationOptions(Collection<EThresholdEvaluationOption> evaluationOptions) {
		// Adds to the current options rather than replacing them; options that were already set
		// stay set.
		this.evaluationOptions.addAll(evaluationOptions);
	}

	/** Validates this object */
	public void validate() throws MetricThresholdConfigurationException {
		// Deserialized data can contain null even though the field has a default, so this check is
		// still reached.
		if (assessmentSpecification == null) {
			throw new MetricThresholdConfigurationException("Assessment specification is not set");
		}

		// A null schema source would throw NullPointerException here instead of a configuration
		// exception.
		if (!metricSchemaSource.isSubPathValid(subPath)) {
			throw new MetricThresholdConfigurationException(
					"Invalid sub path for threshold with metric from source " + metricSchemaSource
							+ ". Sub path is: " + subPath);
		}
	}

	/**
	 * Adjusts technical details but is ensured to not semantically change the data.<br>
	 */
	public void adjustValues() {
		// Must run before validate, since validation of the sub path sees the adjusted value.
		ensureCorrectSubPath();
	}

	/** Replace accidental windows paths with the normal slash. */
	private void ensureCorrectSubPath() {
		if (!StringUtils.isEmpty(subPath)) {
			// For example "src\main" becomes "src/main"; null and empty sub paths are left
			// unchanged.
			subPath = subPath.replace("\\", PATH_SEPARATOR);
		}
	}

	@Override
	public String toString() {
		return "MetricThresholdBase [displayName=" + getDisplayName() + ", metricName=" + getMetricName() + ", " +
				"customName=" + customName + "]";
	}

	/**
	 * The metric name is not compared, so two thresholds for different metrics with equal settings
	 * are equal. Exact class equality keeps subclasses from ever equalling each other.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		MetricThresholdBase that = (MetricThresholdBase) o;
		return Objects.equals(customName, that.customName)
				&& Objects.equals(thresholdYellow, that.thresholdYellow)
				&& Objects.equals(thresholdRed, that.thresholdRed)
				&& Objects.equals(subPath, that.subPath)
				&& metricSchemaSource == that.metricSchemaSource
				&& assessmentSpecification == that.assessmentSpecification
				&& Objects.equals(evaluationOptions, that.evaluationOptions);
	}

	/**
	 * Uses the same fields as equals, so the equals and hashCode contract holds.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(customName, thresholdYellow, thresholdRed, subPath, metricSchemaSource,
				assessmentSpecification, evaluationOptions);
	}
}
