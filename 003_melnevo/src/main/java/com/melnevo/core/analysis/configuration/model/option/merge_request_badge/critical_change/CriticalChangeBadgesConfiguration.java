/*
 * Holds the list of critical change badge entries as a Jackson-mapped configuration. The list is
 * stored by BadgesConfigurationBase, and this class only adds the JSON binding. Reading goes
 * through the JsonCreator constructor, and writing goes through the overridden getter.
 */
package com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.BadgesConfigurationBase;

import java.io.Serial;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The critical change badges configuration.
 */
@ExportToTypeScript
public class CriticalChangeBadgesConfiguration extends BadgesConfigurationBase<CriticalChangeBadgesConfigurationEntry> {

	@Serial
	private static final long serialVersionUID = 1L;
	/**
	 * Used as the JSON key for the badge list on output, in place of the name Jackson would derive
	 * from getConfiguredBadges.
	 */
	private static final String CRITICAL_CHANGE_BADGES_PROPERTY_NAME = "criticalChangeBadges";

	/** Default constructor. */
	public CriticalChangeBadgesConfiguration() {
		super();
	}

	/** Constructor that sets the configured badges. */
	@JsonCreator
	public CriticalChangeBadgesConfiguration(@JsonProperty List<CriticalChangeBadgesConfigurationEntry> criticalChangeBadges) {
		super(criticalChangeBadges);
	}

	/**
	 * Overrides only to attach the JSON name; the returned list comes from the base class as is.
	 */
	@Override
	@JsonGetter(value = CRITICAL_CHANGE_BADGES_PROPERTY_NAME)
	public List<CriticalChangeBadgesConfigurationEntry> getConfiguredBadges() {
		return super.getConfiguredBadges();
	}
}
