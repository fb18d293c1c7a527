/*
 * For the commit being scheduled, turns the paths in its pre-commit request into virtual-file
 * index entries and repository history records. execute first loads the request and checks that
 * the pre-commit commit tree delta is non-empty and has a node for the commit. deriveIndexUpdates
 * then builds one IndexUpdates record per path, using the project configuration and the previous
 * revision's token elements to pick language, code scope, test-code flag and add/edit/delete type.
 * applyIndexUpdates writes those records: token elements and code-scope mappings are set for added
 * or edited paths and removed for deleted ones, every record adds log-file and change entries, and
 * a single log entry and processed-revision entry describe the whole commit.
 */
package com.melnevo.index.precommit;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.precommit.PreCommitUtils;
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

@NullMarked
/**
 * Generates virtual files for the files in the pre-commit request, generates the required token information and
 * creates or updates corresponding repository log and repository log file entries. This box should be scheduled after
 * {@link PreCommitRequestChangeRetriever}.
 */
public class PreCommitRequestPersister extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Used as the repository name both in the log entry and in the processed-revision key.
	 */
	private static final String REPOSITORY_IDENTIFIER = "precommit";

	/**
	 * Delta of the named commit tree that PreCommitRequestChangeRetriever writes; execute requires
	 * it to be non-empty.
	 */
	@DeltaSource.Named(index = CommitTreeIndex.class, name = "precommit-commit-tree")
	private KeyDelta commitTreeDelta;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "precommit-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ActivePreCommitRequestsIndex activeRequestsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected MetaIndex projectMetaIndex;

	/**
	 * The previous revision decides whether a path is an edit or an add and supplies the existing
	 * test-code flag.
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
		// Without a request the step only logs and returns, writing nothing to any index.
		PreCommitRequest request = activeRequestsIndex.getRequest(commit).orElse(null);
		if (request == null) {
			LOGGER.error("No pre-commit request found for current commit: {}", commit);
			return;
		}

		if (commitTreeDelta.isEmpty()) {
			// An empty delta or a missing tree node is an invariant violation, not a case to skip.
			throw new AssertionError("Empty commit-tree delta");
		}
		CommitTree commitTree = commitTreeIndex.loadTree();
		// The commit's own timestamp is used as the adjusted timestamp; the node is only checked
		// for existence and is not used further.
		ICommitTreeNode commitTreeNode = commitTree.getNodeByBranchAndAdjustedTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		if (commitTreeNode == null) {
			throw new AssertionError("Commit-tree node not found for " + commit);
		}

		List<IndexUpdates> indexUpdates = deriveIndexUpdates(commit, request);
		applyIndexUpdates(commit, indexUpdates);
	}

	private void applyIndexUpdates(CommitDescriptor commit, List<IndexUpdates> indexUpdates) throws SolmeRioException {
		// Deletions carry no token element, so every index write is split by isDeletion: set for
		// additions and edits, remove by path for deletions.
		tokenElementIndex.setTokenElements(indexUpdates.stream().filter(Predicate.not(IndexUpdates::isDeletion))
				.map(IndexUpdates::tokenElement).toList());
		tokenElementIndex.removeTokenElements(
				indexUpdates.stream().filter(IndexUpdates::isDeletion).map(IndexUpdates::uniformPath).toList());

		// Each path maps to the code scope in its CodeScopeDetail; deriveIndexUpdatesForPath adds
		// that detail to every non-deleted element, and the filter above rules out null elements,
		// so requireNonNull and orElseThrow hold as long as both stay true.
		codeScopesMappingIndex.setMappings(indexUpdates.stream().filter(Predicate.not(IndexUpdates::isDeletion))
				.map(IndexUpdates::tokenElement).collect(PairList.toPairList(
						tokenElement -> UniformPathCompatibilityUtil
								.convert(Objects.requireNonNull(tokenElement).getUniformPath()),
						tokenElement -> Objects.requireNonNull(tokenElement).getFirstDetailOfType(CodeScopeDetail.class)
								.map(CodeScopeDetail::getCodeScopeName).orElseThrow(AssertionError::new))));
		codeScopesMappingIndex.removeMappings(indexUpdates.stream().filter(IndexUpdates::isDeletion)
				.map(IndexUpdates::uniformPath).map(UniformPathCompatibilityUtil::convert).toList());

		// Log-file and change entries are written for every update, deletions included.
		repositoryLogFileIndex
				.insertEntries(indexUpdates.stream().map(IndexUpdates::repositoryLogFileEntry).toList());

		projectRepositoryChangeIndex
				.addChangedFiles(indexUpdates.stream().map(IndexUpdates::repositoryChangeEntry).toList());
		// The pre-commit tree is reloaded and merged as a whole against the project's default
		// branch.
		projectRepositoryChangeIndex.mergeCommitTree(commitTreeIndex.loadTree(),
				projectMetaIndex.getDefaultBranchName(), "__precommit__");

		String userName = PreCommitUtils.extractUserName(commit.getBranchName());
		// Every update has exactly one of these three types, so the counts add up to the number of
		// updates; for example, two new paths, one changed existing path and one deleted existing
		// path give 2, 1 and 1.
		int numAddedFiles = countChangesOfType(indexUpdates, ERepositoryChangeType.ADD);
		int numEditedFiles = countChangesOfType(indexUpdates, ERepositoryChangeType.EDIT);
		int numDeletedFiles = countChangesOfType(indexUpdates, ERepositoryChangeType.DELETE);

		repositoryLogIndex.setEntry(new RepositoryLogEntry("Pre-Commit Upload: " + commit, commit,
				toCommitMessage(commit), userName, numAddedFiles, numEditedFiles, numDeletedFiles,
				REPOSITORY_IDENTIFIER, ECommitType.CODE_COMMIT, commit.getTimestamp()));

		// Keyed by the same "pre-commit:" revision string used in the change entries, under the
		// "precommit" repository.
		repositoryRevisionIndex.setProcessedCommit(
				new RepositoryRevisionIndex.RevisionAndRepository(toRevisionString(commit), REPOSITORY_IDENTIFIER),
				commit);
	}

	private static int countChangesOfType(List<IndexUpdates> indexUpdates, ERepositoryChangeType type) {
		// Math.toIntExact throws ArithmeticException if the count exceeds the int range.
		return Math.toIntExact(indexUpdates.stream().map(IndexUpdates::repositoryChangeEntry)
				.map(RepositoryChangeInfo::getChangeType).filter(type::equals).count());
	}

	private List<IndexUpdates> deriveIndexUpdates(CommitDescriptor commit, PreCommitRequest request)
			throws SolmeRioException {
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		Set<ELanguage> configuredLanguages = projectConfiguration.getConfiguredLanguages();

		RepositoryContentUpdaterCodeScopeSupport codeScopeSupport = RepositoryContentUpdaterCodeScopeSupport
				.buildFromCodeScopes(projectConfiguration.getCodeScopes());
		List<RepositoryConnectorShallowConfig> connectorConfigs = RepositoryConnectorShallowConfig
				.toShallowConnectorConfigs(projectConfiguration.getConnectors());

		List<IndexUpdates> indexUpdates = new ArrayList<>();
		// A null content value marks the path as deleted in the request.
		for (Map.Entry<CodeUniformPath, String> change : request.changes().entrySet()) {
			CodeUniformPath uniformPath = change.getKey();
			String content = change.getValue();

			// The language stays null for deletions and for paths the configured languages cannot
			// resolve.
			ELanguage language = determineLanguage(configuredLanguages, uniformPath, content).orElse(null);
			CodeScopeName codeScope = codeScopeSupport.determineCodeScope(uniformPath.toString(), content);
			BasicTokenElementInfo previousTokenElement = previousRevisionBasicElementIndex
					.getTokenElement(uniformPath.toString());

			boolean isTestCode = isTestCode(uniformPath, previousTokenElement, connectorConfigs);
			// A path counts as pre-existing only if the previous revision has a token element for
			// it.
			boolean isPreexisting = previousTokenElement != null;

			deriveIndexUpdatesForPath(commit, uniformPath, content, language, codeScope, isTestCode, isPreexisting)
					.ifPresent(indexUpdates::add);
		}
		return indexUpdates;
	}

	private static boolean isTestCode(CodeUniformPath uniformPath,
			@Nullable BasicTokenElementInfo previousTokenElement, List<RepositoryConnectorShallowConfig> connectorConfigs) {
		// An existing file keeps its earlier test-code classification; only new paths are
		// classified by the connectors, and only a connector that both includes the path and marks
		// it as test code makes it test code.
		if (previousTokenElement != null) {
			return previousTokenElement.getFirstDetailOfType(PartOfTestCodeDetail.class).isPresent();
		}
		return connectorConfigs.stream().anyMatch(
				connectorConfig -> connectorConfig.includesPath(uniformPath) && connectorConfig.isTestCode(uniformPath));
	}

	private static Optional<ELanguage> determineLanguage(Set<ELanguage> candidates, CodeUniformPath uniformPath,
			@Nullable String content) {
		if (content == null) {
			// Determining the language makes no sense for changes that do not introduce or modify the file.
			return Optional.empty();
		}
		ELanguage language = AmbiguousLanguageResolutionUtils
				.getLanguageFromUniformPath(candidates, uniformPath.toString(), content);
		return Optional.ofNullable(language);
	}

	private static Optional<IndexUpdates> deriveIndexUpdatesForPath(CommitDescriptor commit, CodeUniformPath uniformPath,
			@Nullable String content, @Nullable ELanguage language, CodeScopeName codeScope, boolean isTestCode,
			boolean isPreexisting) {
		boolean isDeletion = content == null;
		// Deleting a path that did not exist before yields no update, so it is neither counted nor
		// logged.
		if (isDeletion && !isPreexisting) {
			return Optional.empty();
		}
		BasicTokenElementInfo tokenElement = null;
		if (!isDeletion) {
			Collection<TokenElementDetailBase> tokenElementDetails = new ArrayList<>();
			// Every added or edited element gets a code-scope detail, which applyIndexUpdates
			// relies on, and a test-code detail only when isTestCode is true.
			tokenElementDetails.add(new CodeScopeDetail(codeScope));
			if (isTestCode) {
				tokenElementDetails.add(new PartOfTestCodeDetail());
			}
			tokenElement = new BasicTokenElementInfo(uniformPath, language, false, content, Set.of(),
					tokenElementDetails);
		}
		RepositoryLogFileEntry repositoryLogFileEntry = new RepositoryLogFileEntry(commit, uniformPath,
				ECommitType.CODE_COMMIT, null, isDeletion);
		// Deletion gives DELETE regardless of history; otherwise a pre-existing path gives EDIT
		// and a new one gives ADD.
		ERepositoryChangeType repositoryChangeType = toRepositoryChangeType(isDeletion, isPreexisting);
		RepositoryChangeEntry repositoryChangeEntry = new RepositoryChangeEntry(uniformPath,
				toRevisionString(commit), repositoryChangeType, commit, EChangeEntryOrigin.PRE_COMMIT);
		return Optional.of(
				new IndexUpdates(uniformPath.toString(), tokenElement, repositoryLogFileEntry, repositoryChangeEntry));
	}

	private static ERepositoryChangeType toRepositoryChangeType(boolean isDeletion, boolean uniformPathPreviouslyExisted) {
		if (isDeletion) {
			return ERepositoryChangeType.DELETE;
		} else {
			if (uniformPathPreviouslyExisted) {
				return ERepositoryChangeType.EDIT;
			} else {
				return ERepositoryChangeType.ADD;
			}
		}
	}

	private static String toRevisionString(CommitDescriptor commit) {
		// For example, a commit whose string form is c gives "pre-commit:c"; change entries and
		// the processed-revision key both use it, so they match.
		return String.format("pre-commit:%s", commit);
	}

	private static String toCommitMessage(CommitDescriptor commit) {
		// The commit message shows the commit timestamp in the UI date format.
		return String.format("Pre-Commit Upload at %s", DateTimeUtils.getUiFormattedDateString(commit.getTimestamp()));
	}

	/**
	 * Index updates derived from a pre-commit request. If a {@link #tokenElement} is set, the corresponding file has
	 * been added or modified. Otherwise, the file has been deleted, as indicated by the type of {@link
	 * #repositoryChangeEntry}.
	 */
	private record IndexUpdates(String uniformPath, @Nullable BasicTokenElementInfo tokenElement,
								RepositoryLogFileEntry repositoryLogFileEntry,
								RepositoryChangeEntry repositoryChangeEntry) {

		/** Returns true if the file has been deleted. */
		public boolean isDeletion() {
			// Null exactly for deletions, because deriveIndexUpdatesForPath sets the element only
			// when the content is non-null.
			return tokenElement == null;
		}
	}
}
