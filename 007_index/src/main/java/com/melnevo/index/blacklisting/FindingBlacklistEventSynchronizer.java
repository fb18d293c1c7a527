/*
 * Analysis step that copies the blacklist events staged for the commit being analyzed into the
 * event index. After injection, init builds a retriever over the read-only staging index, resolved
 * against the commit tree index. execute then asks that retriever for the FindingBlacklistCommit
 * at the scheduling commit and stores its events. init must run before execute, because otherwise
 * the retriever field is still null.
 */
package com.melnevo.index.blacklisting;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.IndexDelta;
import com.melnevo.core.analysis.PostStepParameterInjection;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.external.ExternalUploadIndexValueRetriever;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class FindingBlacklistEventSynchronizer extends ChangeProcessorAnalysisStep {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingBlacklistStagingIndex stagingIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = FindingBlacklistChangeRetriever.COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingBlacklistEventIndex eventIndex;

	private ExternalUploadIndexValueRetriever<FindingBlacklistCommit> findingBlacklistRetriever;

	// The retriever needs both stagingIndex and commitTreeIndex, so it can only be built once
	// those fields have been injected.
	@PostStepParameterInjection
	/* package */ void init() {
		this.findingBlacklistRetriever = this.stagingIndex.valueRetriever(commitTreeIndex);
	}

	@DeltaSource(FindingBlacklistIndex.class)
	private IndexDelta<String> blacklistIndexDelta;

	@Override
	public void execute() throws Exception {
		// If the retriever finds nothing for the scheduling commit, an empty set is passed to
		// storeEvents instead of failing.
		Set<FindingBlacklistEvent> blacklistEvents = findingBlacklistRetriever
				.getForAnalysisCommit(getSchedulingCommit())
				.map(FindingBlacklistCommit::getBlacklistEvents)
				.orElse(CollectionUtils.emptySet());

		eventIndex.storeEvents(blacklistEvents);
	}
}
