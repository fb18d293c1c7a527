/*
 * Holds the list of metric badge entries as a Jackson-mapped configuration. The list is stored by
 * BadgesConfigurationBase, and this class only binds it to JSON, reading through the JsonCreator
 * constructor and writing through the renamed getter.
 */
package com.melnevo.core.analysis.configuration.model.option.merge_request_badge.metric;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.BadgesConfigurationBase;

import java.io.Serial;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The metric badges configuration.
 */
@ExportToTypeScript
public class MetricBadgesConfiguration extends BadgesConfigurationBase<MetricBadgesConfigurationEntry> {

	@Serial
	private static final long serialVersionUID = 1L;
	/**
	 * Used as the JSON key for the badge list on output, in place of the name derived from
	 * getConfiguredBadges.
	 */
	private static final String METRIC_BADGES_PROPERTY_NAME = "metricBadges";

	/** Default constructor. */
	public MetricBadgesConfiguration() {
		super();
	}

	/** Constructor that sets the configured badges. */
	@JsonCreator
	public MetricBadgesConfiguration(@JsonProperty List<MetricBadgesConfigurationEntry> metricBadges) {
		super(metricBadges);
	}

	/**
	 * Overrides only to attach the JSON name; it returns whatever the base class holds.
	 */
	@Override
	@JsonGetter(value = METRIC_BADGES_PROPERTY_NAME)
	public List<MetricBadgesConfigurationEntry> getConfiguredBadges() {
		return super.getConfiguredBadges();
	}
}
