/*
 * Describes one critical change badge as an immutable record. It has a title, text, description
 * and color, a hover text and a link that may be null, and a list of regex strings. Each component
 * maps to a JSON property of the same name, and the record implements Serializable and
 * IBadgeConfigurationEntry.
 */
package com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.IBadgeConfigurationEntry;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** A configuration entry for a critical change badge. */
@IndexValueClass
public record CriticalChangeBadgesConfigurationEntry(@JsonProperty String badgeTitle,
													 @JsonProperty String badgeText,
													 @JsonProperty String badgeDescription,
													 @JsonProperty String badgeColor,
													 @JsonProperty @Nullable String badgeHoverText,
													 @JsonProperty @Nullable String badgeLink,
													 @JsonProperty List<String> criticalChangeRegexes)
		implements Serializable, IBadgeConfigurationEntry {

	@Serial
	private static final long serialVersionUID = 1L;
}
