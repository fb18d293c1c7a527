package com.melnevo.index.merge_request;

import com.melnevo.index.tracking.FindingChurnList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * The findings of a merge request split into the categories a vote and its comments use: the relevant added,
 * changed-code and removed findings, the same three kinds excluded by the vote's include/exclude patterns, and the
 * tolerated, false-positive and pending (flagged, awaiting approval) findings.
 */
public class FindingDeltaWithExclusions {

	/** The findings that count for the merge request. */
	private final FindingDelta relevant;

	/** The findings excluded from the merge request by path patterns. */
	private final FindingDelta excluded;

	/** The findings tolerated by an approved flag. */
	private final List<TrackedFinding> toleratedFindings;

	/** The findings flagged as false positives by an approved flag. */
	private final List<TrackedFinding> falsePositiveFindings;

	/** The findings whose flag awaits approval. */
	private final List<TrackedFinding> pendingFindings;

	/** Constructor. The lists are copied. */
	public FindingDeltaWithExclusions(FindingDelta relevant, FindingDelta excluded, List<TrackedFinding> toleratedFindings,
			List<TrackedFinding> falsePositiveFindings, List<TrackedFinding> pendingFindings) {
		this.relevant = relevant;
		this.excluded = excluded;
		this.toleratedFindings = new ArrayList<>(toleratedFindings);
		this.falsePositiveFindings = new ArrayList<>(falsePositiveFindings);
		this.pendingFindings = new ArrayList<>(pendingFindings);
	}

	/**
	 * Takes all findings of the given churn list as relevant, without any exclusions, flagged or pending findings
	 * (used when no blacklist is available to categorize them).
	 */
	public static FindingDeltaWithExclusions fromFindingChurnList(FindingChurnList findingChurnList) {
		FindingDelta relevant = FindingDelta.create(findingChurnList.getAddedFindings(),
				findingChurnList.getFindingsInChangedCode(), findingChurnList.getRemovedFindings());
		FindingDelta excluded = FindingDelta.create(Collections.emptyList(), Collections.emptyList(),
				Collections.emptyList());
		return new FindingDeltaWithExclusions(relevant, excluded, Collections.emptyList(), Collections.emptyList(),
				Collections.emptyList());
	}

	/** Returns the relevant added findings. */
	public List<TrackedFinding> getRelevantAddedFindings() {
		return relevant.getAddedFindings();
	}

	/** Returns the relevant findings in changed code. */
	public List<TrackedFinding> getRelevantFindingsInChangedCode() {
		return relevant.getFindingsInChangedCode();
	}

	/** Returns the relevant removed findings. */
	public List<TrackedFinding> getRelevantRemovedFindings() {
		return relevant.getRemovedFindings();
	}

	/** Returns the added findings excluded by path patterns. */
	public List<TrackedFinding> getExcludedAddedFindings() {
		return excluded.getAddedFindings();
	}

	/** Returns the findings in changed code excluded by path patterns. */
	public List<TrackedFinding> getExcludedFindingsInChangedCode() {
		return excluded.getFindingsInChangedCode();
	}

	/** Returns the removed findings excluded by path patterns. */
	public List<TrackedFinding> getExcludedRemovedFindings() {
		return excluded.getRemovedFindings();
	}

	/** Returns the tolerated findings. */
	public List<TrackedFinding> getToleratedFindings() {
		return Collections.unmodifiableList(toleratedFindings);
	}

	/** Returns the false-positive findings. */
	public List<TrackedFinding> getFalsePositiveFindings() {
		return Collections.unmodifiableList(falsePositiveFindings);
	}

	/** Returns the findings whose flag awaits approval. */
	public List<TrackedFinding> getPendingFindings() {
		return Collections.unmodifiableList(pendingFindings);
	}
}
