/*
 * Applies uploaded finding-blacklist commits to both the branched blacklist index and the
 * branch-agnostic one, then records them in the repository log. The base class drives this step
 * through the overridden getters (commit tree delta, commit tree index, staging branching layer,
 * staging index factory) and hands the selected nodes to processCommitsForNodes. For each node,
 * the commit read from its staging index has its ADD and REMOVE events written to both indexes.
 * The events from all nodes are then merged into a single log entry and a set of file entries
 * under the scheduling commit. The commit tree index name and repository identifier come from
 * FindingBlacklistChangeRetriever, so both steps refer to the same commit tree.
 */
package com.melnevo.index.blacklisting;

import com.melnevo.core.analysis.BranchingLayerAccess;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.external.update.ExternalUploadPersisterBase;
import com.melnevo.index.repository.ECommitType;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Persists the actual {@link FindingBlacklistCommit}s in the blacklisting index */
public class FindingBlacklistChangePersister extends ExternalUploadPersisterBase<FindingBlacklistCommit> {

	/** The branching layer of the finding blacklist staging index. */
	@BranchingLayerAccess(FindingBlacklistStagingIndex.class)
	private IBranchingLayer findingBlacklistStagingBranchingLayer;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingBlacklistIndex blacklistIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private BranchAgnosticFindingBlacklistIndex crossBranchBlacklistIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = FindingBlacklistChangeRetriever.COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	/** The commit delta, provided by the change retriever. */
	@DeltaSource(value = CommitTreeIndex.class, indexName = FindingBlacklistChangeRetriever.COMMIT_TREE_INDEX_NAME)
	private KeyDelta commitTreeDelta;

	@Override
	protected KeyDelta getCommitTreeDelta() {
		return commitTreeDelta;
	}

	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException {

		Set<FindingBlacklistEvent> allEvents = collectAllEvents(commitTreeNodes);
		// With no events, nothing is logged, although the commits have already been applied to the
		// indexes.
		if (allEvents.isEmpty()) {
			return;
		}

		// The user and the single-event message both come from this one event, which is an
		// arbitrary element when the set holds several.
		FindingBlacklistEvent event = CollectionUtils.getAny(allEvents);
		String commitMessage = event.getCommitMessage();
		if (allEvents.size() > 1) {
			// For example, three events give "Finding exclusion state changed for 3 findings"; a
			// single event keeps its own message.
			commitMessage = "Finding exclusion state changed for " + allEvents.size() + " findings";
		}

		// Events with an empty path are left out; duplicate paths stay, so each event contributes
		// one file entry.
		List<UniformPath> uniformPaths = allEvents.stream()
				.map(FindingBlacklistEvent::getUniformPath)
				.filter(path -> !StringUtils.isEmpty(path))
				.map(UniformPathCompatibilityUtil::convert).collect(Collectors.toList());

		// The changed-file count uses distinct paths: events on a.java, a.java and an empty path
		// give a count of 1; the other counts are zero.
		writeRepositoryLogEntry(getSchedulingCommit(), FindingBlacklistChangeRetriever.FINDING_BLACKLISTING_PREFIX,
				commitMessage, event.getUser(), 0, (int) uniformPaths.stream().distinct().count(), 0);

		writeRepositoryLogFileEntries(getSchedulingCommit(), uniformPaths, Collections.emptyList(),
				ECommitType.BLACKLIST_COMMIT);

	}

	/**
	 * Applies each commit to the indexes as it is read, so the index writes happen before any
	 * logging.
	 */
	private Set<FindingBlacklistEvent> collectAllEvents(List<ICommitTreeNode> commitTreeNodes) throws StorageException {
		Set<FindingBlacklistEvent> allEvents = new HashSet<>();
		for (ICommitTreeNode node : commitTreeNodes) {
			FindingBlacklistCommit blacklistCommit = getExternalUploadIndex(node).getCommitInfo();
			handleBlacklistCommit(blacklistCommit);
			allEvents.addAll(blacklistCommit.getBlacklistEvents());
		}
		return allEvents;
	}

	/** Store the changes from the blacklist commit. */
	private void handleBlacklistCommit(FindingBlacklistCommit blacklistCommit) throws StorageException {
		for (FindingBlacklistEvent blacklistEvent : blacklistCommit.getBlacklistEvents()) {
			switch (blacklistEvent.getType()) {
			case ADD:
				// ADD events must carry blacklist info; without it orElseThrow raises
				// NoSuchElementException and aborts the step.
				FindingBlacklistInfo blacklistInfo = blacklistEvent.getBlacklistInfo().orElseThrow();
				blacklistIndex.setBlacklistInfos(PairList.from(blacklistEvent.getFindingId(), blacklistInfo));
				// The branched index is always overwritten, but the branch-agnostic entry changes
				// only if its timestamp is strictly newer.
				crossBranchBlacklistIndex.setIfNewer(blacklistInfo);
				break;
			case REMOVE:
				blacklistIndex.removeFromBlacklist(blacklistEvent.getFindingId());
				// A REMOVE event may carry no info, so the commit's timestamp decides whether the
				// cross-branch entry is older and can be removed.
				crossBranchBlacklistIndex.removeIfNewer(blacklistEvent.getFindingId(),
						blacklistCommit.getTimestamp());
				break;
			default:
				// Unreachable with the two current update types; a new type would need its own
				// case here.
				CCSMAssert.fail("Unknown flagging event type: " + blacklistEvent.getType());
			}
		}
	}

	@Override
	protected IBranchingLayer getExternalUploadBranchingLayer() {
		// The same staging layer that FindingBlacklistChangeRetriever reads, so the uploads it
		// selects are the ones read here.
		return findingBlacklistStagingBranchingLayer;
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected String getRepositoryIdentifier() {
		return FindingBlacklistChangeRetriever.FINDING_BLACKLIST_REPOSITORY_IDENTIFIER;
	}

	@Override
	protected ECommitType getCommitType() {
		return ECommitType.BLACKLIST_COMMIT;
	}

	@Override
	protected FindingBlacklistStagingIndex createExternalUploadIndex(IStore store) {
		return new FindingBlacklistStagingIndex(store);
	}

}
