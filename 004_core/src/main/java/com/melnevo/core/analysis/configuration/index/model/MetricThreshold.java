/*
 * A configured metric threshold that adds inheritance tracking and a preceding-threshold display
 * name to MetricThresholdBase. setInheritedFrom marks it inherited and records the source
 * configuration's name, while Java deserialization through readResolve clears both inheritance
 * fields.
 */
package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
public class MetricThreshold extends MetricThresholdBase {

	private static final long serialVersionUID = 1L;

	static final String INSERT_AT_BEGINNING_KEY = "##FIRST##";

	@Nullable
	@JsonProperty("inheritedFromConfiguration")
	private String inheritedFromConfiguration;

	/**
	 * True only after setInheritedFrom has run on this instance.
	 */
	@JsonProperty("isInherited")
	private boolean isInherited;

	/** Display name of the threshold that precedes this one. */
	@JsonProperty("precedingThresholdDisplayName")
	private @Nullable String precedingThresholdDisplayName;

	@JsonCreator
	public MetricThreshold(@JsonProperty("name") String metricName) {
		super(metricName);
	}

	public MetricThreshold(String metricName, @Nullable String customName, @Nullable String subPath,
			EMetricSchemaSource metricSchemaSource, EAssessmentSpecification assessmentSpecification,
			EnumSet<EThresholdEvaluationOption> evaluationOptions, @Nullable Double thresholdYellow,
			@Nullable Double thresholdRed) {
		super(metricName, customName, subPath, metricSchemaSource, assessmentSpecification, evaluationOptions,
				thresholdYellow, thresholdRed);
	}

	public boolean isInherited() {
		return isInherited;
	}

	/**
	 * Null unless setInheritedFrom was called since construction or deserialization.
	 */
	public String getSpecifiedInBaseConfiguration() {
		return inheritedFromConfiguration;
	}

	/**
	 * Stores only the base configuration's name, not the configuration itself; a null argument
	 * throws a NullPointerException.
	 */
	public void setInheritedFrom(MetricThresholdConfiguration baseConfiguration) {
		this.inheritedFromConfiguration = baseConfiguration.getName();
		this.isInherited = true;
	}

	void setPrecedingThresholdDisplayName(String precedingThresholdDisplayName) {
		this.precedingThresholdDisplayName = precedingThresholdDisplayName;
	}

	public String getPrecedingThresholdDisplayName() {
		return precedingThresholdDisplayName;
	}

	/**
	 * Java serialization calls this after reading the object; returning this keeps the same
	 * instance, with the inheritance data discarded.
	 */
	private Object readResolve() {
		// Ignore inherited data and reset the inheritance fields to their defaults.
		this.inheritedFromConfiguration = null;
		this.isInherited = false;

		return this;
	}
}
