/*
 * Turns the architecture uploads on new commit tree nodes into repository changes. Each node's
 * upload is looked up, and its added, edited and deleted architecture files are fed into an
 * ArchitectureChangeSquasher. The resulting single change per path is then written under the
 * scheduling commit to the content, element history and log-file indexes. One commit log entry
 * summarizes the batch. The value retriever is built in init after injection, and
 * processCommitsForNodes depends on it.
 */
package com.melnevo.index.architecture.external;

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
import com.melnevo.index.repository.ERepositoryChangeType;
import com.melnevo.index.repository.RepositoryContentUpdaterUtils;
import com.melnevo.index.repository.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.UploadedArchitectureTokenElementDetail;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * {@link IExternalUploadContentUpdater} for {@link ExternalArchitectureUploadIndex}
 */
public class ExternalArchitectureUploadContentUpdater extends ExternalUploadContentUpdaterBase {

    private static final Logger LOGGER = LogManager.getLogger();

	/** Content {@link TokenElementIndex} of the project. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "content")
	private TokenElementIndex contentIndex;

    /** {@link ExternalArchitectureUploadIndex} contains the uploaded architectures. */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private ExternalArchitectureUploadIndex externalUploadIndex;

    /** {@link ElementHistoryIndex} stores information about when a file was last added or modified */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private ElementHistoryIndex elementHistoryIndex;

    /** Index containing the commit log messages. */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private RepositoryLogIndex logIndex;

    /** Index containing the files affected by commit log messages. */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private RepositoryLogFileIndex logFileIndex;

	/** The commit tree organized in nodes inbetween Melnevo commits */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = ExternalArchitectureUploadChangeRetriever.COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	/** {@link DeltaSource} for the commit tree */
	@DeltaSource.Named(index = CommitTreeIndex.class, name = ExternalArchitectureUploadChangeRetriever.COMMIT_TREE_INDEX_NAME)
	private KeyDelta commitTreeDelta;

    /**
     * Resolves a commit tree node to the upload stored for it; it stays null until init runs.
     */
    private ExternalUploadIndexValueRetriever<ArchitectureUploadInfo> valueRetriever;

    /**
     * Initialization method called by the scan step when all parameters have been injected.
     */
    @PostStepParameterInjection
    void init() {
        // This needs both injected indexes, which are not yet set when the object is constructed,
        // so it cannot be done in a constructor or a field initializer.
        this.valueRetriever = externalUploadIndex.valueRetriever(commitTreeIndex);
    }

    @Override
    protected KeyDelta getCommitTreeDelta() {
        return commitTreeDelta;
    }

    /**
     * Uploads reach the squasher in the order of commitTreeNodes, so a later upload's change to a
     * path is reported after an earlier one's.
     */
    @Override
    protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException {
        // Holds the last upload found in the loop. It stays null when no node has an upload, and
        // then no log entry is written below.
        ArchitectureUploadInfo uploadInfo = null;
        // The squasher is seeded with all uniform paths currently in the content index before any
        // upload is applied.
        ArchitectureChangeSquasher architectureChangeSquasher = new ArchitectureChangeSquasher(
                UniformPathCompatibilityUtil.convertSet(contentIndex.getAllUniformPaths())
        );


        for (ICommitTreeNode node : commitTreeNodes) {
            Optional<ArchitectureUploadInfo> architectureUpload = valueRetriever.getForCommitTreeNode(node);
            // A node without a stored upload is logged and skipped, and the remaining nodes are
            // still processed.
            if (architectureUpload.isEmpty()) {
                LOGGER.warn("Could not find commit for commit tree node {}", node);
                continue;
            }
            uploadInfo = architectureUpload.get();
            processUploadInfo(uploadInfo, architectureChangeSquasher);
        }

        // Changes are written once for the whole batch, after all uploads are folded together, so
        // a path touched by several uploads gets a single history, log-file and content update.
        storeSquashedChanges(architectureChangeSquasher);

        // The message and user come from the last upload found, while the add, edit and delete
        // counts cover all squashed paths. For example, an upload adding A followed by another
        // changing A counts A only once.
        if (uploadInfo != null) {
            CounterSet<ERepositoryChangeType> counterSet = new CounterSet<>(
                    CollectionUtils.map(architectureChangeSquasher.getOperationsByPath().values(),
                            ArchitectureChangeSquasher.UniformPathChange::getRepositoryChangeType)
            );

            // The entry is written under the scheduling commit with the ARCHITECTURE_CHANGE commit
            // type, which is also used for the per-file entries.
            RepositoryContentUpdaterUtils.writeRepositoryLogEntry(getSchedulingCommit(), EExternalUploadType.ARCHITECTURE,
                    uploadInfo.getMessage(), uploadInfo.getUsername(), counterSet.getValue(ERepositoryChangeType.ADD),
                    counterSet.getValue(ERepositoryChangeType.EDIT), counterSet.getValue(ERepositoryChangeType.DELETE),
                    logIndex, ECommitType.ARCHITECTURE_CHANGE);
        }
    }

    private void storeSquashedChanges(ArchitectureChangeSquasher architectureChangeSquasher) throws StorageException {
        Map<UniformPath, ArchitectureChangeSquasher.UniformPathChange> operationsByPath = architectureChangeSquasher.getOperationsByPath();
        PairList<UniformPath, ElementHistoryEntry> historyValues = new PairList<>(operationsByPath.size()); //The type of the change with the current schedulingCommit as the new commit to set.
        List<RepositoryLogFileEntry> logFileEntries = new ArrayList<>(operationsByPath.size()); // The file that was set to the change above.
        PairList<String, TokenElementInfo> contentValues = new PairList<>(); // The content of the architectures.
        List<UniformPath> removedContentElements = new ArrayList<>(); // Files to delete from the content.

        // Reads the current token elements of exactly the changed paths, so the existence check
        // below works from this cache.
        TokenElementIndexCache tokenIndexCache = createTokenIndexCache(operationsByPath);

        for (Map.Entry<UniformPath, ArchitectureChangeSquasher.UniformPathChange> entry : operationsByPath.entrySet()) {
            UniformPath uniformPath = entry.getKey();
            ArchitectureChangeSquasher.UniformPathChange uniformPathChange = entry.getValue();
            ERepositoryChangeType changeType = uniformPathChange.getRepositoryChangeType();
            boolean isDelete = changeType == ERepositoryChangeType.DELETE;
            // Existence is judged against the content as it stood before this batch, not after the
            // squashed changes.
            boolean architectureExists = tokenIndexCache.getTokenElementInfo(uniformPath) != null;

            // Every path gets a history entry and a log-file entry for the scheduling commit,
            // including a delete that is skipped for content below.
            historyValues.add(
                    uniformPath,
                    new ElementHistoryEntry(changeType.toHistoryChangeType(), getSchedulingCommit(), EChangeEntryOrigin.ARCHITECTURE_CHANGES)
            );

            logFileEntries.add(new RepositoryLogFileEntry(getSchedulingCommit(), uniformPath, ECommitType.ARCHITECTURE_CHANGE, null, isDelete));

            // A delete only removes content that exists; deleting an unknown path just logs a
            // warning.
            if (isDelete) {
                if (architectureExists) {
                    removedContentElements.add(uniformPath);
                } else {
                    LOGGER.warn("Ignored attempt to delete non-existing architecture: " + uniformPath);
                }
            } else {
                // Adds and edits both store a whole new token element built from the uploaded XML,
                // keyed by the path's string form.
                String uniformPathAsString = uniformPath.toStringAsMigrationFrontier();
                contentValues.add(uniformPathAsString, createTokenElement(uniformPathAsString, uniformPathChange));
            }
        }

        persistSquashedChanges(historyValues, logFileEntries, contentValues, removedContentElements);
    }

    private TokenElementIndexCache createTokenIndexCache(Map<UniformPath, ArchitectureChangeSquasher.UniformPathChange> operationsByPath) throws StorageException {
        return new TokenElementIndexCache(
                contentIndex,
                new ArrayList<>(operationsByPath.keySet()));
    }

    /**
     * Each path lands either in contentValues or in removedContentElements, never both, so setting
     * before removing cannot undo a write from this batch.
     */
    private void persistSquashedChanges(PairList<UniformPath, ElementHistoryEntry> historyValues, List<RepositoryLogFileEntry> logFileEntries, PairList<String, TokenElementInfo> contentValues, List<UniformPath> removedContentElements) throws StorageException {
        logFileIndex.insertEntries(logFileEntries);
        elementHistoryIndex.setHistoryEntries(UniformPathCompatibilityUtil.convertPairList(historyValues));
        contentIndex.setTokenElements(contentValues);
        contentIndex.removeTokenElements(UniformPathCompatibilityUtil.asUniformPathStrings(removedContentElements));
    }


    /**
     * Builds the stored element for an added or edited architecture as XML content that carries an
     * uploaded-architecture detail. A DELETE change fails the assertion, and a change without
     * content throws AssertionError.
     */
    private static TokenElementInfo createTokenElement(String uniformPathAsString, ArchitectureChangeSquasher.UniformPathChange uniformPathChange) {
        CCSMAssert.isFalse(uniformPathChange.getRepositoryChangeType() == ERepositoryChangeType.DELETE, "Cannot create token element for deleted path");
        if (uniformPathChange.getContent().isPresent()) {
            return TokenElementInfo.createWithLocalPreprocessing(
                    uniformPathAsString,
                    ELanguage.XML,
                    false,
                    uniformPathChange.getContent().get(),
                    CollectionUtils.emptyList(),
                    Collections.singletonList(new UploadedArchitectureTokenElementDetail()),
                    null
            );
        } else {
            // Should never happen, but if it does, we want to know about it.
            throw new AssertionError("Content was null for " + uniformPathAsString + " (Change: " + uniformPathChange.getRepositoryChangeType() + ")");
        }
    }

    /**
     * Pairs the i-th uniform path with the i-th architecture XML, so getArchitectures must hold at
     * least as many entries as getUniformPaths or get throws IndexOutOfBoundsException. Deletes
     * are reported after all adds and edits of the same upload.
     */
    private void processUploadInfo(ArchitectureUploadInfo uploadInfo, ArchitectureChangeSquasher architectureChangeSquasher) {
        List<String> uniformPaths = uploadInfo.getUniformPaths();
        for (int i = 0; i < uniformPaths.size(); i++) {
            String architectureXml = uploadInfo.getArchitectures().get(i);
            String uniformPath = uniformPaths.get(i);
            // Each path string is converted to a UniformPath before reporting, and the squasher
            // keys its result by that UniformPath.
            architectureChangeSquasher.reportAddOrEdit(UniformPathCompatibilityUtil.convert(uniformPath), architectureXml);

        }
        uploadInfo.getDeletedArchitectures().stream()
                .map(UniformPathCompatibilityUtil::convert)
                .forEach(architectureChangeSquasher::reportDelete);
    }

    @Override
    protected CommitTreeIndex getCommitTreeIndex() {
        return commitTreeIndex;
    }

    @Override
    protected EExternalUploadType getUploadType() {
        return EExternalUploadType.ARCHITECTURE;
    }
}
