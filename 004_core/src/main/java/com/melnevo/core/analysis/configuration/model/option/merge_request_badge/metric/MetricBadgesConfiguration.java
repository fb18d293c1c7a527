/*
 * Holds the list of metric badge entries and maps it to JSON under one "metricBadges" key. Jackson
 * builds an instance through the annotated constructor, and the overridden getter writes the same
 * list back out. The no-argument constructor leaves the list setup to the base class.
 */
package com.melnevo.core.analysis.configuration.model.option.merge_request_badge.metric;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.BadgesConfigurationBase;

import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Model object to contain the different metric badge configurations */
@ExportToTypeScript
public class MetricBadgesConfiguration extends BadgesConfigurationBase<MetricBadgesConfigurationEntry> {

	private static final long serialVersionUID = 1;

	/**
	 * The creator parameter and the getter both use this constant, so reading and writing cannot
	 * drift onto different property names.
	 */
	private static final String METRIC_BADGES_PROPERTY_NAME = "metricBadges";

	@JsonCreator
	public MetricBadgesConfiguration(@JsonProperty(METRIC_BADGES_PROPERTY_NAME) List<MetricBadgesConfigurationEntry> metricBadges){
		super(metricBadges);
	}

	public MetricBadgesConfiguration(){
		super();
	}

	/**
	 * The override only adds the JSON name; the list itself still comes from the base class.
	 */
	@Override
	@JsonGetter(METRIC_BADGES_PROPERTY_NAME)
	public List<MetricBadgesConfigurationEntry> getConfiguredBadges() {
		return super.getConfiguredBadges();
	}
}
