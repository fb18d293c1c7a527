/*
 * Turns a batch of architecture-upload commit-tree nodes into writes to the content index, the
 * element history index and the repository logs. For each node it loads the upload info from that
 * node's upload index and feeds its adds, edits and deletes into an ArchitectureChangeSquasher, so
 * the batch collapses to one change per path. The squashed changes then yield one history entry
 * and one log file entry per path, an XML token element for each add or edit, and a removal for
 * each delete of an existing element. Finally one repository log entry records the add, edit and
 * delete counts, using the message and user of the last upload.
 */
package com.melnevo.index.architecture.external;

import com.melnevo.core.analysis.BranchingLayerAccess;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.architecture.external.ArchitectureChangeSquasher.UniformPathChange;
import com.melnevo.index.external.update.ExternalUploadPersisterBase;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.ERepositoryChangeType;
import com.melnevo.index.repository.RepositoryLogFileEntry;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.UploadedArchitectureTokenElementDetail;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Persists changes made by external architecture upload commits to various indices.
 */
public class ExternalArchitectureUploadPersister extends ExternalUploadPersisterBase<ArchitectureUploadInfo> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Used to describe commits in repository log entries. */
	private static final String REVISION_PREFIX = "Architecture Analysis";

	/** {@link TokenElementIndex} for file contents. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "content")
	private TokenElementIndex contentIndex;

	/** Accessor for the {@link ExternalArchitectureUploadIndex}. */
	@BranchingLayerAccess(ExternalArchitectureUploadIndex.class)
	private IBranchingLayer externalArchitectureUploadBranchingLayer;

	/** Accessor for the commit tree index. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "external-architecture-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	/** The delta source for the external commit tree */
	@DeltaSource(value = CommitTreeIndex.class, indexName = "external-architecture-commit-tree")
	private KeyDelta commitTreeDelta;

	@Override
	protected KeyDelta getCommitTreeDelta() {
		// The base class reads this delta of the external commit tree.
		return commitTreeDelta;
	}

	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException {
		// Left holding the last node's info after the loop; stays null for an empty list, which
		// skips the repository log entry.
		ArchitectureUploadInfo uploadInfo = null;

		// The squasher starts from every uniform path currently in the content index, converted to
		// UniformPath.
		ArchitectureChangeSquasher architectureChangeSquasher = new ArchitectureChangeSquasher(
				UniformPathCompatibilityUtil.convertSet(contentIndex.getAllUniformPaths()));
		// Nodes are fed in list order, so the squasher sees the uploads in sequence.
		for (ICommitTreeNode node : commitTreeNodes) {
			ExternalArchitectureUploadIndex externalUploadIndex = getExternalUploadIndex(node);
			uploadInfo = externalUploadIndex.getCommitInfo();
			processUploadInfo(uploadInfo, architectureChangeSquasher);
		}

		// All squashed changes of the batch are written once, after every node is processed.
		storeSquashedChanges(architectureChangeSquasher);

		if (uploadInfo != null) {
			// Example: squashed changes {a: ADD, b: EDIT, c: DELETE, d: ADD} give 2 adds, 1 edit
			// and 1 delete.
			CounterSet<ERepositoryChangeType> counterSet = new CounterSet<>(
					CollectionUtils.map(architectureChangeSquasher.getOperationsByPath().values(),
							UniformPathChange::getRepositoryChangeType));
			writeRepositoryLogEntry(getSchedulingCommit(), REVISION_PREFIX, uploadInfo.getMessage(),
					uploadInfo.getUsername(), counterSet.getValue(ERepositoryChangeType.ADD),
					counterSet.getValue(ERepositoryChangeType.EDIT), counterSet.getValue(ERepositoryChangeType.DELETE));
		}
	}

	/** Store the squashed changes into the underlying {@link IStore}s. */
	private void storeSquashedChanges(ArchitectureChangeSquasher architectureChangeSquasher) throws StorageException {
		Map<UniformPath, UniformPathChange> operationsByPath = architectureChangeSquasher.getOperationsByPath();

		// Each path gets exactly one history entry and one log file entry, so both lists are sized
		// to the path count.
		PairList<UniformPath, ElementHistoryEntry> historyValues = new PairList<>(operationsByPath.size());
		List<RepositoryLogFileEntry> logFileEntries = new ArrayList<>(operationsByPath.size());

		// Lists that are handed over into the indices
		PairList<String, TokenElementInfo> contentValues = new PairList<>();
		List<UniformPath> removedContentElements = new ArrayList<>();

		// Loads content index entries for just the touched paths, used below to check whether a
		// path has an element.
		TokenElementIndexCache tokenIndexCache = createTokenIndexCache(operationsByPath);

		for (Entry<UniformPath, UniformPathChange> entry : operationsByPath.entrySet()) {

			UniformPath uniformPath = entry.getKey();
			UniformPathChange uniformPathChange = entry.getValue();

			ERepositoryChangeType changeType = uniformPathChange.getRepositoryChangeType();
			boolean isDelete = changeType == ERepositoryChangeType.DELETE;
			// Reflects the content index before this batch's writes.
			boolean architectureExists = tokenIndexCache.getTokenElementInfo(uniformPath) != null;

			// History and log entries are written for deletes too, including ignored deletes of
			// paths without an element.
			historyValues.add(uniformPath, new ElementHistoryEntry(changeType.toHistoryChangeType(),
					getSchedulingCommit(), EChangeEntryOrigin.SQUASHED_ARCHITECTURE_CHANGES));
			logFileEntries.add(new RepositoryLogFileEntry(getSchedulingCommit(), uniformPath,
					ECommitType.ARCHITECTURE_CHANGE, null, isDelete));

			// A delete only removes content when an element exists; otherwise it is logged and
			// skipped.
			if (isDelete) {
				if (architectureExists) {
					removedContentElements.add(uniformPath);
				} else {
					LOGGER.warn("Ignored attempt to delete non-existing architecture: " + uniformPath);
				}
			} else {
				// The content index is keyed by this string form, matching the removal keys built
				// from asUniformPathStrings.
				String uniformPathAsString = uniformPath.toStringAsMigrationFrontier();
				contentValues.add(uniformPathAsString,
						createTokenElement(uniformPathAsString, uniformPathChange));
			}
		}

		// Nothing is written until every entry is built, so a failing createTokenElement leaves
		// all indices untouched.
		persistSquashedChanges(historyValues, logFileEntries, contentValues, removedContentElements);
	}

	private TokenElementIndexCache createTokenIndexCache(
			Map<UniformPath, UniformPathChange> operationsByPath) throws StorageException {
		return new TokenElementIndexCache(contentIndex, new ArrayList<>(operationsByPath.keySet()));
	}

	private void persistSquashedChanges(PairList<UniformPath, ElementHistoryEntry> historyValues,
			List<RepositoryLogFileEntry> logFileEntries, PairList<String, TokenElementInfo> contentValues,
			List<UniformPath> removedContentElements) throws StorageException {
		logFileIndex.insertEntries(logFileEntries);
		elementHistoryIndex
				.setHistoryEntries(UniformPathCompatibilityUtil.convertPairList(historyValues));
		contentIndex.setTokenElements(contentValues);
		// Removals run after sets; each path has one change type, so the two key sets never
		// overlap.
		contentIndex.removeTokenElements(UniformPathCompatibilityUtil.asUniformPathStrings(removedContentElements));
	}

	private static TokenElementInfo createTokenElement(String uniformPathAsString,
			UniformPathChange uniformPathChange) {
		// Precondition: callers pass only add or edit changes.
		CCSMAssert.isFalse(uniformPathChange.getRepositoryChangeType() == ERepositoryChangeType.DELETE,
				"Cannot create token element for deleted path");
		// The content is stored as an XML token element tagged with an
		// UploadedArchitectureTokenElementDetail.
		if (uniformPathChange.getContent().isPresent()) {
			return TokenElementInfo.createWithLocalPreprocessing(uniformPathAsString, ELanguage.XML, false,
					uniformPathChange.getContent().get(), CollectionUtils.emptyList(),
					Collections.singletonList(new UploadedArchitectureTokenElementDetail()));
		}

		// An add or edit without content is a broken invariant, not a skippable case.
		throw new AssertionError(
				"Content was null for " + uniformPathAsString + " (Change: " + uniformPathChange.getRepositoryChangeType() + ")");
	}

	/**
	 * Process the given {@link ArchitectureUploadInfo} and store its changes in the given changeSquasher.
	 */
	private void processUploadInfo(ArchitectureUploadInfo uploadInfo, ArchitectureChangeSquasher architectureChangeSquasher)
			throws StorageException {
		// The squasher tells an add from an edit by the paths that exist before this upload.
		List<String> uniformPaths = uploadInfo.getUniformPaths();

		// Paths and architecture XML are index-aligned lists: the i-th XML belongs to the i-th
		// path, so getArchitectures must be at least as long.
		for (int i = 0; i < uniformPaths.size(); i++) {
			String architectureXml = uploadInfo.getArchitectures().get(i);
			String uniformPath = uniformPaths.get(i);
			architectureChangeSquasher.reportAddOrEdit(UniformPathCompatibilityUtil.convert(uniformPath),
					architectureXml);
		}

		// Deletes are reported after the adds and edits of the same upload.
		uploadInfo.getDeletedArchitectures().stream().map(UniformPathCompatibilityUtil::convert)
				.forEach(architectureChangeSquasher::reportDelete);
	}

	@Override
	protected String getRepositoryIdentifier() {
		return "architecture upload";
	}

	@Override
	protected ECommitType getCommitType() {
		return ECommitType.ARCHITECTURE_CHANGE;
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected IBranchingLayer getExternalUploadBranchingLayer() {
		return externalArchitectureUploadBranchingLayer;
	}

	@Override
	protected ExternalArchitectureUploadIndex getExternalUploadIndex(ICommitTreeNode node) throws StorageException {
		// The cast holds because the base class builds its indices through
		// createExternalUploadIndex below.
		return (ExternalArchitectureUploadIndex) super.getExternalUploadIndex(node);
	}

	@Override
	protected ExternalArchitectureUploadIndex createExternalUploadIndex(IStore baseStore) {
		// Factory the base class uses to wrap a store as this upload index.
		return new ExternalArchitectureUploadIndex(baseStore);
	}

}
