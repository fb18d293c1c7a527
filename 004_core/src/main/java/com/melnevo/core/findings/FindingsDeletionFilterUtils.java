package com.melnevo.core.findings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.resource.text.filter.base.Deletion;

/**
 * Utilities for filtering findings and deletions
 */
public class FindingsDeletionFilterUtils {

	/**
	 * Filters the given list of findings so that only the findings not covered by any of the given deletions remain.
	 *
	 * @param findings        the findings to filter
	 * @param filterDeletions the deletions to filter based on
	 * @param elementLength   the length of the element to which findings belong
	 * @return the findings not covered by any of the given deletions
	 */
	public static List<IndexFinding> filterFindings(List<IndexFinding> findings,
			List<Deletion> filterDeletions, int elementLength) {
		// Returns a new list even when the input is empty, so callers can always modify the
		// result.
		if (findings.isEmpty()) {
			return new ArrayList<>(findings);
		}

		Predicate<DetachedFinding> filter = createDeletionFilter(filterDeletions, elementLength);
		ArrayList<IndexFinding> result = new ArrayList<>();
		for (IndexFinding finding : findings) {
			if (filter.test(finding)) {
				result.add(finding);
			}
		}
		return result;
	}

	/**
	 * Creates a filter for {@link DetachedFinding#getLocation()} based on the given list of deletions. The filter
	 * returns {@code true} if the finding location is not covered by any of the given deletions. If
	 * {@code filterDeletions} is {@code null} or empty the filter accepts all findings. If the deletions cover the
	 * whole element, the filter rejects all findings.
	 *
	 * @param filterDeletions  the deletions to filter based on
	 * @param elementsLength   the length of the element to which findings belong
	 */
	public static Predicate<DetachedFinding> createDeletionFilter(List<Deletion> filterDeletions, int elementsLength) {
		if (filterDeletions == null || filterDeletions.isEmpty()) {
			// With no deletions, every finding is kept, including those whose location is not a
			// text region.
			return finding -> true;
		}

		List<Deletion> compactedDeletions = Deletion.compactDeletions(filterDeletions);
		// Fast path: a single compacted deletion from offset 0 to at least the element length
		// covers everything, e.g. [0,120) with length 100.
		boolean fullFileCoveredByDeletion = compactedDeletions.size() == 1
				&& compactedDeletions.get(0).getStartOffset() == 0
				&& compactedDeletions.get(0).getEndOffset() >= elementsLength;

		if (fullFileCoveredByDeletion) {
			return finding -> false;
		}

		return finding -> !isFiltered(finding, compactedDeletions);
	}

	private static boolean isFiltered(DetachedFinding finding, List<Deletion> filterDeletions) {
		// Findings without a text region location are never removed by deletions.
		if (!(finding.getLocation() instanceof TextRegionLocation)) {
			return false;
		}

		TextRegionLocation location = (TextRegionLocation) finding.getLocation();
		for (Deletion deletion : filterDeletions) {
			if (deletion.covers(location)) {
				return true;
			}
		}
		return false;
	}

}
