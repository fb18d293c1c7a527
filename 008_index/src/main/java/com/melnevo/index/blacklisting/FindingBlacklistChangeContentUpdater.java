/*
 * Applies externally uploaded finding-exclusion commits to the blacklist indexes and records them
 * in the repository log. For each batch of commit tree nodes, the staged commit for each node is
 * looked up. Its add and remove events are applied to the branch-local and branch-agnostic
 * blacklist indexes. All events are then merged into one log entry plus per-file entries at the
 * scheduling commit. The value retriever built in init reads the staging index against the named
 * commit tree index, so it must exist before any node is processed.
 */
package com.melnevo.index.blacklisting;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.PostStepParameterInjection;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.external.ExternalUploadIndexValueRetriever;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadContentUpdaterBase;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryContentUpdaterUtils;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Updates the {@link FindingBlacklistIndex} for blacklisted findings that were uploaded externally.
 */
public class FindingBlacklistChangeContentUpdater extends ExternalUploadContentUpdaterBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingBlacklistStagingIndex findingBlacklistStagingIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingBlacklistIndex blacklistIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private BranchAgnosticFindingBlacklistIndex crossBranchBlacklistIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryLogIndex logIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryLogFileIndex logFileIndex;

	/**
	 * Uses the same name as the commit tree the retriever and persister open, so this updater
	 * reads the nodes held there.
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = FindingBlacklistChangeRetriever.COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	@DeltaSource.Named(index = CommitTreeIndex.class, name = FindingBlacklistChangeRetriever.COMMIT_TREE_INDEX_NAME)
	private KeyDelta commitTreeDelta;

	private ExternalUploadIndexValueRetriever<FindingBlacklistCommit> valueRetriever;

	/**
	 * Builds the retriever only after the annotated indexes are injected, because it needs both
	 * the staging index and the commit tree index.
	 */
	@PostStepParameterInjection
	void init() {
		valueRetriever = findingBlacklistStagingIndex.valueRetriever(commitTreeIndex);
	}

	@Override
	protected KeyDelta getCommitTreeDelta() {
		return commitTreeDelta;
	}

	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException {
		Set<FindingBlacklistEvent> allEvents = collectAllEvents(commitTreeNodes);

		// A batch with no resolvable commits, or only commits without events, writes no log entry
		// at all.
		if (allEvents.isEmpty()) {
			return;
		}

		// The arbitrary event always supplies the log entry's user, but its message is kept only
		// when the set holds one event; with three events the message becomes "Finding exclusion
		// state changed for 3 findings".
		FindingBlacklistEvent event = CollectionUtils.getAny(allEvents);
		String commitMessage = event.getCommitMessage();
		if (allEvents.size() > 1) {
			commitMessage = "Finding exclusion state changed for " + allEvents.size() + " findings";
		}

		// Events with an empty path are dropped from the file list, and duplicate paths stay in
		// it. The changed-file count passed below counts only distinct paths, so paths a, a, b and
		// one empty path give a count of 2.
		List<UniformPath> uniformPaths = allEvents.stream().map(FindingBlacklistEvent::getUniformPath)
				.filter(path -> !StringUtils.isEmpty(path)).map(UniformPathCompatibilityUtil::convert)
				.collect(Collectors.toList());
		writeRepositoryLogEntry(getSchedulingCommit(), EExternalUploadType.FINDING_EXCLUSION, commitMessage,
						event.getUser(), 0, (int) uniformPaths.stream().distinct().count(), 0, logIndex,
						ECommitType.BLACKLIST_COMMIT);
		writeRepositoryLogFileEntries(getSchedulingCommit(), uniformPaths, Collections.emptyList(),
						ECommitType.BLACKLIST_COMMIT, logFileIndex);
	}

	private Set<FindingBlacklistEvent> collectAllEvents(List<ICommitTreeNode> commitTreeNodes) throws StorageException {
		Set<FindingBlacklistEvent> allEvents = new HashSet<>();
		for (ICommitTreeNode node : commitTreeNodes) {
			// A node with no staged commit is warned about and skipped, so its events are neither
			// applied to the indexes nor counted in the log entry.
			Optional<FindingBlacklistCommit> blacklistCommit = valueRetriever.getForCommitTreeNode(node);

			if (blacklistCommit.isEmpty()) {
				LOGGER.warn("Could not find commit for commit tree node {}", node);
				continue;
			}

			// Index updates are written commit by commit while events are still being collected,
			// so they are already done when the log entry is written.
			handleBlacklistCommit(blacklistCommit.get());
			allEvents.addAll(blacklistCommit.get().getBlacklistEvents());
		}
		return allEvents;
	}

	/**
	 * Updates the blacklist index for the given commit.
	 */
	private void handleBlacklistCommit(FindingBlacklistCommit blacklistCommit) throws StorageException {
		for (FindingBlacklistEvent blacklistEvent : blacklistCommit.getBlacklistEvents()) {
			switch (blacklistEvent.getType()) {
			case ADD -> {
				// An ADD event must carry blacklist info, otherwise orElseThrow raises
				// NoSuchElementException and aborts the batch. The branch index is keyed by the
				// event's finding id, while the cross-branch index is keyed by the info's finding
				// id.
				FindingBlacklistInfo blacklistInfo = blacklistEvent.getBlacklistInfo().orElseThrow();
				blacklistIndex.setBlacklistInfos(PairList.from(blacklistEvent.getFindingId(), blacklistInfo));
				crossBranchBlacklistIndex.setIfNewer(PairList.from(blacklistInfo.getFindingId(), blacklistInfo));
			}
			case REMOVE -> {
				blacklistIndex.removeFromBlacklist(blacklistEvent.getFindingId());
				// Cross-branch removal is checked against the commit's timestamp rather than a
				// per-event time, so every event of one commit uses the same value.
				crossBranchBlacklistIndex
						.removeIfNewer(PairList.from(blacklistEvent.getFindingId(), blacklistCommit.getTimestamp()));
			}
			// Any event type besides ADD and REMOVE fails this assertion instead of being ignored.
			default -> CCSMAssert.fail("Unknown flagging event type: " + blacklistEvent.getType());
			}
		}
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected EExternalUploadType getUploadType() {
		return EExternalUploadType.FINDING_EXCLUSION;
	}
}
