/*
 * Bundles a spec item with its four per-item resolutions into one record that serializes to JSON.
 * The static factory zips five parallel lists by index, so callers must build every resolution
 * list in the same order as the spec items. The explicit accessors only pin each component to its
 * JSON property name.
 */
package com.melnevo.service.requirements_tracing.references;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.model.IssueUserResolution;
import com.melnevo.index.requirements_tracing.model.SpecItemUserResolution;
import com.melnevo.service.requirements_tracing.imported_links_resolution.ImportedLinksAndTypeResolution;
import com.melnevo.wia.SpecItem;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

public record ReferenceResolvedSpecItem(
		@JsonProperty("issue") SpecItem issue,
		@JsonProperty("issueUserResolution") IssueUserResolution issueUserResolution,
		@JsonProperty("specItemUserResolution") SpecItemUserResolution specItemUserResolution,
		@JsonProperty("linksAndTypeResolution") ImportedLinksAndTypeResolution linksAndTypeResolution,
		@JsonProperty("referenceResolution") ReferenceResolution referenceResolution
) {
	/**
	 * Zips the lists position by position: entry i of the result combines specItems.get(i) with
	 * element i of each resolution list. For example, three items and three entries in each list
	 * give three records, and five empty lists give an empty result.
	 */
	public static List<ReferenceResolvedSpecItem> of(
			List<? extends SpecItem> specItems,
			List<IssueUserResolution> issueUserResolutions,
			List<SpecItemUserResolution> specItemUserResolutions,
			List<ImportedLinksAndTypeResolution> linksAndTypeResolutions,
			List<ReferenceResolution> referenceResolutions) {
		// All five sizes must match, and this is checked before any record is built, so a mismatch
		// is reported here rather than surfacing as an index error partway through the loop.
		CCSMAssert.isTrue(
				specItems.size() == issueUserResolutions.size() && issueUserResolutions.size() == specItemUserResolutions.size() && specItemUserResolutions.size() == linksAndTypeResolutions.size()
						&& linksAndTypeResolutions.size() == referenceResolutions.size(),
				"list of issues and associated resolutions need to be of the same size");
		// The result keeps the order of specItems, so index i of the output still corresponds to
		// index i of every input list.
		List<ReferenceResolvedSpecItem> resolvedSpecItems = new ArrayList<>();
		for (int i = 0; i < specItems.size(); i++) {
			resolvedSpecItems.add(new ReferenceResolvedSpecItem(specItems.get(i), issueUserResolutions.get(i),
					specItemUserResolutions.get(i), linksAndTypeResolutions.get(i), referenceResolutions.get(i)));
		}
		return resolvedSpecItems;
	}

	@Override
	@JsonProperty("issue")
	public SpecItem issue() {
		return issue;
	}

	@Override
	@JsonProperty("issueUserResolution")
	public IssueUserResolution issueUserResolution() {
		return issueUserResolution;
	}

	@Override
	@JsonProperty("specItemUserResolution")
	public SpecItemUserResolution specItemUserResolution() {
		return specItemUserResolution;
	}

	@Override
	@JsonProperty("linksAndTypeResolution")
	public ImportedLinksAndTypeResolution linksAndTypeResolution() {
		return linksAndTypeResolution;
	}

	@Override
	@JsonProperty("referenceResolution")
	public ReferenceResolution referenceResolution() {
		return referenceResolution;
	}
}
