/*
 * Holds the list of configured metric badges and converts it to and from JSON under the single
 * property metricBadges. Both constructors copy their input into a private ArrayList, and the
 * getter returns a fresh copy, so callers never hold the internal list. A configuration with no
 * entries counts as disabled.
 */
package com.melnevo.core.analysis.configuration.model.option.metric_badges;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public class MetricBadgesConfiguration implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	private static final String METRIC_BADGES_PROPERTY_NAME = "metricBadges";

	@JsonProperty(METRIC_BADGES_PROPERTY_NAME)
	private ArrayList<MetricBadgesConfigurationEntry> metricBadges;

	/**
	 * Starts with an empty list, so a default configuration reports isEnabled as false.
	 */
	public MetricBadgesConfiguration() {
		metricBadges = new ArrayList<>();
	}

	@JsonCreator
	public MetricBadgesConfiguration(
			@JsonProperty(METRIC_BADGES_PROPERTY_NAME) List<MetricBadgesConfigurationEntry> metricBadges) {
		// Passing null makes the ArrayList copy constructor throw NullPointerException.
		this.metricBadges = new ArrayList<>(metricBadges);
	}

	public List<MetricBadgesConfigurationEntry> getMetricBadges() {
		return new ArrayList<>(metricBadges);
	}

	public String serializeToJson() {
		return JsonUtils.serializeToJSON(this);
	}

	public static MetricBadgesConfiguration deserializeFromJson(String json) throws JsonSerializationException {
		return JsonUtils.deserializeFromJson(json, MetricBadgesConfiguration.class);
	}

	/** Returns true, if at least one metric badge is configured. */
	public boolean isEnabled() {
		return !metricBadges.isEmpty();
	}
}
