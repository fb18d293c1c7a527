/*
 * Turns the review commits scheduled in the element-review commit tree into stored review statuses
 * and history entries, and records them in the repository log. The base class is handed the commit
 * tree index and delta through the overridden getters and passes batches of nodes to
 * processCommitsForNodes. Each node is mapped to its ElementReviewCommit by a value retriever
 * built in init, so init must run after index injection and before any processing. Per batch, one
 * status and one history entry are collected for each resolved commit and written in one call per
 * index, followed by one log entry and per-file log entries.
 */
package com.melnevo.index.reviews;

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
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Processes scheduled {@link ElementReviewCommit}s into the {@link
 * ElementReviewStatusIndex} and {@link ElementHistoryIndex}.
 */
public class ElementReviewChangeContentUpdater extends ExternalUploadContentUpdaterBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ElementReviewStatusIndex reviewStatusIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementReviewUploadIndex uploadIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ElementHistoryIndex elementHistoryIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryLogIndex logIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryLogFileIndex logFileIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = ElementReviewChangeRetriever.COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	/**
	 * Delta over the same named commit tree index that commitTreeIndex reads, returned to the base
	 * class through getCommitTreeDelta.
	 */
	@DeltaSource.Named(index = CommitTreeIndex.class, name = ElementReviewChangeRetriever.COMMIT_TREE_INDEX_NAME)
	private KeyDelta commitTreeDelta;

	private ExternalUploadIndexValueRetriever<ElementReviewCommit> valueRetriever;

	@PostStepParameterInjection
	void init() {
		// Needs both injected indexes, which is why this runs as a post-injection step rather than
		// in a constructor.
		valueRetriever = uploadIndex.valueRetriever(commitTreeIndex);
	}

	@Override
	protected KeyDelta getCommitTreeDelta() {
		return commitTreeDelta;
	}

	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException {
		// An empty batch returns here, so no index writes and no log entry with an empty message
		// happen.
		if (commitTreeNodes.isEmpty()) {
			return;
		}

		// The log entry is attributed to the user of the first resolved commit; if no node
		// resolves, it stays null.
		String user = null;
		PairList<String, ElementReviewStatus> reviewStatusValues = new PairList<>();
		PairList<String, ElementHistoryEntry> elementHistoryValues = new PairList<>();
		// A set, so the file count in the log entry counts distinct elements: two reviews of the
		// same file in one batch give 1.
		Set<UniformPath> uniformPaths = new HashSet<>();
		StringBuilder message = new StringBuilder("Code Review:");

		for (ICommitTreeNode node : commitTreeNodes) {
			Optional<ElementReviewCommit> optReviewCommit = valueRetriever.getForCommitTreeNode(node);
			// A node without a stored commit is logged and skipped; the rest of the batch is still
			// processed.
			if (optReviewCommit.isEmpty()) {
				LOGGER.warn("Could not find commit for commit tree node {}", node);
				continue;
			}
			ElementReviewCommit reviewCommit = optReviewCommit.get();
			if (user == null) {
				user = reviewCommit.getUser();
			}

			// The set holds converted UniformPath objects, while the status and history lists
			// below are keyed by the raw string path.
			uniformPaths.add(UniformPathCompatibilityUtil.convert(reviewCommit.getUniformPath()));
			reviewStatusValues.add(reviewCommit.getUniformPath(),
					new ElementReviewStatus(reviewCommit.getReviewStatus(), reviewCommit.getUser(), reviewCommit.getTimestamp()));
			elementHistoryValues.add(reviewCommit.getUniformPath(),
					new ElementHistoryEntry(EElementHistoryChangeType.EXTERNAL_ANALYSIS_UPLOAD, reviewCommit.getCommit(),
							EChangeEntryOrigin.MANUAL_CODE_REVIEW));

			// Each commit extends the summary, e.g. a review of src/Foo.java appends " Foo.java
			// set to '<readable status name>'".
			message.append(" ").append(UniformPathUtils.getElementName(reviewCommit.getUniformPath())).append(" set to '")
					.append(reviewCommit.getReviewStatus().getReadableName()).append("'");
		}

		// Runs even if every node was skipped, in which case both lists are empty and the log
		// entry below still lists zero files.
		reviewStatusIndex.setReviewStatuses(reviewStatusValues);
		elementHistoryIndex.setHistoryEntries(elementHistoryValues);

		// One log entry covers the whole batch and is tied to the scheduling commit rather than to
		// each review commit.
		writeRepositoryLogEntry(getSchedulingCommit(), EExternalUploadType.ELEMENT_REVIEW, message.toString(), user, 0, uniformPaths.size(),
				0, logIndex, ECommitType.CODE_REVIEW);
		// Every reviewed path goes into the first collection; the second collection is always
		// empty here.
		writeRepositoryLogFileEntries(getSchedulingCommit(), uniformPaths, Collections.emptyList(), ECommitType.CODE_REVIEW, logFileIndex);
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected EExternalUploadType getUploadType() {
		return EExternalUploadType.ELEMENT_REVIEW;
	}

}
