/*
 * Turns each pre-commit node of the synthetic commit tree into index content. For every node it
 * loads the staged upload and resolves language and code scope for new and changed files. It
 * records change entries, log-file entries and history values for new, changed and deleted files,
 * with deletions handled last. It then writes token elements, log-file entries and change entries,
 * and merges the commit tree into the change index. A repository log entry with the file counts is
 * written last. The revision string and repository identifier come from the change retriever, so
 * both sides label the same upload alike.
 */
package com.melnevo.index.precommit;

import com.melnevo.core.analysis.BranchingLayerAccess;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.external.update.ExternalUploadPersisterBase;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.ERepositoryChangeType;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.RepositoryContentUpdaterCodeScopeSupport;
import com.melnevo.index.repository.RepositoryLogFileEntry;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ambiguous_language.AmbiguousLanguageResolutionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Persistence layer for the incoming pre-commit analysis. */
public class PreCommitUploadPersister extends ExternalUploadPersisterBase<PreCommitUploadCommit> {

	private static final Logger LOGGER = LogManager.getLogger();
	/** The token element index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private BasicTokenElementIndex basicElementIndex;

	/** File change index */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ProjectRepositoryChangeIndex projectRepositoryChangeIndex;

	/** The branching layer for the pre-commit update index. */
	@BranchingLayerAccess(PreCommitUploadStagingIndex.class)
	private IBranchingLayer preCommitUploadStagingBranchingLayer;

	/** Synthetic commit tree for PreCommit uploads */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "precommit-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	/** The commit tree change delta index */
	@DeltaSource(value = CommitTreeIndex.class, indexName = "precommit-commit-tree")
	private KeyDelta commitTreeDelta;

	@Override
	protected KeyDelta getCommitTreeDelta() {
		// The delta of the precommit-commit-tree index is this persister's declared source of
		// changed tree nodes.
		return commitTreeDelta;
	}

	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException {
		// Nodes are handled one at a time in list order; a StorageException on one node stops the
		// rest of the list.
		for (ICommitTreeNode node : commitTreeNodes) {
			processCommitForNode(node);
		}
	}

	/**
	 * Utility method to add code changes to {@link #basicElementIndex}
	 */
	private void processCommitForNode(ICommitTreeNode commitTreeNode) throws StorageException {
		// Configured languages are reloaded for each node and used to settle file names whose
		// language is ambiguous.
		Set<ELanguage> configuredLanguages = AnalysisProfileUtils.getConfiguredLanguages(projectMetaIndex);
		// The staging index for the node yields the upload holding its parent commit, file lists
		// and user.
		PreCommitUploadCommit uploadInfo = getExternalUploadIndex(commitTreeNode).getCommitInfo();
		List<BasicTokenElementInfo> contentValues = new ArrayList<>();
		PairList<String, ElementHistoryEntry> historyValues = new PairList<>();
		List<RepositoryChangeEntry> changeEntries = new ArrayList<>();
		List<RepositoryLogFileEntry> repositoryLogFileEntries = new ArrayList<>();
		// New files are recorded as ADD and changed files as EDIT. Both calls append to the same
		// four lists, so each node's entries are written together below.
		insertFiles(uploadInfo, contentValues, historyValues, changeEntries, repositoryLogFileEntries,
				ERepositoryChangeType.ADD, EElementHistoryChangeType.ADD, uploadInfo.getNewFiles(),
				configuredLanguages);
		insertFiles(uploadInfo, contentValues, historyValues, changeEntries, repositoryLogFileEntries,
				ERepositoryChangeType.EDIT, EElementHistoryChangeType.EDIT, uploadInfo.getChangedFiles(),
				configuredLanguages);

		// Token elements for new and changed files are written before handleDeletions removes the
		// deleted paths from the same index.
		basicElementIndex.setTokenElements(contentValues);
		handleDeletions(uploadInfo, historyValues, changeEntries, repositoryLogFileEntries);
		logFileIndex.insertEntries(repositoryLogFileEntries);
		projectRepositoryChangeIndex.addChangedFiles(changeEntries);
		// The whole loaded commit tree is merged each time, using the project's default branch
		// name and the fixed name passed here.
		projectRepositoryChangeIndex.mergeCommitTree(commitTreeIndex.loadTree(), projectMetaIndex.getDefaultBranchName(),
				"__precommit__");
		// The repository log entry counts the upload's files. Example: 2 new, 1 changed and 0
		// deleted files are passed as 2, 1 and 0 under the scheduling commit's revision string.
		CommitDescriptor schedulingCommit = getSchedulingCommit();
		writeRepositoryLogEntry(schedulingCommit, PreCommitUploadChangeRetriever.REVISION_PREFIX,
				PreCommitUploadChangeRetriever.toRevisionString(schedulingCommit), uploadInfo.getUsername(),
				uploadInfo.getNewFiles().size(), uploadInfo.getChangedFiles().size(),
				uploadInfo.getDeletedFiles().size());
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected String getRepositoryIdentifier() {
		return PreCommitUploadChangeRetriever.REPOSITORY_IDENTIFIER;
	}

	@Override
	protected ECommitType getCommitType() {
		return ECommitType.CODE_COMMIT;
	}

	/** Utility method which inserts {@code pathAndContent} into {@link #basicElementIndex}. */
	private void insertFiles(PreCommitUploadCommit uploadInfo, List<BasicTokenElementInfo> contentValues,
			PairList<String, ElementHistoryEntry> historyValues, List<RepositoryChangeEntry> changeEntries,
			List<RepositoryLogFileEntry> repositoryLogFileEntries, ERepositoryChangeType repositoryChangeType,
			EElementHistoryChangeType elementHistoryChangeType, PairList<String, String> pathAndContent,
			Set<ELanguage> configuredLanguages) {
		// Built once per call and shared by all files; it may be null, which makes every file fall
		// back to the default code scope.
		RepositoryContentUpdaterCodeScopeSupport codeScopeSupport = createCodeScopeSupport();

		pathAndContent.forEach((uniformPath, content) -> {
			// Language resolution uses the configured languages, the file name taken from the
			// uniform path, and the content.
			ELanguage language = AmbiguousLanguageResolutionUtils
					.getLanguageFromUniformPath(configuredLanguages, UniformPathUtils.getElementName(uniformPath), content);

			// History and log-file entries point at the scheduling commit, while change entries
			// below use the upload's own commit and its revision string.
			historyValues.add(uniformPath, new ElementHistoryEntry(elementHistoryChangeType, getSchedulingCommit(), EChangeEntryOrigin.PRE_COMMIT));
			CodeScopeDetail codeScopeDetail = buildCodeScopeDetail(uniformPath, content, codeScopeSupport);
			BasicTokenElementInfo element = new BasicTokenElementInfo(uniformPath, language,
					false, content, CollectionUtils.emptyList(), Collections.singletonList(codeScopeDetail));
			contentValues.add(element);
			// The change-entry path goes through UniformPathCompatibilityUtil, as does the
			// log-file path, while the token element and history keep the uniform path unchanged.
			changeEntries.add(new RepositoryChangeEntry(UniformPathCompatibilityUtil.convert(uniformPath),
					PreCommitUploadChangeRetriever.toRevisionString(uploadInfo.getCommit()), repositoryChangeType,
					uploadInfo.getCommit(), EChangeEntryOrigin.PRE_COMMIT));
			// New and changed files pass false as the last argument here; deletions pass true.
			repositoryLogFileEntries.add(new RepositoryLogFileEntry(getSchedulingCommit(),
					UniformPathCompatibilityUtil.convert(uniformPath), ECommitType.CODE_COMMIT, null, false));
		});
	}

	@Nullable
	private RepositoryContentUpdaterCodeScopeSupport createCodeScopeSupport() {
		ProjectConfiguration configuration;
		try {
			// A StorageException while loading the configuration is logged, and null is returned
			// in place of the support.
			configuration = projectMetaIndex.getValue(ProjectConfiguration.class);
		} catch (StorageException e) {
			LOGGER.error("Could not load code scopes from project configuration. "
					+ "Assuming all files are in the default code scope.", e);
			return null;
		}
		return RepositoryContentUpdaterCodeScopeSupport.buildFromCodeScopes(configuration.getCodeScopes());
	}

	/** Determines whether the path matches any code scope patterns and creates the related {@link CodeScopeDetail} */
	private static CodeScopeDetail buildCodeScopeDetail(String uniformPath, String content,
			RepositoryContentUpdaterCodeScopeSupport support) {
		// The default scope is used both when no support exists and when determining the scope
		// throws, so every file gets a CodeScopeDetail.
		CodeScopeName codeScopeName = CodeScopeAware.DEFAULT_CODE_SCOPE;
		if (support != null) {
			try {
				codeScopeName = support.determineCodeScope(uniformPath, content);
			} catch (SolmeRioException e) {
				LOGGER.error("Could not determine code scope for file " + uniformPath
						+ " assuming the default code scope.", e);
			}
		}
		return new CodeScopeDetail(codeScopeName);
	}

	/** Utility method which handles the deletion of the files deleted in {@code uploadInfo}. */
	private void handleDeletions(PreCommitUploadCommit uploadInfo, PairList<String, ElementHistoryEntry> historyValues,
			List<RepositoryChangeEntry> changeEntries, List<RepositoryLogFileEntry> repositoryLogFileEntries) throws StorageException {
		// Each deleted path gets a DELETE history value, a DELETE change entry and a log-file
		// entry whose last argument is true.
		for (String deletedPath : uploadInfo.getDeletedFiles()) {
			historyValues.add(deletedPath, new ElementHistoryEntry(EElementHistoryChangeType.DELETE,
					getSchedulingCommit(), EChangeEntryOrigin.PRE_COMMIT));
			changeEntries.add(new RepositoryChangeEntry(UniformPathCompatibilityUtil.convert(deletedPath),
					PreCommitUploadChangeRetriever.toRevisionString(uploadInfo.getCommit()),
					ERepositoryChangeType.DELETE, uploadInfo.getCommit(), EChangeEntryOrigin.PRE_COMMIT));
			repositoryLogFileEntries.add(new RepositoryLogFileEntry(getSchedulingCommit(),
					UniformPathCompatibilityUtil.convert(deletedPath), ECommitType.CODE_COMMIT, null, true));
		}
		// All deleted paths are removed from the token element index in one call after the loop,
		// using the upload's list rather than the converted paths.
		basicElementIndex.removeTokenElements(uploadInfo.getDeletedFiles());
	}

	@Override
	protected IBranchingLayer getExternalUploadBranchingLayer() {
		return preCommitUploadStagingBranchingLayer;
	}

	@Override
	protected PreCommitUploadStagingIndex createExternalUploadIndex(IStore store) {
		// Each call wraps the given store in a new staging index view.
		return new PreCommitUploadStagingIndex(store);
	}

}
