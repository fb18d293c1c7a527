/*
 * Jackson-bound model of one analysis group: its name and options sit in the base class, and this
 * class adds the metrics it contains and the names of its rules. The @JsonCreator constructor
 * reads the same JSON keys the fields are written under.
 */
package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Model for an analysis group with its metrics, rules and options.
 */
class AnalysisGroupInfo extends RulesCategoryBase {

	/**
	 * These key constants are shared by the field annotations and the constructor parameters, so
	 * reading and writing use one set of JSON keys.
	 */
	private static final String RULES_PROPERTY = "rules";
	private static final String METRICS_PROPERTY = "metrics";

	@JsonProperty(METRICS_PROPERTY)
	private @NonNull List<Metric> metrics;

	@JsonProperty(RULES_PROPERTY)
	private @NonNull List<String> rules;

	@JsonCreator
	AnalysisGroupInfo(@JsonProperty(NAME_PROPERTY) @NonNull String name,
					  @JsonProperty(METRICS_PROPERTY) @NonNull List<Metric> metrics,
					  @JsonProperty(RULES_PROPERTY) @NonNull List<String> rules,
					  @JsonProperty(OPTIONS_PROPERTY) @NonNull List<ConfigOptionDescriptorBase> options) {
		super(name, options);
		this.metrics = metrics;
		this.rules = rules;
	}

	/**
	 * Returns true only when metrics, rule names and the inherited options are all empty; if any
	 * of the three lists is null, this throws NullPointerException.
	 */
	boolean isEmpty() {
		return metrics.isEmpty() && rules.isEmpty() && options.isEmpty();
	}

	@NonNull List<String> getRules() {
		return rules;
	}

	@NonNull List<Metric> getMetrics() {
		return metrics;
	}
}
