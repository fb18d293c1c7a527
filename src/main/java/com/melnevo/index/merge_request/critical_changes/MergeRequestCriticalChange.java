package com.melnevo.index.merge_request.critical_changes;

import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change.CriticalChangeBadgesConfigurationEntry;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * A configured critical change badge together with the changed files and methods of a merge request that match one
 * of its critical change regexes.
 *
 * @param criticalChangeBadgeConfigurationEntry
 *            the configured badge
 * @param criticalChangeLocations
 *            the matching file and method locations (not empty)
 */
public record MergeRequestCriticalChange(CriticalChangeBadgesConfigurationEntry criticalChangeBadgeConfigurationEntry,
		List<MergeRequestCriticalChangeLocation> criticalChangeLocations) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;
}
