/*
 * Describes one critical change badge: its title, text, description and colour, optional hover
 * text and link, and a list of regex strings. The regexes are kept as plain text and are not
 * compiled here. Each component is bound to a JSON property of the same name, and entries are
 * stored in the list of CriticalChangeBadgesConfiguration.
 */
package com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.IBadgeConfigurationEntry;

import java.io.Serializable;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Record representing the values required to define a merge request critical change badge, including the regexes
 * that identify critical changes.
 */
@IndexValueClass
public record CriticalChangeBadgesConfigurationEntry(@JsonProperty("badgeTitle") String badgeTitle,
													 @JsonProperty("badgeText") String badgeText,
													 @JsonProperty("badgeDescription") String badgeDescription,
													 @JsonProperty("badgeColor") String badgeColor,
													 @JsonProperty("badgeHoverText") @Nullable String badgeHoverText,
													 @JsonProperty("badgeLink") @Nullable String badgeLink,
													 @JsonProperty("criticalChangeRegexes") List<String> criticalChangeRegexes) implements
		Serializable, IBadgeConfigurationEntry {

	private static final long serialVersionUID = 1L;

	/**
	 * These accessors repeat the implicit record accessors with explicit JSON names, so
	 * serialization writes each component under the name that deserialization reads.
	 */
	@JsonProperty("badgeTitle")
	public String badgeTitle() {
		return badgeTitle;
	}

	@JsonProperty("badgeText")
	public String badgeText() {
		return badgeText;
	}

	@JsonProperty("badgeDescription")
	public String badgeDescription() {
		return badgeDescription;
	}

	@JsonProperty("badgeColor")
	public String badgeColor() {
		return badgeColor;
	}

	@JsonProperty("badgeHoverText")
	public @Nullable String badgeHoverText() {
		// May return null, because hover text is marked optional, unlike title, text, description
		// and colour.
		return badgeHoverText;
	}

	@JsonProperty("badgeLink")
	public @Nullable String badgeLink() {
		// May return null when no link is configured for the badge.
		return badgeLink;
	}

	@JsonProperty("criticalChangeRegexes")
	public List<String> criticalChangeRegexes() {
		// Returns the list held by the record as it is. The record makes no copy, so its contents
		// depend on whoever built the entry.
		return criticalChangeRegexes;
	}
}
