package com.melnevo.index.issues.radar.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.index.issues.radar.client.RadarComponentQuery;

import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * A Radar component identified by id, name and version.
 */
public record RadarComponent(@JsonProperty int id, @JsonProperty String name, @JsonProperty String version) {


	/**
	 * Parses the given component name into a {@link RadarComponentQuery} which can be used to retrieve the component
	 * with the given <code>componentName</code>.
	 *
	 * @throws IllegalArgumentException If the componentName is empty.
	 * @throws IllegalStateException If the componentName contains more than one version separator.
	 */
	public static RadarComponentQuery createQueryFromComponentName(String componentName) {
		// Rejects null and empty names before splitting.
		Preconditions.checkArgument(!StringUtils.isEmpty(componentName));
		// Splits on a literal pipe, e.g. "Core|1.2" gives ["Core", "1.2"] and "Core" gives
		// ["Core"].
		List<String> substrings = StringUtils.splitToList(componentName, "\\|");
		// Three or more parts mean more than one separator, which fails as an illegal state rather
		// than argument.
		Preconditions.checkState(substrings.size() <= 2,
				"Component name can contain at most one version separator (\"|\")");

		// Stays null when no separator is present, so the query carries no version.
		String version = null;
		if (substrings.size() == 2) {
			version = substrings.get(1);
		}
        return new RadarComponentQuery(substrings.getFirst(), version);
	}

	public String fullName() {
		// Renders with spaces around the pipe, e.g. "Core | 1.2", unlike the unspaced form
		// accepted by createQueryFromComponentName.
		return "%s | %s".formatted(name, version);
	}
}
