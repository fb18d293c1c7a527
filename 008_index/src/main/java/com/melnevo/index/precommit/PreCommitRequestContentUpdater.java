/*
 * Writes the file changes of the pre-commit request behind the scheduling commit into the project
 * indices. execute() first checks that the request, a non-empty commit-tree delta and a matching
 * commit-tree node exist, then runs in a fixed order: deriveIndexUpdates turns each changed path
 * into an IndexUpdates bundle, applyIndexUpdates writes those bundles to the token element,
 * code-scope, log-file, change and log indices, and only then is the commit recorded in the
 * revision index. A null file content throughout stands for a deletion.
 */
package com.melnevo.index.precommit;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.trigger.ContentUpdaterAnalysisStep;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.ERepositoryChangeType;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.RepositoryChangeInfo;
import com.melnevo.index.repository.RepositoryContentUpdaterCodeScopeSupport;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CodeScopesMappingIndex;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.element_details.PartOfTestCodeDetail;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ambiguous_language.AmbiguousLanguageResolutionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * An internal implementation of an Analysis Step that stores the uploaded code changes to the project indices, just
 * like a "regular" repository content updater would do.
 */
@NullMarked
public class PreCommitRequestContentUpdater extends ContentUpdaterAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Repository identifier used for the repository log entries. */
	private static final String REPOSITORY_IDENTIFIER = "precommit";

	/**
	 * Delta of the pre-commit commit tree; execute() treats an empty delta as a broken invariant.
	 */
	@DeltaSource.Named(index = CommitTreeIndex.class, name = PreCommitRequestChangeRetriever.COMMIT_TREE_INDEX_NAME)
	private KeyDelta commitTreeDelta;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = PreCommitRequestChangeRetriever.COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ActivePreCommitRequestsIndex activeRequestsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected MetaIndex projectMetaIndex;

	/**
	 * Token elements of the previous revision, used to tell edits from additions, to drop
	 * deletions of paths that never existed, and to keep a file's earlier test-code
	 * classification.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private BasicTokenElementIndex previousRevisionBasicElementIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private BasicTokenElementIndex tokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CodeScopesMappingIndex codeScopesMappingIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryLogFileIndex repositoryLogFileIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ProjectRepositoryChangeIndex projectRepositoryChangeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryLogIndex repositoryLogIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryRevisionIndex repositoryRevisionIndex;

	@Override
	public void execute() throws Exception {
		CommitDescriptor commit = getSchedulingCommit();

		PreCommitRequest request = activeRequestsIndex.getRequest(commit).orElse(null);
		// Without an active request the step logs an error and returns before writing any index,
		// so the commit is also not recorded as processed.
		if (request == null) {
			LOGGER.error("No pre-commit request found for current commit: {}", commit);
			return;
		}
		if (commitTreeDelta.isEmpty()) {
			throw new AssertionError("Empty commit-tree delta");
		}

		CommitTree commitTree = commitTreeIndex.loadTree();
		// The lookup matches the branch and the commit timestamp against the node's adjusted
		// timestamp; here only the node's presence is checked.
		ICommitTreeNode commitTreeNode = commitTree.getNodeByBranchAndAdjustedTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		if (commitTreeNode == null) {
			throw new AssertionError("Commit-tree node not found for " + commit);
		}

		// All updates are derived before any index is written, so a failure while deriving leaves
		// every index untouched.
		List<IndexUpdates> indexUpdates = deriveIndexUpdates(commit, request);

		applyIndexUpdates(commit, indexUpdates);

		// Recorded only after applyIndexUpdates returns; if applying throws, the commit is not
		// marked as processed.
		repositoryRevisionIndex.setProcessedCommit(new RepositoryRevisionIndex.RevisionAndRepository(
				EExternalUploadType.PRE_COMMIT.getRevisionName(commit), EExternalUploadType.PRE_COMMIT.getConnectorId()),
				commit);

	}

	/** Applies the per-element index updates derived from this commit's pre-commit changes to the project indices. */
	private void applyIndexUpdates(CommitDescriptor commit, List<IndexUpdates> indexUpdates) throws SolmeRioException {
		// Bundles are split by isDeletion: non-deletions set their token element, while deletions
		// are removed by their string path.
		tokenElementIndex.setTokenElements(indexUpdates.stream() //
				.filter(Predicate.not(IndexUpdates::isDeletion)).map(IndexUpdates::tokenElement).toList());
		tokenElementIndex.removeTokenElements( //
				indexUpdates.stream().filter(IndexUpdates::isDeletion).map(IndexUpdates::uniformPath).toList());
		// Maps each converted uniform path to its code scope; every non-deleted element built in
		// deriveIndexUpdatesForPath carries a CodeScopeDetail, so the orElseThrow is not reached
		// for them.
		codeScopesMappingIndex.setMappings(indexUpdates.stream().filter(Predicate.not(IndexUpdates::isDeletion)) //
				.map(IndexUpdates::tokenElement) //
				.collect(PairList.toPairList( //
						tokenElement -> UniformPathCompatibilityUtil
								.convert(Objects.requireNonNull(tokenElement).getUniformPath()), //
						tokenElement -> Objects.requireNonNull(tokenElement).getFirstDetailOfType(CodeScopeDetail.class) //
								.map(CodeScopeDetail::getCodeScopeName) //
								.orElseThrow(AssertionError::new))));
		codeScopesMappingIndex.removeMappings(indexUpdates.stream() //
				.filter(IndexUpdates::isDeletion) //
				.map(IndexUpdates::uniformPath) //
				.map(UniformPathCompatibilityUtil::convert) //
				.toList());

		// Log-file and change entries are written for every bundle, deletions included.
		repositoryLogFileIndex.insertEntries(
				indexUpdates.stream().map(IndexUpdates::repositoryLogFileEntry).toList());
		projectRepositoryChangeIndex
				.addChangedFiles(indexUpdates.stream().map(IndexUpdates::repositoryChangeEntry).toList());
		// The whole commit tree is loaded again and merged against the project's default branch
		// under the fixed "__precommit__" name.
		projectRepositoryChangeIndex.mergeCommitTree(commitTreeIndex.loadTree(), projectMetaIndex.getDefaultBranchName(),
				"__precommit__");

		String userName = PreCommitUtils.extractUserName(commit.getBranchName());
		// Example: changes {a new, b existing edited, c existing deleted, d never existed deleted}
		// give 1 ADD, 1 EDIT and 1 DELETE, because d produced no bundle at all.
		int numAddedFiles = countChangesOfType(indexUpdates, ERepositoryChangeType.ADD);
		int numEditedFiles = countChangesOfType(indexUpdates, ERepositoryChangeType.EDIT);
		int numDeletedFiles = countChangesOfType(indexUpdates, ERepositoryChangeType.DELETE);
		repositoryLogIndex.setEntry(new RepositoryLogEntry( //
				"Pre-Commit Upload: " + commit, //
				commit, //
				toCommitMessage(commit), //
				userName, //
				numAddedFiles, //
				numEditedFiles, //
				numDeletedFiles, //
				REPOSITORY_IDENTIFIER, //
				ECommitType.CODE_COMMIT, //
				commit.getTimestamp()));
	}

	private static int countChangesOfType(List<IndexUpdates> indexUpdates, ERepositoryChangeType type) {
		// toIntExact throws an ArithmeticException instead of wrapping if the count ever exceeds
		// the int range.
		return Math.toIntExact(indexUpdates.stream() //
				.map(IndexUpdates::repositoryChangeEntry) //
				.map(RepositoryChangeInfo::getChangeType) //
				.filter(type::equals) //
				.count());
	}

	/**
	 * Derives the individual index updates that are required to store the changes of a pre-commit request to the
	 * project indices.
	 */
	private List<IndexUpdates> deriveIndexUpdates(CommitDescriptor commit, PreCommitRequest request)
			throws SolmeRioException {
		// The configuration is read once and its languages, code scopes and connectors are reused
		// for every changed path.
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		Set<ELanguage> configuredLanguages = projectConfiguration.getConfiguredLanguages();
		RepositoryContentUpdaterCodeScopeSupport codeScopeSupport = RepositoryContentUpdaterCodeScopeSupport
				.buildFromCodeScopes(projectConfiguration.getCodeScopes());
		List<RepositoryConnectorShallowConfig> connectorConfigs = RepositoryConnectorShallowConfig
				.toShallowConnectorConfigs(projectConfiguration.getConnectors());

		List<IndexUpdates> indexUpdates = new ArrayList<>();
		// Each entry maps a path to its new content, where a null value marks a deletion.
		for (Map.Entry<CodeUniformPath, String> change : request.changes().entrySet()) {
			CodeUniformPath uniformPath = change.getKey();
			String content = change.getValue();

			ELanguage language = determineLanguage(configuredLanguages, uniformPath, content).orElse(null);
			CodeScopeName codeScope = codeScopeSupport.determineCodeScope(uniformPath.toString(), content);
			BasicTokenElementInfo previousTokenElement = previousRevisionBasicElementIndex
					.getTokenElement(uniformPath.toString());
			// The test-code flag is derived from the previous element when there is one, otherwise
			// from the connector configs.
			boolean isTestCode = isTestCode(uniformPath, previousTokenElement, connectorConfigs);
			// Whether the path existed in the previous revision decides between ADD and EDIT, and
			// whether a deletion is kept.
			boolean isPreexisting = previousTokenElement != null;
			deriveIndexUpdatesForPath(commit, uniformPath, content, language, codeScope, isTestCode, isPreexisting)
					.ifPresent(indexUpdates::add);
		}
		return indexUpdates;
	}

	/**
	 * A previously known file keeps its earlier classification, even if the connectors would now
	 * classify it differently.
	 */
	private static boolean isTestCode(CodeUniformPath uniformPath,
			@Nullable BasicTokenElementInfo previousTokenElement,
			List<RepositoryConnectorShallowConfig> connectorConfigs) {
		if (previousTokenElement != null) {
			return previousTokenElement.getFirstDetailOfType(PartOfTestCodeDetail.class).isPresent();
		}
		// A new file counts as test code only if one and the same connector both includes the path
		// and marks it as test code; with no connectors the result is false.
		return connectorConfigs.stream()
				.anyMatch(connectorConfig -> connectorConfig.includesPath(uniformPath)
						&& connectorConfig.isTestCode(uniformPath));
	}

	/** Resolves the language of the given change, or empty for deletions and unknown languages. */
	private static Optional<ELanguage> determineLanguage(Set<ELanguage> candidates, CodeUniformPath uniformPath,
			@Nullable String content) {
		// Deletions carry no content to inspect, so they get no language.
		if (content == null) {
			return Optional.empty();
		}
		// The utility may return null when no candidate language matches, which becomes an empty
		// Optional.
		ELanguage language = AmbiguousLanguageResolutionUtils.getLanguageFromUniformPath(candidates,
				uniformPath.toString(), content);
		return Optional.ofNullable(language);
	}

	/**
	 * Derives the index updates for a single file change of a pre-commit request, or empty if it is to-be ignored.
	 */
	private static Optional<IndexUpdates> deriveIndexUpdatesForPath(CommitDescriptor commit, CodeUniformPath uniformPath,
			@Nullable String content, @Nullable ELanguage language, CodeScopeName codeScope, boolean isTestCode,
			boolean isPreexisting) {
		// Example: a null content for a path missing from the previous revision yields empty, so
		// no index sees that path.
		boolean isDeletion = content == null;
		if (isDeletion && !isPreexisting) {
			// no-op if we delete a change that was never in history
			return Optional.empty();
		}
		BasicTokenElementInfo tokenElement;
		if (isDeletion) {
			tokenElement = null;
		} else {
			Collection<TokenElementDetailBase> tokenElementDetails = new ArrayList<>();
			tokenElementDetails.add(new CodeScopeDetail(codeScope));
			if (isTestCode) {
				tokenElementDetails.add(new PartOfTestCodeDetail());
			}
			// The language may be null here when no configured language matched; the element
			// always carries the code-scope detail and, for test code, the test-code detail.
			tokenElement = new BasicTokenElementInfo(uniformPath, language, false, content, Set.of(),
					tokenElementDetails);
		}

		// The same entry shape serves both cases; only the final flag marks the file as deleted.
		RepositoryLogFileEntry repositoryLogFileEntry = new RepositoryLogFileEntry( //
				commit, //
				uniformPath, //
				ECommitType.CODE_COMMIT, //
				null, //
				isDeletion //
		);
		// Deletion takes precedence; otherwise prior existence chooses EDIT over ADD.
		ERepositoryChangeType repositoryChangeType = toRepositoryChangeType(isDeletion, isPreexisting);
		RepositoryChangeEntry repositoryChangeEntry = new RepositoryChangeEntry( //
				uniformPath, //
				EExternalUploadType.PRE_COMMIT.getRevisionName(commit), //
				repositoryChangeType, //
				commit, //
				EChangeEntryOrigin.PRE_COMMIT //
		);

		return Optional.of(new IndexUpdates( //
				uniformPath.toString(), //
				tokenElement, //
				repositoryLogFileEntry, //
				repositoryChangeEntry //
		));
	}

	/** Maps the file change properties to the repository-change type. */
	private static ERepositoryChangeType toRepositoryChangeType(boolean isDeletion, boolean uniformPathPreviouslyExisted) {
		if (isDeletion) {
			return ERepositoryChangeType.DELETE;
		} else if (uniformPathPreviouslyExisted) {
			return ERepositoryChangeType.EDIT;
		} else {
			return ERepositoryChangeType.ADD;
		}
	}

	/** Builds the commit message for the repository log entry. */
	private static String toCommitMessage(CommitDescriptor commit) {
		// The message embeds the commit timestamp as a UI-formatted date string.
		return String.format("Pre-Commit Upload at %s", DateTimeUtils.getUiFormattedDateString(commit.getTimestamp()));
	}

	/** Bundles all the indices updates for a given Uniform Path. */
	private record IndexUpdates(String uniformPath, @Nullable BasicTokenElementInfo tokenElement,
								RepositoryLogFileEntry repositoryLogFileEntry,
								RepositoryChangeEntry repositoryChangeEntry) {

		/** A deletion is denoted by a null-{@link #tokenElement()}. */
		public boolean isDeletion() {
			// A bundle carries a token element exactly when the change has content, so this check
			// splits the bundles throughout applyIndexUpdates.
			return tokenElement == null;
		}

	}
}
