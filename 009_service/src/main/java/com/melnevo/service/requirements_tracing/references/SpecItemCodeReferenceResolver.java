/*
 * Counts how many code and test references are recorded for spec items, looking them up in the
 * reference index by each item's internal id. Both public entry points load the raw reference
 * lists and hand each list to one shared counter. The batch variant makes a single index call for
 * all items.
 */
package com.melnevo.service.requirements_tracing.references;

import com.melnevo.index.issue_reference.SpecItemCodeReference;
import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class SpecItemCodeReferenceResolver {
	public static ReferenceResolution resolve(SpecItemCodeReferenceIndex referenceIndex,
											  SpecItem item) throws StorageException {
		List<SpecItemCodeReference> references = referenceIndex.getSpecItemCodeReferences(
				item.getId().getInternalId());
		return resolveReferences(references);
	}

	public static List<ReferenceResolution> resolve(SpecItemCodeReferenceIndex referenceIndex,
													List<? extends SpecItem> items) throws StorageException {
		// One index call covers all ids, and the returned lists are taken to be in the same order
		// as items.
		List<ArrayList<SpecItemCodeReference>> references = referenceIndex.getSpecItemCodeReferences(
				items.stream().map(MelnevoIssue::getId).map(MelnevoIssueId::getInternalId)
						.collect(Collectors.toList()));
		List<ReferenceResolution> result = new ArrayList<>(items.size());
		// Pairs each item with the reference list at the same position; only the list is used, so
		// the result follows the order of items.
		CollectionUtils.forEach(items, references, (item, reference) -> result.add(resolveReferences(reference)));
		return result;
	}

	private static ReferenceResolution resolveReferences(List<SpecItemCodeReference> references) {
		// A missing list counts as no references and yields (0, 0).
		if (references == null) {
			references = List.of();
		}
		int codeReferences = 0;
		int testReferences = 0;
		// Each reference counts exactly once, into tests if it is flagged as a test reference and
		// into code otherwise; for example, two test references and one other give (1, 2).
		for (SpecItemCodeReference reference : references) {
			if (reference.isTestReference()) {
				testReferences++;
			} else {
				codeReferences++;
			}
		}
		return new ReferenceResolution(codeReferences, testReferences);
	}
}
