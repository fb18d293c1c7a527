package com.melnevo.core.findings;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Determines if findings should be discarded based on {@link Deletion}s.
 * <p>
 * Discards all findings of a given element (that has a certain length) that are covered by the deletions.
 */
@IndexValueClass
public class FindingsDeletionFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Acceptance state of a filter. */
	@IndexValueClass
	private enum EFilterState {
		/** Filter accepts every input finding. */
		ACCEPT_ALL,
		/** Filter rejects every input finding. */
		REJECT_ALL,
		/** Filter uses location information of the findings and the deletions to decide whether to keep the finding. */
		FILTER_BY_REGIONS
	}

	/** Instance to reuse when there are no actual filters to use. */
	private static final FindingsDeletionFilter ACCEPT_ALL_INSTANCE = new FindingsDeletionFilter(
			EFilterState.ACCEPT_ALL, List.of());
	/** Instance to reuse when the full file is filtered. */
	private static final FindingsDeletionFilter REJECT_ALL_INSTANCE = new FindingsDeletionFilter(
			EFilterState.REJECT_ALL, List.of());

	/** Acceptance state of this instance */
	private final EFilterState state;
	/**
	 * The list of compacted deletions (i.e., consecutive or overlapping deletions merged).
	 */
	private final List<Deletion> compactedDeletions;

	private FindingsDeletionFilter(EFilterState state, List<Deletion> compactedDeletions) {
		this.state = state;
		this.compactedDeletions = compactedDeletions;
	}

	/**
	 * Returns an instance of {@link FindingsDeletionFilter} using compacted {@link Deletion} filters and the length
	 * of the filtered element.
	 */
	public static FindingsDeletionFilter create(List<Deletion> filterDeletions, int elementLength) {
		// A null or empty deletion list means nothing was removed, so every finding is kept and
		// the shared instance is reused.
		if (filterDeletions == null || filterDeletions.isEmpty()) {
			return ACCEPT_ALL_INSTANCE;
		}

		List<Deletion> compactedDeletions = Deletion.compactDeletions(filterDeletions);
		// The filter collapses to REJECT_ALL only when compaction leaves a single deletion
		// starting at offset 0 and reaching at least elementLength. For example, with
		// elementLength 100, deletions [0,60) and [50,120) compact to [0,120), which covers the
		// element. Several disjoint deletions never take this path, even if together they look
		// complete.
		boolean fullFileCoveredByDeletion = compactedDeletions.size() == 1
				&& compactedDeletions.get(0).getStartOffset() == 0
				&& compactedDeletions.get(0).getEndOffset() >= elementLength;
		if (fullFileCoveredByDeletion) {
			return REJECT_ALL_INSTANCE;
		}

		// Only the compacted list is stored, so isCoveredByDeletion checks each merged range once
		// instead of checking the raw, possibly overlapping deletions.
		return new FindingsDeletionFilter(EFilterState.FILTER_BY_REGIONS, compactedDeletions);
	}

	/** Returns a {@link FindingsDeletionFilter} that keeps every finding that reaches
	 * {@link #shouldKeep(DetachedFinding)} */
	public static FindingsDeletionFilter acceptAll() {
		return ACCEPT_ALL_INSTANCE;
	}

	/** Returns a {@link FindingsDeletionFilter} that discards every finding that reaches
	 * {@link #shouldKeep(DetachedFinding)} */
	public static FindingsDeletionFilter rejectAll() {
		return REJECT_ALL_INSTANCE;
	}

	/**
	 * Returns whether the finding survives the deletions. In FILTER_BY_REGIONS mode this depends
	 * only on the finding's location.
	 */
	public boolean shouldKeep(DetachedFinding finding) {
		return switch (state) {
			case ACCEPT_ALL -> true;
			case REJECT_ALL -> false;
			case FILTER_BY_REGIONS -> !isCoveredByDeletion(finding);
		};
	}

	/** {@code true} if the finding has a text region location that is covered by one of the deletions.
	 * In any other case it returns {@code false}. */
	private boolean isCoveredByDeletion(DetachedFinding finding) {
		// Findings whose location is not a TextRegionLocation, such as whole-element findings, are
		// never treated as covered and are always kept in FILTER_BY_REGIONS mode.
		if (finding.getLocation() instanceof TextRegionLocation location) {
			for (Deletion deletion : compactedDeletions) {
				if (deletion.covers(location)) {
					return true;
				}
			}
		}
		return false;
	}
}
