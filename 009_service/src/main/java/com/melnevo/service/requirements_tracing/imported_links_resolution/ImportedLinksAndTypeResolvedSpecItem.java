/*
 * Combines a spec item, its issue and spec item user resolutions, and its resolved links and
 * parent infos into one Jackson-serializable record. The static factory zips four parallel lists
 * into such records by position.
 */
package com.melnevo.service.requirements_tracing.imported_links_resolution;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.model.IssueUserResolution;
import com.melnevo.index.requirements_tracing.model.SpecItemUserResolution;
import com.melnevo.wia.SpecItem;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

public record ImportedLinksAndTypeResolvedSpecItem(
		@JsonProperty("issue") SpecItem issue,
		@JsonProperty("issueUserResolution") IssueUserResolution issueUserResolution,
		@JsonProperty("specItemUserResolution") SpecItemUserResolution specItemUserResolution,
		@JsonProperty("linksAndTypeResolution") ImportedLinksAndTypeResolution linksAndTypeResolution
) {

	@JsonCreator
	public ImportedLinksAndTypeResolvedSpecItem {
	}

	/**
	 * Pairs the i-th element of each list into the i-th record, so all four lists must be in the
	 * same item order; for example, element 2 of each list forms the third record. Empty lists
	 * give an empty result.
	 */
	public static List<ImportedLinksAndTypeResolvedSpecItem> of(List<? extends SpecItem> specItems,
																List<IssueUserResolution> issueUserResolutions,
																List<SpecItemUserResolution> specItemUserResolutions,
																List<ImportedLinksAndTypeResolution> linksAndTypeResolutions) {
		// The sizes are compared in a chain, so a mismatch between any two neighbouring lists
		// fails before any record is built.
		CCSMAssert.isTrue(specItems.size() == issueUserResolutions.size() &&
						issueUserResolutions.size() == specItemUserResolutions.size() &&
						specItemUserResolutions.size() == linksAndTypeResolutions.size(),
				"list of issues and associated resolutions need to be of the same size");
		List<ImportedLinksAndTypeResolvedSpecItem> resolvedSpecItems = new ArrayList<>();
		for (int i = 0; i < specItems.size(); i++) {
			resolvedSpecItems.add(new ImportedLinksAndTypeResolvedSpecItem(
					specItems.get(i), issueUserResolutions.get(i), specItemUserResolutions.get(i),
					linksAndTypeResolutions.get(i)
			));
		}
		return resolvedSpecItems;
	}
}
