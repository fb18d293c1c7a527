package com.melnevo.core.runtime.impl.progress;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** Represents a set of delta updates on the analysis progress which might happen after
 * {@link ProjectAnalysisProgress#updateOpenAndDoneWork(java.util.Set, com.melnevo.core.runtime.api.performance.PerformanceMetricsIndex.CompletedRevisionSupport)}
 * @param completedRevisions           revisions that have been completed in this progress update
 * @param finishedCostIgnoredCommits   cost-ignored commits that have now finished
 */
public record WorkUpdate(List<CompletedRevision> completedRevisions, List<CommitDescriptor> finishedCostIgnoredCommits) {

	/** A list of all commits that are finished during this update (i.e. including {@link #finishedCostIgnoredCommits()}) */
	public List<CommitDescriptor> finishedCommits() {
		// Cost-ignored commits come first, followed by completed revisions in completion order.
		List<CommitDescriptor> finishedCommits = new ArrayList<>(finishedCostIgnoredCommits);
		for (CompletedRevision completedRevision : completedRevisions) {
			finishedCommits.add(completedRevision.commit());
		}
		return finishedCommits;
	}

}
