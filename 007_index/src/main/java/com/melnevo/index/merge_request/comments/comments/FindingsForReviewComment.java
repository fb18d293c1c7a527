package com.melnevo.index.merge_request.comments.comments;

import com.melnevo.index.merge_request.comments.FindingUtils;
import com.melnevo.index.merge_request.comments.cluster.EFindingClusterType;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Represents a cluster of findings which are commented by a single review comment. */
public class FindingsForReviewComment {

	/** The type of finding the cluster consists of */
	private final EFindingClusterType findingClusterType;

	/** The findings which are in this cluster. */
	private final List<TrackedFinding> findings;

	/**
	 * Findings which are related to the findings of this cluster. These findings are not part of the cluster and can be
	 * seen as secondary information for this cluster.
	 */
	private final List<TrackedFinding> relatedFindings;

	/**
	 * The lists are stored as given, not copied, so later changes by the caller show through the
	 * getters.
	 */
	public FindingsForReviewComment(EFindingClusterType findingClusterType, List<TrackedFinding> findings,
			List<TrackedFinding> relatedFindings) {
		this.findingClusterType = findingClusterType;
		this.findings = findings;
		this.relatedFindings = relatedFindings;
	}

	/** Returns the findings which are represented by this cluster. */
	public UnmodifiableList<TrackedFinding> getFindings() {
		return CollectionUtils.asUnmodifiable(findings);
	}

	/** Returns the type of finding of this cluster. */
	public EFindingClusterType getFindingClusterType() {
		return findingClusterType;
	}

	/** Returns the findings which are related to the findings of this cluster. */
	public UnmodifiableList<TrackedFinding> getRelatedFindings() {
		return CollectionUtils.asUnmodifiable(relatedFindings);
	}

	/** Returns all findings of this cluster and its related findings. */
	public UnmodifiableList<TrackedFinding> getAllFindings() {
		// Union of cluster and related findings, used when a comment should list every finding it
		// refers to.
		return CollectionUtils.asUnmodifiable(CollectionUtils.unionList(findings, new Collection[] { relatedFindings }));
	}

	/**
	 * Returns the earliest starting finding from this finding cluster which was added in the given commit. If no new
	 * finding is found the finding of the cluster that starts the earliest in the file is selected.
	 */
	public TrackedFinding getMainFinding(CommitDescriptor commit) {
		// Prefers findings introduced in this commit, so the comment lands on new code; only if
		// none exist does it fall back to all cluster findings.
		List<TrackedFinding> newFindings = getFindingsAddedInCommit(commit);
		if (!newFindings.isEmpty()) {
			return chooseFindingWithLowestStartLine(newFindings);
		}
		return chooseFindingWithLowestStartLine(findings);
	}

	/** Returns the findings which were added in the given commit. */
	public List<TrackedFinding> getFindingsAddedInCommit(CommitDescriptor commit) {
		return findings.stream().filter(finding -> FindingUtils.findingWasAddedInCommit(finding, commit))
				.collect(Collectors.toList());
	}

	private static TrackedFinding chooseFindingWithLowestStartLine(List<TrackedFinding> findings) {
		// Throws NoSuchElementException on an empty list, so a cluster must hold at least one
		// finding.
		return Collections.min(findings, Comparator.comparing(FindingUtils::getStartLine));
	}

}
