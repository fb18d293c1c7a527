/*
 * Holds the resolved links of one spec item, grouped by role name, together with its parent infos;
 * Jackson reads and writes the link map under the JSON name resolvedRequirementLinks.
 */
package com.melnevo.service.requirements_tracing.imported_links_resolution;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public record ImportedLinksAndTypeResolution(
		@JsonProperty("resolvedRequirementLinks") Map<String, List<SpecItemLink>> resolvedSpecItemLinks,
		@JsonProperty("parentInfos") List<SpecItemInfo> parentInfos) {

	@JsonCreator
	public ImportedLinksAndTypeResolution {
	}
}
