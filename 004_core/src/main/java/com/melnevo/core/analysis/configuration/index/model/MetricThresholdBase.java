package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * DataTransferObject for metric thresholds. <br>
 * Represents a row in the metric threshold table in the UI and can be stored in an index.
 */
@IndexValueClass(containedInBackup = true)
public abstract class MetricThresholdBase extends NamedConfigurableObjectBase {

	/** ID for Serialization. */
	private static final long serialVersionUID = 1;

	/**
	 * Replacement for backslashes in the sub path, so "a\b" is stored as "a/b" by
	 * ensureCorrectSubPath.
	 */
	private static final String PATH_SEPARATOR = "/";

	/** Name used for display in UI. */
	@JsonProperty("customName")
	private @Nullable String customName;

	/** Lower limit for yellow coloring. */
	@JsonProperty("thresholdYellow")
	private @Nullable Double thresholdYellow;

	/** Lower limit for red coloring. */
	@JsonProperty("thresholdRed")
	private @Nullable Double thresholdRed;

	/** Only evaluate the metric in this part of a hierarchical metric. */
	@JsonProperty("subPath")
	private @Nullable String subPath;

	/** Where to get the metric from. */
	@JsonProperty("metricSchemaSource")
	private EMetricSchemaSource metricSchemaSource = EMetricSchemaSource.CODE_METRICS;

	/** How results from multiple metric values are evaluated in an assessment. */
	@JsonProperty("assessmentSpecification")
	private EAssessmentSpecification assessmentSpecification = EAssessmentSpecification.DEFAULT;

	/** Extra options for the assessment of the metric. */
	@JsonProperty("evaluationOptions")
	private final Set<EThresholdEvaluationOption> evaluationOptions = EnumSet.noneOf(EThresholdEvaluationOption.class);

	/**
	 * Leaves every optional field at its default: no names or thresholds, CODE_METRICS source,
	 * DEFAULT assessment, no evaluation options.
	 */
	protected MetricThresholdBase(String metricName) {
		super(metricName);
	}

	/**
	 * The given options are copied into this instance's own set, so later changes to the passed
	 * set do not reach this threshold.
	 */
	protected MetricThresholdBase(String metricName, @Nullable String customName, @Nullable String subPath,
								  EMetricSchemaSource metricSchemaSource,
								  EAssessmentSpecification assessmentSpecification,
								  EnumSet<EThresholdEvaluationOption> evaluationOptions,
								  @Nullable Double thresholdYellow, @Nullable Double thresholdRed) {
		super(metricName);

		this.customName = customName;
		this.subPath = subPath;
		this.metricSchemaSource = metricSchemaSource;
		this.assessmentSpecification = assessmentSpecification;
		this.evaluationOptions.addAll(evaluationOptions);
		this.thresholdYellow = thresholdYellow;
		this.thresholdRed = thresholdRed;
	}

	/**
	 * Copies every setting of the given threshold except its two limits, which are replaced by the
	 * given values; options are copied, not shared.
	 */
	protected MetricThresholdBase(MetricThresholdBase threshold, @Nullable Double thresholdYellow,
								  @Nullable Double thresholdRed) {
		this(threshold.getMetricName());

		this.customName = threshold.getCustomName();
		this.subPath = threshold.getSubPath();
		this.metricSchemaSource = threshold.getMetricSchemaSource();
		this.assessmentSpecification = threshold.getAssessmentSpecification();
		this.evaluationOptions.addAll(threshold.getEvaluationOptions());
		this.thresholdYellow = thresholdYellow;
		this.thresholdRed = thresholdRed;
	}

	/**
	 * Null clears the yellow limit, after which isYellowThresholdSet returns false.
	 */
	public void setThresholdYellow(@Nullable Double thresholdYellow) {
		this.thresholdYellow = thresholdYellow;
	}

	public void setThresholdRed(@Nullable Double thresholdRed) {
		this.thresholdRed = thresholdRed;
	}

	/**
	 * If the metric is hierarchical, this denotes a path to the node where this threshold metric is to be evaluated
	 * (the evaluation will then only be performed below that node).
	 */
	public @Nullable String getSubPath() {
		return subPath;
	}

	/**
	 * Converts {@link #getSubPath()} to a {@link UniformPath} object.
	 */
	public @Nullable UniformPath getSubPathUniformPath() {
		// Null stays null so that callers can tell "no sub path" from a converted path.
		if (getSubPath() == null) {
			return null;
		}
		return UniformPathCompatibilityUtil.convert(subPath);
	}

	/**
	 * Use the metric tree path as uniform path.
	 */
	public void setSubPath(@Nullable String subPath) {
		this.subPath = subPath;
	}

	/** DO NOT USE. See {@link #getMetricName}. */
	@Deprecated
	@Override
	public String getName() {
		return super.getName();
	}

	/** Metric for which the threshold will evaluate. */
	public String getMetricName() {
		return super.getName();
	}

	/** User defined name for display in the UI. Can be empty. */
	public @Nullable String getCustomName() {
		return customName;
	}

	/** User defined name for display in the UI. Can be empty. */
	public void setCustomName(@Nullable String customName) {
		this.customName = customName;
	}

	/**
	 * Gets internal / custom name for display
	 */
	public String getDisplayName() {
		// An empty custom name counts as unset, so both null and "" fall back to the metric name.
		if (!StringUtils.isEmpty(getCustomName())) {
			return getCustomName();
		}

		return getMetricName();
	}

	/** Lower limit for yellow coloring. */
	public @Nullable Double getThresholdYellow() {
		return thresholdYellow;
	}

	/** Lower limit for red coloring. */
	public @Nullable Double getThresholdRed() {
		return thresholdRed;
	}

	/** Returns whether a threshold has been set or if it's null. */
	public boolean isYellowThresholdSet() {
		return thresholdYellow != null;
	}

	/** Returns whether a threshold has been set or if it's null. */
	public boolean isRedThresholdSet() {
		return thresholdRed != null;
	}

	/** Returns whether a threshold has been set or if it's null. */
	public boolean isAnyThresholdSet() {
		return isYellowThresholdSet() || isRedThresholdSet();
	}

	/**
	 * Not checked here; validate calls isSubPathValid on this source.
	 */
	public void setMetricSchemaSource(EMetricSchemaSource metricSchemaSource) {
		this.metricSchemaSource = metricSchemaSource;
	}

	/** Where to get the metric from. */
	public EMetricSchemaSource getMetricSchemaSource() {
		return metricSchemaSource;
	}

	/** How results from multiple metric values are evaluated in an assessment. */
	public EAssessmentSpecification getAssessmentSpecification() {
		return assessmentSpecification;
	}

	/** How results from multiple metric values are evaluated in an assessment. */
	public void setAssessmentSpecification(EAssessmentSpecification assessmentSpecification) {
		this.assessmentSpecification = assessmentSpecification;
	}

	/**
	 * Gets the evaluation options for this threshold. Does NOT return null; if the options contain a
	 * <code>null</code> value, an empty set is returned.
	 */
	public Set<EThresholdEvaluationOption> getEvaluationOptions() {
		// A set holding null is treated as unusable as a whole and replaced by a fresh empty set,
		// so callers never see the null element; changes to that returned set are lost.
		if (this.evaluationOptions.contains(null)) {
			return EnumSet.noneOf(EThresholdEvaluationOption.class);
		}
		// The live set is returned, so changes by callers alter this threshold.
		return this.evaluationOptions;
	}

	/** Adds the given option to the list of currently selected evaluation options. */
	public void setEvaluationOption(EThresholdEvaluationOption evaluationOption) {
		// Adds to the current options and never removes any, despite the setter name.
		this.evaluationOptions.add(evaluationOption);
	}

	/**
	 * Adds the given options to the list of currently selected evaluation options.
	 */
	public void setEvaluationOptions(Collection<EThresholdEvaluationOption> evaluationOptions) {
		// Merges into the current options; options already present are kept.
		this.evaluationOptions.addAll(evaluationOptions);
	}

	/**
	 * Validates that {@link EMetricSchemaSource#isSubPathValid(String)} is fulfilled and {@link #assessmentSpecification} is set
	 *
	 * @throws MetricThresholdConfigurationException if validation fails
	 */
	public void validate() throws MetricThresholdConfigurationException {
		// Checked first because metricSchemaSource alone decides which sub paths are accepted.
		if (assessmentSpecification == null) {
			throw new MetricThresholdConfigurationException("Assessment specification is not set");
		}

		if (!metricSchemaSource.isSubPathValid(subPath)) {
			throw new MetricThresholdConfigurationException(
					"Invalid sub path for threshold with metric from source " + metricSchemaSource +
							". Sub path is: " + subPath);
		}
	}

	/**
	 * Must run before validate so that sub paths with backslashes are normalized before being
	 * checked.
	 */
	public void adjustValues() {
		ensureCorrectSubPath();
	}

	/**
	 * ensure correct sub path by replacing backslashes with slashes
	 */
	private void ensureCorrectSubPath() {
		// Null and empty sub paths are left as they are.
		if (!StringUtils.isEmpty(subPath)) {
			subPath = subPath.replace("\\", PATH_SEPARATOR);
		}
	}

	@Override
	public String toString() {
		return "MetricThresholdBase [" + "displayName=" + getDisplayName() + ", metricName=" + getMetricName() +
				", customName=" + customName + "]";
	}

	@Override
	public boolean equals(Object o) {
		// Exact class comparison, so two subclasses with identical settings are never equal; the
		// metric name is not compared.
		if (o == null || getClass() != o.getClass()) return false;
		MetricThresholdBase that = (MetricThresholdBase) o;
		// Does NOT consider inheritedFrom
		return Objects.equals(customName, that.customName) &&
				Objects.equals(thresholdYellow,
						that.thresholdYellow) &&
				Objects.equals(thresholdRed, that.thresholdRed)
				&&
				Objects.equals(subPath, that.subPath) &&
				metricSchemaSource == that.metricSchemaSource &&
				assessmentSpecification == that.assessmentSpecification
				&&
				Objects.equals(evaluationOptions,
						that.evaluationOptions);
	}

	/** @implNote does NOT consider {@code inheritedFrom} */
	@Override
	public int hashCode() {
		// Uses the same fields as equals so that equal thresholds hash alike.
		return Objects.hash(customName, thresholdYellow, thresholdRed, subPath, metricSchemaSource,
				assessmentSpecification,
				evaluationOptions); // Does NOT consider inheritedFrom
	}

}
