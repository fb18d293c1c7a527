/*
 * Gives critical change badges their JSON shape. The entry list is read through the creator
 * constructor and written through the getter. Both use the property name held in one constant, so
 * reading and writing agree on it.
 */
package com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.BadgesConfigurationBase;

import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The merge request critical change badge configuration entries. */
@ExportToTypeScript
public class CriticalChangeBadgesConfiguration
		extends BadgesConfigurationBase<CriticalChangeBadgesConfigurationEntry> {

	private static final long serialVersionUID = 1L;

	private static final String CRITICAL_CHANGE_BADGES_PROPERTY_NAME = "criticalChangeBadges";

	/**
	 * Used for the option's default value; the inherited constructor starts with an empty list.
	 */
	public CriticalChangeBadgesConfiguration() {
	}

	@JsonCreator
	public CriticalChangeBadgesConfiguration(
			@JsonProperty(CRITICAL_CHANGE_BADGES_PROPERTY_NAME) List<CriticalChangeBadgesConfigurationEntry> criticalChangeBadges) {
		super(criticalChangeBadges);
	}

	/** Get the configured critical change badges. */
	@Override
	@JsonGetter(CRITICAL_CHANGE_BADGES_PROPERTY_NAME)
	public List<CriticalChangeBadgesConfigurationEntry> getConfiguredBadges() {
		// Makes the inherited protected method public and gives it the JSON name, because the base
		// field itself is ignored by JSON.
		return super.getConfiguredBadges();
	}

}
