package com.melnevo.index.repository;

import com.google.common.collect.Sets;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.dependencies.DependencyAnalysisFactory;
import com.melnevo.index.dependencies.abap.AbapThirdPartyPathsSynchronizer;
import com.melnevo.index.metadata.abap.AbapFileMetadataReader;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.repository.base.RepositoryContentCacheIndex;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.repository.iec.StructuredTextElementInfoExtractorBachmann;
import com.melnevo.index.repository.iec.StructuredTextElementInfoExtractorPCWORX;
import com.melnevo.index.repository.status.ProjectConnectorStatus;
import com.melnevo.index.repository.status.ProjectConnectorStatusIndex;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.CodeScopesMappingIndex;
import com.melnevo.index.resource.CompileCommandReportContentIndex;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;
import com.melnevo.index.resource.GeneralReportContentIndex;
import com.melnevo.index.resource.ReportContentIndexBase;
import com.melnevo.index.resource.SapScovReportContentIndex;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.element_details.HiddenTokenElementDetail;
import com.melnevo.index.resource.element_details.PartOfTestCodeDetail;
import com.melnevo.index.resource.element_details.ProjectModuleTokenElementDetail;

import eu.galriro.check.framework.scanner.ELanguage;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.core.stream.IIteratorWithException;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.LanguageInfo;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Base class for updaters that upload contents using a {@link IRepositoryConnection}.
 */
public abstract class RepositoryContentUpdaterBase extends RepositoryChangesProcessorBase {

	/** {@value #AUTHOR_TRANSFORMATION_PARAMETER} */
	public static final String AUTHOR_TRANSFORMATION_PARAMETER = "author-transformation";

	/** {@value #ENCODING_PARAMETER} */
	public static final String ENCODING_PARAMETER = "encoding";

	/** {@value #PARTITION_PATTERN_PARAMETER} */
	public static final String PARTITION_PATTERN_PARAMETER = "partition-pattern";

	/** {@value #CONNECTOR_ID_PARAMETER} */
	public static final String CONNECTOR_ID_PARAMETER = "connector-id";

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Content for the binary element index. */
	private final PairList<UniformPath, byte[]> binaryElementValues = new PairList<>();

	/** Report content to be added to the report index. */
	private final PairList<UniformPath, ReportContentIndexBase.ReportContent> reportContentValues = new PairList<>();

	/** Token element info for the token element index. */
	private final List<BasicTokenElementInfo> tokenElementValues = new ArrayList<>();

	private final PairList<UniformPath, CodeScopeName> codeScopeMappingValues = new PairList<>();

	/** Commit tree of the project */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "commit-tree")
	private CommitTreeIndex commitTreeIndex;

	/** A list of branch transformations that can be used to rename branches. */
	@StepParameter(value = "branch-rename-pattern", optional = true)
	private final PairList<String, String> branchTransformation = new PairList<>();

	/**
	 * The connection to the repository. Is null initially and is set using
	 * {@link #createRepositoryConnection()}.
	 */
	@VisibleForTesting
	protected IRepositoryConnection repositoryConnection;

	/** Binary element contents. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private BinaryElementIndex binaryElementIndex;

	/** Report contents for general reports. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private GeneralReportContentIndex generalReportContentIndex;

	/** Report contents produced from compile commands. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CompileCommandReportContentIndex compileCommandReportContentIndex;

	/** Report contents for SAP SCOV reports. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SapScovReportContentIndex sapScovReportContentIndex;

	/** Report contents for external analysis. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisReportArchiveIndex externalAnalysisReportArchiveIndex;

	/**
	 * The current index containing all project's code.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private BasicTokenElementIndex basicTokenElementIndex;

	/**
	 * Index for code scope mappings
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CodeScopesMappingIndex codeScopesMappingIndex;

	/** The indexes of the parent entities */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<BasicTokenElementIndex> parentBasicTokenElementIndexes;

	/**
	 * Boolean flag indicating if this is a hidden element connector. If <code>true</code>,
	 * all inserted elements are marked as hidden and no repository log or change entries are
	 * written.
	 */
	@StepParameter(value = "hidden-element-connector", optional = true)
	protected boolean hiddenElementConnector = false;

	/** Logfiles for the repository */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected ContentPipelineRepositoryLogFileIndex logFileIndex;

	/** Project change index */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ProjectRepositoryChangeIndex projectChangeIndex;

	/** The global repository log */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryLogIndex globalLogIndex;

	/**
	 * The full commit descriptor index
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected CommitDescriptorIndex commitDescriptorIndex;

	/**
	 * A global cache for file contents from version control.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	@VisibleForTesting
	protected RepositoryContentCacheIndex contentCache;

	/** The project meta index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected MetaIndex projectMetaIndex;

	/** The {@link ProjectConnectorStatusIndex} for storing the status of the connection */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private ProjectConnectorStatusIndex connectorStatusIndex;

	/** The configured encoding. May be <code>null</code> if no encoding has been set. */
	@StepParameter(value = ENCODING_PARAMETER, optional = true)
	private String encoding = null;

	/**
	 * Pattern used for grouping files into partitions that can be manipulated and selected as
	 * part of upload or query. May be <code>null</code> if nothing was set.
	 */
	@StepParameter(value = PARTITION_PATTERN_PARAMETER, optional = true)
	private String partitionPattern = null;

	/**
	 * An id that denotes the connector's name.
	 */
	@StepParameter(CONNECTOR_ID_PARAMETER)
	private String connectorId;

	/**
	 * Author transformation patterns that are applied to the author names.
	 */
	@StepParameter(value = AUTHOR_TRANSFORMATION_PARAMETER, optional = true)
	private final PairList<String, String> authorTransformation = new PairList<>();

	/**
	 * The compiled author transformation patterns. Is initialized on demand.
	 */
	private StringTransformation compiledAuthorTransformation;

	/** Helper for filtering. */
	@StepParameterObject
	private final RepositoryContentUpdaterFilteringSupport filteringSupport = new RepositoryContentUpdaterFilteringSupport();

	/** Helper for mapping files to languages. */
	@StepParameterObject
	private final LanguageMappingSupport languageMappingSupport = new LanguageMappingSupport();

	/** Helper for report handling. */
	@StepParameterObject
	protected final ReportMappingSupport reportMappingSupport = new ReportMappingSupport();

	/** Helper for intermediate path transformations. */
	@StepParameterObject
	@VisibleForTesting
	protected final RepositoryPathTransformationSupport pathTransformationSupport = new RepositoryPathTransformationSupport(
			() -> repositoryConnection.getConnectionIdentifier());

	/** Helper for code scopes. */
	@StepParameterObject
	private final RepositoryContentUpdaterCodeScopeSupport codeScopeSupport = new RepositoryContentUpdaterCodeScopeSupport();

	/** Token element extractors for formats with language specific tree structure */
	private final List<ITokenElementInfoExtractor> tokenElementInfoExtractors = Arrays.asList(
			new StructuredTextElementInfoExtractorPCWORX(),
			new StructuredTextElementInfoExtractorBachmann()
	);

	/**
	 * Flag indicating whether there are any languages enabled that add metadata to explicitly
	 * hide and delete more files.
	 */
	private boolean hasAbapLanguagesWithMetaDataSupport = false;

	/**
	 * The entries considered to belong to hidden files and therefore won't be added to the repository log.
	 */
	private final Set<RepositoryChangeEntry> hiddenEntries = new HashSet<>();

	/**
	 * The entries that belong to files that are too large to be uploaded.
	 */
	private final Set<RepositoryChangeEntry> tooLargeEntries = new HashSet<>();

	@Override
	protected void processChangedEntries(List<RepositoryChangeEntry> entries,
		List<RepositoryChangeEntry> allEntries, boolean firstRunOfDelta)
		throws RepositoryException, SolmeRioException {
		LOGGER.debug("Processing change entries. Entries: \n{}",
			() -> String.join("\n", entries.stream().map(RepositoryChangeEntry::toString).toList()));

		// Recomputed on every run because the project configuration can change between runs.
		hasAbapLanguagesWithMetaDataSupport = calculateHasAbapLanguagesWithMetaDataSupport();

		BranchRenamingCommitTreeFacade branchRenamingFacade = new BranchRenamingCommitTreeFacade(
			StringTransformation.fromStringPairs(branchTransformation),
			commitTreeIndex);

		ICommitTreeNode schedulingCommitCommitTreeNode = getCurrentCommitTreeNode(branchRenamingFacade);

		try {
			repositoryConnection = createRepositoryConnection();

			// On the first run of a delta: append content from other parents and store global log entry.
			if (firstRunOfDelta) {
				extendEntriesFromOtherParentNodes(entries, allEntries,
					branchRenamingFacade,
					schedulingCommitCommitTreeNode);
				extendEntriesIfRequired(entries, allEntries, schedulingCommitCommitTreeNode);
				// allEntries is patched before the global log entry so the added, changed and
				// deleted counts agree with what is stored.
				allEntries = getPatchedEntries(allEntries, schedulingCommitCommitTreeNode);
				storeGlobalLogEntry(allEntries, schedulingCommitCommitTreeNode, branchRenamingFacade);
				updateBranchInformation();
			}
			handleEntries(getPatchedEntries(entries, schedulingCommitCommitTreeNode),
				branchRenamingFacade);
		} catch (RepositoryException e) {
			// The connector status is recorded as down before rethrowing so the failure is visible
			// even though the run aborts.
			storeConnectorDownStatus("Error fetching content: " + e.getMessage());
			throw e;
		} finally {
			// The connection is closed even on failure; closing errors are only logged so they do
			// not hide the original exception.
			closeConnectionSafely();
		}
	}

	/**
	 * Loads and persists the content of the given entries, removes deleted elements and
	 * updates the repository log file and change indexes.
	 */
	private void handleEntries(List<RepositoryChangeEntry> bodyEntries,
		BranchRenamingCommitTreeFacade branchRenamingFacade) throws SolmeRioException, RepositoryException {

		if (bodyEntries.isEmpty()) {
			return;
		}

		LOGGER.debug("Patched entries: \n{}",
			() -> String.join("\n", bodyEntries.stream().map(RepositoryChangeEntry::toString).toList()));

		loadAndProcessRepositoryContent(bodyEntries, branchRenamingFacade);
		persistContent();

		// Deletions are applied after persisting content, so a path that is both written and
		// deleted in one batch ends up removed.
		removeDeletedElements(bodyEntries);

		// A hidden element connector writes no repository log or change entries at all.
		if (!hiddenElementConnector) {
			calculateHiddenEntriesFromDeletions(bodyEntries);
			// Hidden entries are excluded only from the log file and change index; their content
			// has already been persisted and their deletions applied above.
			bodyEntries.removeAll(hiddenEntries);
			updateRepositoryLogFileIndex(bodyEntries);
			updateProjectRepositoryChangeIndex(bodyEntries);
		}
	}

	/**
	 * Sub classes can override to extend the {@link RepositoryChangeEntry} list given as
	 * argument.
	 */
	protected void extendEntriesIfRequired(List<RepositoryChangeEntry> entries,
		List<RepositoryChangeEntry> allEntries, ICommitTreeNode commitTreeNode) throws SolmeRioException {
		// sub classes can override to add additional behaviour
	}

	private boolean calculateHasAbapLanguagesWithMetaDataSupport() throws StorageException {
		ProjectConfiguration config = projectMetaIndex.getValue(ProjectConfiguration.class);
		if (config == null) {
			return false;
		}
		return !Sets.intersection(config.getConfiguredLanguages(),
			AbapFileMetadataReader.LANGUAGES_WITH_ABAP_METADATA_FILES).isEmpty();
	}

	protected void storeConnectorDownStatus(String error) throws StorageException {
		connectorStatusIndex.storeConnectorStatus(getConnectionIdentifier(),
			ProjectConnectorStatus.EConnectorStatus.ERROR, error);
	}

	private void updateBranchInformation() throws StorageException {
		if (!hiddenElementConnector) {
			projectChangeIndex.mergeCommitTree(commitTreeIndex.loadTree(),
				projectMetaIndex.getDefaultBranchName(),
				repositoryConnection.getConnectionIdentifier());
		}
	}

	private void closeConnectionSafely() {
		try {
			if (repositoryConnection != null) {
				repositoryConnection.close();
			}
		} catch (RepositoryException exception) {
			LOGGER.error("Error while closing repository connection: {}",
				exception.getMessage(), exception);
		}
	}

	/** Returns the current commit tree node for the commit of this index run */
	private ICommitTreeNode getCurrentCommitTreeNode(BranchRenamingCommitTreeFacade branchRenamingFacade) {
		return branchRenamingFacade.getNodeByBranchAndAdjustedTimestamp(
			branchRenamingFacade.unrenameBranch(getSchedulingCommit().getBranchName()),
			getSchedulingCommit().getTimestamp());
	}

	/**
	 * Adds new change entries for changes that are on a parent non first parent of a merge
	 * commit and haven't been part of the first parent of the current commit.
	 */
	private void extendEntriesFromOtherParentNodes(List<RepositoryChangeEntry> entries,
		List<RepositoryChangeEntry> allEntries,
		BranchRenamingCommitTreeFacade branchRenamingFacade,
		ICommitTreeNode schedulingCommitCommitTreeNode)
		throws SolmeRioException {
		try {
			PairList<ICommitTreeNode, EChangeEntryOrigin> requiredNodesAndChangeOrigin = RepositoryContentUpdaterUtils.determineRequiredAdditionalNodesToBeScanned(
				(ParentedCommitDescriptor) getSchedulingCommit(),
				schedulingCommitCommitTreeNode, branchRenamingFacade,
				commitDescriptorIndex, true,
				new MergeAncestorExplorer(
					getMergedRevisionsFilter(branchRenamingFacade),
					getMergedRevisionsFilter(branchRenamingFacade)));

			List<RepositoryChangeEntry> additionalEntries = determineAdditionalRepositoryLogEntries(
				allEntries,
				requiredNodesAndChangeOrigin, branchRenamingFacade, schedulingCommitCommitTreeNode);
			// The extra entries go into both lists so that they are loaded now and also counted in
			// the global log entry.
			entries.addAll(additionalEntries);
			allEntries.addAll(additionalEntries);
		} catch (RepositoryException e) {
			throw new SolmeRioException(e);
		} catch (CommitResolutionException e) {
			LOGGER.error("Failed to extend entries from other parent nodes.", e);
		}
	}

	protected MergedRevisionsFilter getMergedRevisionsFilter(BranchRenamingCommitTreeFacade branchRenamingFacade) {
		return new AcceptAllMergedRevisionsFilter(branchRenamingFacade);
	}

	/**
	 * Patches the change types of the given entries if the commit has a first parent and the
	 * first non-empty parent node in the commit tree is missing or is not that first parent.
	 */
	private List<RepositoryChangeEntry> getPatchedEntries(List<RepositoryChangeEntry> repositoryChangeEntries,
		ICommitTreeNode commitTreeNode)
		throws SolmeRioException {
		LOGGER.debug("Checking if entries should be patched for revision {}", commitTreeNode.getRevision());
		// If there was no first parent we do not need to patch for synchronization
		CommitDescriptor firstParent = ((ParentedCommitDescriptor) getSchedulingCommit()).getFirstParentCommit();
		if (firstParent != null) {
			List<? extends ICommitTreeNode> parentNodes = commitTreeNode.getNonEmptyParents();
			// Patching is needed when the first non-empty parent in the commit tree is missing or
			// is not the commit's first parent, because the token index then reflects a different
			// base than the change entries were computed against.
			if (parentNodes.isEmpty() || !isSameCommit(parentNodes.getFirst(), firstParent)) {
				return getPatchedChangeTypes(repositoryChangeEntries, basicTokenElementIndex);
			}
		}
		return repositoryChangeEntries;
	}

	private static boolean isSameCommit(
		ICommitTreeNode commitTreeNode,
		CommitDescriptor commitDescriptor) {
		// Commits are matched by adjusted timestamp and branch name only; orElseThrow fails if the
		// node has no adjusted timestamp.
		return commitTreeNode.getAdjustedTimestamp().orElseThrow() == commitDescriptor.getTimestamp()
			&& commitTreeNode.getRevision().getBranchName().equals(commitDescriptor.getBranchName());
	}

	/** Determines the change entries for all files that were changed in the required nodes */
	private List<RepositoryChangeEntry> determineAdditionalRepositoryLogEntries(
		List<RepositoryChangeEntry> changedEntries,
		PairList<ICommitTreeNode, EChangeEntryOrigin> requiredNodes, BranchRenamingCommitTreeFacade branchRenamingFacade,
		ICommitTreeNode schedulingCommitCommitTreeNode) throws RepositoryException, StorageException {
		// Seeded with the already changed paths so a path is added at most once, also across
		// several required nodes, and the first node in order wins.
		HashSet<UniformPath> seenPaths = new HashSet<>(
			CollectionUtils.map(changedEntries, RepositoryChangeEntry::getRepositoryPath));
		List<RepositoryChangeEntry> result = new ArrayList<>();

		for (Pair<ICommitTreeNode, EChangeEntryOrigin> requiredNodeEntry : requiredNodes) {
			determineAdditionalRepositoryLogEntries(requiredNodeEntry, result, seenPaths,
				branchRenamingFacade, schedulingCommitCommitTreeNode, requiredNodeEntry.getSecond());
		}
		return result;
	}

	private void determineAdditionalRepositoryLogEntries(
		Pair<ICommitTreeNode, EChangeEntryOrigin> requiredNode,
		List<RepositoryChangeEntry> result,
		Set<UniformPath> seenPaths,
		BranchRenamingCommitTreeFacade branchRenamingFacade,
		ICommitTreeNode schedulingCommitCommitTreeNode,
		EChangeEntryOrigin changeEntryOrigin
	) throws RepositoryException, StorageException {
		List<? extends ICommitTreeNode> nonEmptyParents = RepositoryChangeRetrieverUtils.determineNonEmptyParentsIncludingForkInformation(
			requiredNode.getFirst(), repositoryConnection, commitDescriptorIndex,
			branchRenamingFacade);

		// If the node has no non-empty parents,
		// we crawl the repository to get all files that exists in it and upload it.
		if (nonEmptyParents.isEmpty()) {
			Set<UniformPath> paths = UniformPathCompatibilityUtil.convertSet(
				this.repositoryConnection.crawl(requiredNode.getFirst().getRevision()));

			paths.stream()
				.filter(seenPaths::add)
				.forEach(path -> result
					.add(new RepositoryChangeEntry(path, schedulingCommitCommitTreeNode.getRevision().getRevision(),
						ERepositoryChangeType.ADD, getSchedulingCommit(), requiredNode.getSecond())));
			return;
		}

		RepositoryChangeSet changeSet = RepositoryChangeRetrieverUtils.determineChangeSet(
			requiredNode.getFirst(), nonEmptyParents.getFirst(), branchRenamingFacade,
			repositoryConnection);
		// A null change set adds no entries for this node.
		if (changeSet != null) {
			List<UniformPath> paths = changeSet.getChangePaths()
				.stream()
				.map(UniformPathCompatibilityUtil::convert)
				.filter(seenPaths::add)
				.toList();
			for (UniformPath path : paths) {
				addChangeEntry(result, schedulingCommitCommitTreeNode.getRevision().getRevision(), changeSet, path,
					changeEntryOrigin);
			}
		}
	}

	/** Constructs a new repository log entry containing the origin information */
	private void addChangeEntry(List<RepositoryChangeEntry> result, String revision,
		RepositoryChangeSet changeSet, UniformPath path, EChangeEntryOrigin changeEntryOrigin) {
		RepositoryChangeInfo changeInfo = changeSet.getChangeInfo(
			path.toStringAsMigrationFrontier());
		result.add(new RepositoryChangeEntry(path, revision, changeInfo.getChangeType(),
			getSchedulingCommit(), changeInfo.getOriginPath(), changeInfo.getOriginCommit(),
			changeEntryOrigin));
	}

	/**
	 * Checks whether the change type of the given {@link RepositoryChangeEntry entries} are
	 * correct and patches the changes types if necessary. The correct change type is
	 * determined by the existence of a path in the database. If it does not exist, edits
	 * become additions and deletions are dropped; if it exists, additions become edits.
	 * Report paths are kept unchanged.
	 */
	/* package */ List<RepositoryChangeEntry> getPatchedChangeTypes(
		List<RepositoryChangeEntry> repositoryChangeEntries, BasicTokenElementIndex tokenElementIndex)
		throws SolmeRioException {
		LOGGER.debug("Patching changes types");
		// Paths are mapped through the path transformation so the lookup uses the same uniform
		// paths under which elements were stored, not the raw repository paths.
		List<UniformPath> paths = CollectionUtils.mapWithException(repositoryChangeEntries,
			pathTransformationSupport::getUniformPath);
		List<BasicTokenElementInfo> tokenElements = tokenElementIndex.getTokenElementsFor(paths);

		List<RepositoryChangeEntry> filteredRepositoryChangeEntries = new ArrayList<>(
			repositoryChangeEntries.size());
		for (int i = 0; i < repositoryChangeEntries.size(); i++) {
			RepositoryChangeEntry repositoryChangeEntry = repositoryChangeEntries.get(i);

			// Report entries are kept as they are because reports are not stored in the token
			// element index, so their presence there says nothing about the correct change type.
			if (reportMappingSupport.isReportPath(repositoryChangeEntry)) {
				filteredRepositoryChangeEntries.add(repositoryChangeEntry);
				continue;
			}

			// Relies on getTokenElementsFor returning one result per requested path in the same
			// order, with null for a path that is not in the index; index i of tokenElements
			// belongs to entry i.
			boolean isElementPresent = tokenElements.get(i) != null;
			ERepositoryChangeType patchedChangeType = patchChangeType(repositoryChangeEntry,
				isElementPresent);
			// A null patched type means a deletion of a path that was never indexed; such entries
			// are dropped from the result.
			if (patchedChangeType != null) {
				repositoryChangeEntry.setChangeType(patchedChangeType);
				filteredRepositoryChangeEntries.add(repositoryChangeEntry);
			}
		}
		LOGGER.debug("First 10 entries after patching: {}", () -> String.join(", ",
			filteredRepositoryChangeEntries.stream().limit(10).map(RepositoryChangeEntry::toString)
				.toList()));
		return filteredRepositoryChangeEntries;
	}

	/**
	 * Checks whether the current change type (of the given {@link RepositoryChangeInfo}) is
	 * consistent with the existence of the path in the database. If not, a corrected change
	 * type is returned, or <code>null</code>, indicating that the change should be ignored
	 * by the updater.
	 */
	private static ERepositoryChangeType patchChangeType(RepositoryChangeInfo repositoryChangeInfo,
		boolean isElementPresent) {
		ERepositoryChangeType changeType = repositoryChangeInfo.getChangeType();
		// A deletion of an element that is not present has nothing to remove, so the change is
		// ignored.
		if (!isElementPresent && changeType == ERepositoryChangeType.DELETE) {
			return null;
		}
		// An edit of an element that is not present must create it, so it is treated as an
		// addition.
		if (!isElementPresent && changeType == ERepositoryChangeType.EDIT) {
			return ERepositoryChangeType.ADD;
		}
		// An addition of an element that already exists is treated as an edit so it is not counted
		// as a new file.
		if (isElementPresent && changeType == ERepositoryChangeType.ADD) {
			return ERepositoryChangeType.EDIT;
		}
		return changeType; // correct changeType
	}

	/**
	 * Stores the overall sum of committed changes for the given commit.
	 */
	private void storeGlobalLogEntry(List<RepositoryChangeEntry> entries, ICommitTreeNode commitTreeNode,
		BranchRenamingCommitTreeFacade branchRenamingFacade) throws RepositoryException, SolmeRioException {
		int numAdded = 0;
		int numChanged = 0;
		int numDeleted = 0;
		EnumSet<ECommitType> commitTypes = EnumSet.noneOf(ECommitType.class);
		// An empty delta still produces a global log entry so the commit appears in the history as
		// a code commit with zero changes.
		if (entries.isEmpty()) {
			// Empty delta commit. No entries were added, but we still want to persist the
			// commit into the global log
			commitTypes.add(ECommitType.CODE_COMMIT);
		} else {
			for (RepositoryChangeEntry entry : entries) {
				// Report paths only mark the commit as external analysis and are not counted as
				// added, changed or deleted files.
				if (reportMappingSupport.isReportPath(entry)) {
					commitTypes.add(ECommitType.EXTERNAL_ANALYSIS);
				} else {
					commitTypes.add(getCommitType(entry.getRepositoryPath()));

					// general information
					switch (entry.getChangeType()) {
						case ADD -> {
							numAdded += 1;
						}
						case EDIT -> {
							numChanged += 1;
						}
						case DELETE -> {
							numDeleted += 1;
						}
						default -> throw new AssertionError(
							"Unknown repository change type: " + entry.getChangeType());
					}
				}
			}
		}
		addGlobalLogEntry(commitTreeNode, numAdded, numChanged, numDeleted, commitTypes, branchRenamingFacade);
	}

	/** Retrieves the commit type from the given path. */
	private static ECommitType getCommitType(UniformPath uniformPath) {
		if (UniformPathUtils.isArchitectureFile(uniformPath)) {
			return ECommitType.ARCHITECTURE_CHANGE;
		}
		return ECommitType.CODE_COMMIT;
	}

	/** Adds the given global log entry to the global commit index. */
	private void addGlobalLogEntry(ICommitTreeNode commitTreeNode, int numAdded, int numChanged, int numDeleted,
		EnumSet<ECommitType> commitTypes, BranchRenamingCommitTreeFacade branchRenamingFacade)
		throws RepositoryException, SolmeRioException {
		// initialize the compiled author transformation
		if (compiledAuthorTransformation == null) {
			compiledAuthorTransformation = StringTransformation.fromStringPairs(authorTransformation);
		}

		// determine author, commit message and email
		String message = "Melnevo import";
		if (!StringUtils.isEmpty(repositoryConnection.getConnectionIdentifier())) {
			message += " (" + repositoryConnection.getConnectionIdentifier() + ")";
		}
		String author = "Melnevo import";
		String mail = null;

		List<? extends ICommitTreeNode> nonEmptyParents = RepositoryChangeRetrieverUtils.determineNonEmptyParentsIncludingForkInformation(
			commitTreeNode,
			repositoryConnection, commitDescriptorIndex, branchRenamingFacade);

		// Without a non-empty parent, the defaults above are used: author and message "Melnevo
		// import", plus the connection identifier when it is not empty, and no mail.
		if (!nonEmptyParents.isEmpty()) {
			Pair<String, String> authorAndCommitMessage = repositoryConnection.getAuthorAndCommitMessage(
				commitTreeNode.getRevision(), CollectionUtils.map(nonEmptyParents, ICommitTreeNode::getRevision));
			mail = repositoryConnection.getEmail(commitTreeNode.getRevision(),
				CollectionUtils.map(nonEmptyParents, ICommitTreeNode::getRevision));
			message = authorAndCommitMessage.getSecond();
			author = compiledAuthorTransformation.apply(authorAndCommitMessage.getFirst());
		}

		// write to global log entry and store
		RepositoryLogEntry repositoryLogEntry = new RepositoryLogEntry(commitTreeNode.getRevision().getRevision(),
			getSchedulingCommit(),
			RepositoryContentUpdaterUtils.getPrefixedCommitMessage(message,
				hiddenElementConnector),
			author, mail, numAdded, numChanged, numDeleted,
			this.repositoryConnection.getConnectionIdentifier(), commitTypes, null);

		// A code repository sets the primary entry of the commit; other connections only add
		// secondary entries.
		if (repositoryConnection.isCodeRepository()) {
			globalLogIndex.setPrimaryLogEntry(repositoryLogEntry);
		} else {
			globalLogIndex.addSecondaryLogEntry(repositoryLogEntry);
		}
	}

	/**
	 * Creates the instance of {@link IRepositoryConnection} to be used for retrieving
	 * contents.
	 */
	protected abstract IRepositoryConnection createRepositoryConnection() throws RepositoryException;

	/**
	 * Loads and processes contents for the elements given. The contents are put into the
	 * index.
	 */
	private void loadAndProcessRepositoryContent(List<RepositoryChangeEntry> entries,
		BranchRenamingCommitTreeFacade branchRenamingFacade)
		throws SolmeRioException, RepositoryException {
		List<RepositoryChangeEntry> modifiedEntries = RepositoryContentUpdaterUtils.filterModifiedEntries(entries,
			repositoryConnection);

		LOGGER.debug("Processing filtered entries: \n{}",
			() -> String.join("\n", modifiedEntries.stream().map(RepositoryChangeEntry::toString).toList()));
		if (modifiedEntries.isEmpty()) {
			return;
		}

		Charset encoding = determineEncoding();
		Pattern partitionPattern = determinePartitionPattern();

		LOGGER.debug("Loading and processing contents for revision '{}' and paths:\n{}",
			() -> RepositoryContentUpdaterUtils.createCommitTreeRevision(entries.getFirst()),
			() -> String.join("\n", entries.stream().map(RepositoryChangeEntry::toString).toList()));

		List<UniformPath> modifiedEntryPaths = CollectionUtils.map(modifiedEntries,
			RepositoryChangeEntry::getRepositoryPath);

		// Guards the one-to-one mapping from entries to paths that the zip below depends on.
		CCSMAssert.isTrue(modifiedEntries.size() == modifiedEntryPaths.size(),
			"`Filtered entries` and `paths` must have same size.");

		// Content is retrieved for the original (un-renamed) revision
		IStreamWithException<byte[], RepositoryException> modifiedPathContents = getContentForPaths(
			modifiedEntryPaths,
			getUnrenamedRevision(entries, branchRenamingFacade));

		// Entries and contents are zipped positionally, so getContentForPaths must return exactly
		// one content per path in the order of modifiedEntryPaths; the assertion above checks the
		// path list length, not the stream length.
		try (IIteratorWithException<Pair<RepositoryChangeEntry, byte[]>, RepositoryException> zippedIterator = IStreamWithException.wrap(
				modifiedEntries.stream(), RepositoryException.class).zip(modifiedPathContents)
			.toIterator()) {
			while (zippedIterator.hasNext()) {
				Pair<RepositoryChangeEntry, byte[]> entryAndContent = zippedIterator.next();
				RepositoryChangeEntry changeEntry = entryAndContent.getFirst();
				byte[] content = entryAndContent.getSecond();

				// entries without content are skipped
				if (content == null) {
					LOGGER.warn("Skipping change entry due to missing file content: {}",
						changeEntry);
					continue;
				}

				loadAndProcessRepositoryContent(changeEntry, content, encoding, partitionPattern);
			}

			// Too-large entries are removed here so they are not written to the repository log or
			// change index later, and the already stored global log counts are corrected to match.
			if (!tooLargeEntries.isEmpty()) {
				entries.removeAll(tooLargeEntries);
				patchGlobalRepositoryLogEntryForLargeEntries();
			}
		}
	}

	/** Accounts for files that were too large to be indexed in the number of changed files for the commit summary displayed in the UI */
	private void patchGlobalRepositoryLogEntryForLargeEntries() throws StorageException {
		RepositoryLogEntryAggregate aggregateEntry = (RepositoryLogEntryAggregate) globalLogIndex.getEntry(
			getSchedulingCommit());
		// Without an existing aggregate the counts cannot be corrected, so they stay as first
		// stored.
		if (aggregateEntry == null) {
			LOGGER.warn(
				"Could not update number of changed files. Number of changed files for the current commit might be incorrect.");
			return;
		}
		RepositoryLogEntry logEntry = Objects.requireNonNull(aggregateEntry).getPrimaryEntry();
		int numAdded = logEntry.getNumAddedFiles();
		int numChanged = logEntry.getNumChangedFiles();
		int numDeleted = logEntry.getNumDeletedFiles();
		// Each too-large entry lowers the matching counter by one. Example: 5 added with 2
		// too-large additions gives 3.
		for (RepositoryChangeEntry changeEntry : tooLargeEntries) {
			switch (changeEntry.changeType) {
				case ADD -> numAdded--;
				case EDIT -> numChanged--;
				case DELETE -> numDeleted--;
				default -> throw new IllegalStateException("Unexpected value: " + changeEntry.changeType);
			}
		}
		RepositoryLogEntryAggregate newAggregate = new RepositoryLogEntryAggregate(
			new RepositoryLogEntry(logEntry.getRevision(), logEntry.getCommit(), logEntry.getMessage(),
				logEntry.getAuthor(), logEntry.getEmail(),
				numAdded, numChanged, numDeleted,
				logEntry.getRepositoryIdentifier(),
				logEntry.getCommitTypes(),
				logEntry.getUploadTimestamp())
		);
		for (RepositoryLogEntry secondaryEntry : aggregateEntry.getSecondaryLogEntries()) {
			newAggregate.addSecondaryLogEntry(secondaryEntry);
		}
		globalLogIndex.setEntry(newAggregate);
	}

	/**
	 * Returns the original commit's revision for the given entries, if it was renamed. If it
	 * was not renamed, it is returned as is
	 */
	private static @NonNull CommitTreeRevision getUnrenamedRevision(List<RepositoryChangeEntry> entries,
		BranchRenamingCommitTreeFacade branchRenamingFacade) {
		CommitTreeRevision revision = RepositoryContentUpdaterUtils.createCommitTreeRevision(
			entries.getFirst());
		CommitTreeRevision unrenamedRevision = branchRenamingFacade.unrenameBranch(revision);
		if (!unrenamedRevision.equals(revision)) {
			LOGGER.debug("Un-renamed revision {} to {}", revision, unrenamedRevision);
		}
		return unrenamedRevision;
	}

	/**
	 * Loads and processes content for the element given. The content is put into the index.
	 */
	private void loadAndProcessRepositoryContent(RepositoryChangeEntry changeEntry, byte[] content,
		Charset encoding,
		Pattern partitionPattern) throws SolmeRioException {

		UniformPath uniformPath = pathTransformationSupport.recordPathTransformation(changeEntry);

		Optional<EReportFormat> reportFormat = reportMappingSupport.determineReportFormat(changeEntry);
		// Reports are only collected here and written to their indexes in persistContent.
		if (reportFormat.isPresent()) {
			// Schedule for insertion later
			reportContentValues.add(uniformPath,
				new ReportContentIndexBase.ReportContent(reportFormat.get(),
					getSchedulingCommit().getTimestamp(), content, encoding,
					determinePartition(uniformPath, partitionPattern), connectorId));
		} else {
			String fileContent = StringUtils.bytesToString(content, encoding);
			LanguageInfo languageInfo = languageMappingSupport.determineLanguageInfo(
				uniformPath.toStringAsMigrationFrontier(), fileContent);

			boolean hiddenFile = false;
			if (languageInfo.getLanguage() == ELanguage.SIMULINK) {
				hiddenFile = insertSimulinkFile(uniformPath, content,
					languageInfo.getIsFileLanguageSetByUser());
			} else if (languageInfo.getLanguage() != null) {
				// The size check runs only for files with a non-Simulink language; files without a
				// language are neither checked nor inserted.
				if (filteringSupport.isFileTooLarge(languageInfo.getLanguage(), content,
					changeEntry.getRepositoryPath().toStringAsMigrationFrontier())) {
					tooLargeEntries.add(changeEntry);
					// The entry is recorded as too large and not inserted, so it is not marked
					// hidden either.
					return; // early-out
				}
				hiddenFile = insertTokenElement(uniformPath, content, fileContent,
					languageInfo.getLanguage(), languageInfo.getIsFileLanguageSetByUser(),
					encoding);
			}

			if (hiddenFile) {
				hiddenEntries.add(changeEntry);
			}
		}
	}

	private boolean insertSimulinkFile(UniformPath uniformPath, byte[] content,
		boolean isFileLanguageSetByUser)
		throws SolmeRioException {
		String placeholderText;

		if (SimulinkUtils.isSimulinkModelPath(uniformPath.toStringAsMigrationFrontier())) {
			// Models get a random id, so the placeholder text changes on every upload of the same
			// file.
			placeholderText = "Model placeholder. Id: " + UUID.randomUUID();
		} else if (SimulinkUtils.isSimulinkDataDictionary(uniformPath.toStringAsMigrationFrontier())) {
			// Data dictionaries get a content hash, so identical content gives the same
			// placeholder text.
			placeholderText = "Data dictionary placeholder. Id: " + Long.toHexString(XXHashUtils.xxhash64(content));
		} else {
			LOGGER.error(
				"Ignoring file {} because it is marked as language Simulink, but is not recognized as model or data dictionary.",
				uniformPath);
			// A Simulink file that is neither a model nor a data dictionary is not stored at all.
			return false;
		}
		binaryElementValues.add(uniformPath, content);

		CodeScopeName codeScopeName = codeScopeSupport.determineCodeScope(
			uniformPath.toStringAsMigrationFrontier(),
			null);
		codeScopeMappingValues.add(uniformPath, codeScopeName);
		boolean hiddenFile = hiddenElementConnector || mustHideFile(ELanguage.SIMULINK, uniformPath, content);

		List<TokenElementDetailBase> details = determineDetails(uniformPath, codeScopeName, hiddenFile);
		tokenElementValues.add(new BasicTokenElementInfo(uniformPath,
			ELanguage.SIMULINK,
			isFileLanguageSetByUser, placeholderText, Collections.emptyList(), details));

		return hiddenFile;
	}

	private Charset determineEncoding() throws RepositoryException {
		// With no encoding configured, the system charset is used.
		if (StringUtils.isEmpty(encoding)) {
			return FileSystemUtils.SYSTEM_CHARSET;
		}
		try {
			return CommonUtils.obtainEncoding(encoding);
		} catch (SolmeRioException e) {
			throw new RepositoryException(e);
		}
	}

	private Pattern determinePartitionPattern() {
		if (StringUtils.isEmpty(partitionPattern)) {
			return null;
		}
		return Pattern.compile(partitionPattern);
	}

	/**
	 * Determines the text content given a byte array and the charset to be used.
	 */
	private static String getTextContent(byte[] content, Charset encoding) throws AssertionError {
		return RepositoryContentUpdaterUtils.getTextContent(content, encoding);
	}

	/**
	 * Retrieves content for the given paths. This method uses the content cache in
	 * {@link #contentCache}. This method is package-visible so it can be overridden by tests.
	 */
	@VisibleForTesting
	IStreamWithException<byte[], RepositoryException> getContentForPaths(List<UniformPath> paths,
		CommitTreeRevision revision) throws RepositoryException {
		try {
			// Connections that opt out of caching read directly from the repository and never
			// touch the global content cache.
			if (!repositoryConnection.shouldCacheContent()) {
				return repositoryConnection.getContent(
					UniformPathCompatibilityUtil.asUniformPathStrings(paths), revision);
			}

			LOGGER.debug("Retrieving content for revision {} and paths:\n{}",
				() -> repositoryConnection.getRevisionIdentifier(revision),
				() -> paths.stream().map(UniformPath::toString).collect(Collectors.joining("\n")));
			// get repository content from cache
			List<byte[]> contents = contentCache.getContent(
				repositoryConnection.getRevisionIdentifier(revision),
				UniformPathCompatibilityUtil.asUniformPathStrings(paths));
			// Null cache results mark paths that still need to be fetched; their indices are kept
			// so fetched content can be written back into the same positions.
			List<Integer> indicesWithUncachedPaths = CollectionUtils.getNullIndices(contents);
			List<UniformPath> uncachedPaths = CollectionUtils.getIndices(paths, indicesWithUncachedPaths);

			// for content not in cache, retrieve from repository and cache
			CollectionUtils.setValuesAtIndices(contents, indicesWithUncachedPaths,
				retrieveAndCacheContent(uncachedPaths, revision));

			return IStreamWithException.wrap(contents.stream(), RepositoryException.class);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Retrieves content for all nonCachedPaths from the VCS and adds that content to the
	 * cache. Returns the contents in the order of nonCachedPaths.
	 */
	private List<byte[]> retrieveAndCacheContent(List<UniformPath> nonCachedPaths, CommitTreeRevision revision)
		throws RepositoryException, StorageException {

		List<byte[]> contents = new ArrayList<>();

		if (nonCachedPaths.isEmpty()) {
			return contents;
		}

		LOGGER.debug("Uncached paths:\n{}",
			() -> nonCachedPaths.stream()
				.map(UniformPath::toString)
				.collect(Collectors.joining("\n")));
		IStreamWithException<byte[], RepositoryException> resultsToCache = repositoryConnection.getContent(
			UniformPathCompatibilityUtil.asUniformPathStrings(nonCachedPaths), revision);
		PairList<UniformPath, byte[]> contentToCache = new PairList<>(nonCachedPaths.size());

		IStreamWithException.wrap(nonCachedPaths.stream(), RepositoryException.class).zip(resultsToCache)
			.forEach(pair -> {
				// Null results are also put into the cache list as they come from the connection.
				byte @Nullable [] resultToCache = pair.getSecond();
				contents.add(resultToCache);
				contentToCache.add(pair.getFirst(), resultToCache);
			});

		// The cache is keyed by the repository's revision identifier, so cached content is shared
		// across projects reading the same revision.
		contentCache.cacheContent(contentToCache, repositoryConnection.getRevisionIdentifier(revision));
		return contents;
	}

	/**
	 * Determines the partition for the given unified path by applying the given pattern.
	 * Returns <code>null</code> if no partition could be determined.
	 */
	private static String determinePartition(UniformPath uniformPath, Pattern partitionPattern) {
		if (partitionPattern == null) {
			return null;
		}

		Matcher matcher = partitionPattern.matcher(uniformPath.toString());
		// find searches anywhere in the path, so the pattern does not need to match the whole
		// path.
		if (!matcher.find()) {
			LOGGER.warn("Could not extract the partition from {} using pattern {}",
				uniformPath, partitionPattern.pattern());
			return null;
		}

		// try all groups in the order given by the pattern
		for (int i = 1; i <= matcher.groupCount(); i++) {
			String group = matcher.group(i);
			if (group != null) {
				return group;
			}
		}

		// and fall back to the whole matched string
		return matcher.group();
	}

	private boolean insertTokenElement(UniformPath uniformPath, byte[] content, String fileContent,
		ELanguage language,
		boolean isFileLanguageSetByUser, Charset encoding) throws SolmeRioException {

		ITokenElementInfoExtractor tokenElementInfoExtractor = null;
		// The first extractor that accepts the file wins, so list order sets precedence.
		for (ITokenElementInfoExtractor extractor : tokenElementInfoExtractors) {
			if (extractor.canExtractFromSourceFile(language, content,
				uniformPath.toStringAsMigrationFrontier())) {
				tokenElementInfoExtractor = extractor;
				break;
			}
		}
		// Files handled by a structured extractor only get a code scope detail; they are never
		// reported as hidden and skip deletions and the hidden, module and test code details.
		if (tokenElementInfoExtractor != null) {
			BasicTokenElementInfo tokenElementInfo = tokenElementInfoExtractor.getElementInfo(language, content,
				uniformPath.toStringAsMigrationFrontier());
			CodeScopeName codeScopeName = codeScopeSupport.determineCodeScope(
				uniformPath.toStringAsMigrationFrontier(),
				fileContent);
			tokenElementInfo.addDetail(getCodeScopeDetail(codeScopeName));
			codeScopeMappingValues.add(uniformPath, codeScopeName);
			tokenElementValues.add(tokenElementInfo);
			return false;
		}

		String textContent = getTextContent(content, encoding);
		List<Deletion> deletions = determineDeletions(uniformPath, language, textContent);
		CodeScopeName codeScopeName = codeScopeSupport.determineCodeScope(
			uniformPath.toStringAsMigrationFrontier(),
			textContent);
		codeScopeMappingValues.add(uniformPath, codeScopeName);
		boolean hiddenFile = hiddenElementConnector || mustHideFile(language, uniformPath, content);
		BasicTokenElementInfo tokenElementInfo = new BasicTokenElementInfo(uniformPath,
			language, isFileLanguageSetByUser, textContent, deletions,
			determineDetails(uniformPath, codeScopeName, hiddenFile));
		tokenElementValues.add(tokenElementInfo);

		return hiddenFile;
	}

	/** Determine the deletions for the given element */
	private List<Deletion> determineDeletions(UniformPath uniformPath, ELanguage language, String textContent)
		throws SolmeRioException {
		List<Deletion> deletions = filteringSupport
			.determineDeletions(uniformPath.toStringAsMigrationFrontier(),
				textContent, language);
		List<Deletion> additionalDeletions = determineAdditionalDeletions(uniformPath, language,
			textContent);
		// Without additional deletions the filtering result is returned unchanged; compaction and
		// sanitizing only run when both sources are merged.
		if (additionalDeletions.isEmpty()) {
			return deletions;
		}
		deletions.addAll(additionalDeletions);
		// Merged deletions can overlap, so they are compacted before the offsets are checked
		// against the text.
		deletions = Deletion.compactDeletions(deletions);
		sanitizeDeletions(deletions, uniformPath, textContent);
		return deletions;
	}

	/**
	 * Truncates deletions with an end offset greater than the text length and removes
	 * deletions with a start offset greater than the end offset.
	 */
	private static void sanitizeDeletions(List<Deletion> deletions, UniformPath uniformPath, String textContent) {
		// Walks by index because invalid deletions are removed in place; after a removal the index
		// is stepped back so the element that moved into slot i is not skipped.
		for (int i = 0; i < deletions.size(); i++) {
			Deletion deletion = deletions.get(i);
			// End offset should not be greater than text length. But better safe than sorry
			if (deletion.getEndOffset() > textContent.length()) {
				// if end offset is smaller than start offset we need to extend start offset
				LOGGER.error(
					"Generated a deletion with end offset > text length for file {}. Truncating deletion to text size.",
					uniformPath);
				// The start is clamped to at least length - 1 so the truncated deletion keeps a
				// non-negative width. Example: text length 10 and deletion [12, 15) becomes [12,
				// 10) by this rule; start 3 with end 15 becomes [9, 10) only if start is below 9,
				// otherwise the original start is kept.
				deletions.set(i,
					new Deletion(Math.max(deletion.getStartOffset(), textContent.length() - 1),
						textContent.length(),
						deletion.isGap()));
			} else if (deletion.getStartOffset() > deletion.getEndOffset()) {
				LOGGER.error(
					"Generated a deletion with start offset > end offset for file {}. Removing deletion.",
					uniformPath);
				// Removing shifts later elements left, hence the decrement below so the loop
				// revisits index i.
				deletions.remove(i);
				i--;
			}
		}
	}

	/**
	 * Creates additional deletions for content that needs to be hidden from users. Sub
	 * classes can override this if they require to hide content.
	 */
	protected List<Deletion> determineAdditionalDeletions(UniformPath uniformPath, ELanguage language, String textContent) {
		return Collections.emptyList();
	}

	/**
	 * Checks if this file must be hidden from users, based on path and content.
	 */
	private boolean mustHideFile(ELanguage language, UniformPath uniformPath, byte[] content) {
		return AbapThirdPartyPathsSynchronizer.isAbapThirdPartyPathsFile(language,
			uniformPath.toStringAsMigrationFrontier(), content) || isAbapMetadataFile(language, uniformPath);
	}

	private boolean isAbapMetadataFile(ELanguage language, UniformPath uniformPath) {
		// Metadata files are hidden only when an ABAP language with metadata support is configured
		// and the file is mapped to the LINE language.
		return hasAbapLanguagesWithMetaDataSupport && language == ELanguage.LINE
			&& AbapFileMetadataReader.isMetadataFile(uniformPath.toStringAsMigrationFrontier());
	}

	/**
	 * Determines the details to be added to the file.
	 */
	private List<TokenElementDetailBase> determineDetails(UniformPath uniformPath, CodeScopeName codeScopeName,
		boolean hiddenElementConnector) throws StorageException {
		List<TokenElementDetailBase> details = new ArrayList<>();
		if (hiddenElementConnector) {
			details.add(new HiddenTokenElementDetail());
		}
		if (DependencyAnalysisFactory.isProjectModule(uniformPath.toStringAsMigrationFrontier())) {
			details.add(new ProjectModuleTokenElementDetail());
		}
		if (repositoryConnection.isTestCode(uniformPath.toStringAsMigrationFrontier())) {
			details.add(new PartOfTestCodeDetail());
			// Test code is also recorded in the resource type index as a side effect of building
			// details.
			filteringSupport.resourceTypeIndex.setTestCode(uniformPath.toStringAsMigrationFrontier());
		}
		details.add(getCodeScopeDetail(codeScopeName));
		return details;
	}

	/** Actually writes the content for the processed {@link RepositoryChangeEntry entries} into storage. */
	private void persistContent() throws StorageException {
		// Insert into indexes
		if (!binaryElementValues.isEmpty()) {
			binaryElementIndex.setContents(binaryElementValues);
		}
		// Runs even when there are no reports; it then writes nothing.
		splitAndPersistToIndividualReportContentIndexes();
		if (!reportContentValues.isEmpty()) {
			// Every report is also archived for the scheduling commit, on top of its
			// format-specific index.
			externalAnalysisReportArchiveIndex.storeReports(getSchedulingCommit(),
				reportContentValues.mapFirst(path -> path.toStringAsMigrationFrontier()));
		}
		if (!tokenElementValues.isEmpty()) {
			basicTokenElementIndex.setTokenElements(tokenElementValues);
			codeScopesMappingIndex.setMappings(codeScopeMappingValues);
		}
		// Path transformations recorded while loading are persisted together with the content.
		pathTransformationSupport.persistRecordedPathTransformations();
	}

	private void splitAndPersistToIndividualReportContentIndexes() throws StorageException {
		PairList<UniformPath, ReportContentIndexBase.ReportContent> compileCommandReportContentValues = new PairList<>();
		PairList<UniformPath, ReportContentIndexBase.ReportContent> generalReportContentValues = new PairList<>();
		PairList<UniformPath, ReportContentIndexBase.ReportContent> sapScovReportContentValues = new PairList<>();

		for (int i = 0; i < reportContentValues.size(); i++) {
			UniformPath uniformPath = reportContentValues.getFirst(i);
			ReportContentIndexBase.ReportContent content = reportContentValues.getSecond(i);

			switch (content.format) {
				case COMPILATION_DATABASE -> compileCommandReportContentValues.add(uniformPath, content);
				// SAP coverage reports are written to both indexes, so deletions must remove them
				// from both as well.
				case SAP_COVERAGE -> {
					// SAP coverage reports are stored in both the SAP SCOV and the general index
					sapScovReportContentValues.add(uniformPath, content);
					generalReportContentValues.add(uniformPath, content);
				}
				default -> generalReportContentValues.add(uniformPath, content);
			}
		}
		if (!generalReportContentValues.isEmpty()) {
			generalReportContentIndex.setReportContents(generalReportContentValues);
		}
		if (!compileCommandReportContentValues.isEmpty()) {
			compileCommandReportContentIndex.setReportContents(compileCommandReportContentValues);
		}
		if (!sapScovReportContentValues.isEmpty()) {
			sapScovReportContentIndex.setReportContents(sapScovReportContentValues);
		}
	}

	/**
	 * Removes all deleted paths from the token element index
	 */
	private void removeDeletedElements(List<RepositoryChangeEntry> entries) throws SolmeRioException {
		// We need to know deleted paths in each index so we can remove them
		List<UniformPath> deletedCodePaths = new ArrayList<>();
		List<UniformPath> deletedCompileCommandPaths = new ArrayList<>();
		List<UniformPath> deletedSapScovPaths = new ArrayList<>();
		List<UniformPath> deletedGeneralReportPaths = new ArrayList<>();

		convertEntriesToDeletedPaths(entries, deletedCodePaths, deletedCompileCommandPaths, deletedSapScovPaths,
			deletedGeneralReportPaths);

		if (!deletedCompileCommandPaths.isEmpty()) {
			compileCommandReportContentIndex
				.removeReportContents(UniformPathCompatibilityUtil.asUniformPathStrings(deletedCompileCommandPaths));
		}
		if (!deletedSapScovPaths.isEmpty()) {
			sapScovReportContentIndex
				.removeReportContents(UniformPathCompatibilityUtil.asUniformPathStrings(deletedSapScovPaths));
		}
		if (!deletedGeneralReportPaths.isEmpty()) {
			generalReportContentIndex
				.removeReportContents(UniformPathCompatibilityUtil.asUniformPathStrings(deletedGeneralReportPaths));
		}
		if (!deletedCodePaths.isEmpty()) {
			codeScopesMappingIndex.removeMappings(deletedCodePaths);
			basicTokenElementIndex
				.removeTokenElements(UniformPathCompatibilityUtil.asUniformPathStrings(deletedCodePaths));
			// Code paths are removed from both the token and the binary index because Simulink
			// files are stored in both.
			binaryElementIndex.removeContents(UniformPathCompatibilityUtil.asUniformPathStrings(deletedCodePaths));
		}
		// Remove path relationships for removed paths
		List<UniformPath> allDeletedPaths = CollectionUtils.unionList(deletedCompileCommandPaths, deletedSapScovPaths,
			deletedGeneralReportPaths, deletedCodePaths);
		if (!allDeletedPaths.isEmpty()) {
			pathTransformationSupport.removeStoredPathTransformations(allDeletedPaths);
		}
	}

	/**
	 * Adds all deleted non-report entries to the hidden entries, unless the element is present
	 * and not hidden in one of the parent indexes.
	 */
	private void calculateHiddenEntriesFromDeletions(List<RepositoryChangeEntry> entries) throws SolmeRioException {
		PairList<RepositoryChangeEntry, String> entryWithPath = new PairList<>();
		for (RepositoryChangeEntry entry : entries) {
			// Only deletions can become hidden here; other hidden entries come from insertion.
			if (entry.changeType != ERepositoryChangeType.DELETE) {
				continue;
			}
			UniformPath uniformPath = pathTransformationSupport.getUniformPath(entry);
			// Reports are skipped because their hiding is not decided from the token element
			// index.
			if (reportMappingSupport.determineReportFormat(uniformPath).isPresent()) {
				// is a report. We handle this when updating the report content indexes
				continue;
			}

			entryWithPath.add(entry, uniformPath.getPathSegmentsString());
		}

		Set<RepositoryChangeEntry> nonHiddenEntries = new HashSet<>();
		// An entry is kept visible if any parent index holds a non-hidden element for its path;
		// deletions with no element in any parent count as hidden.
		for (BasicTokenElementIndex parentBasicTokenElementIndex : parentBasicTokenElementIndexes) {
			List<@Nullable BasicTokenElementInfo> infos = parentBasicTokenElementIndex.getTokenElements(
				entryWithPath.getSecondList());
			// Relies on each parent index returning one result per requested path, in the same
			// order as entryWithPath.
			for (int i = 0; i < infos.size(); i++) {
				BasicTokenElementInfo elementInfo = infos.get(i);
				if (elementInfo != null && elementInfo.getFirstDetailOfType(HiddenTokenElementDetail.class)
					.isEmpty()) {
					nonHiddenEntries.add(entryWithPath.getFirst(i));
				}
			}

		}

		hiddenEntries.addAll(entryWithPath.getFirstList().stream().filter(entry -> !nonHiddenEntries.contains(entry))
			.collect(Collectors.toSet()));
	}

	/** Writes the deleted paths for the given change entries to the given path list arguments */
	private void convertEntriesToDeletedPaths(List<RepositoryChangeEntry> entries,
		List<UniformPath> deletedCodePaths, List<UniformPath> deletedCompileCommandPaths,
		List<UniformPath> deletedSapScovPaths, List<UniformPath> deletedGeneralReportPaths) throws SolmeRioException {
		for (RepositoryChangeEntry change : entries) {
			// Deletions of paths the connection does not include are ignored, so their elements
			// stay in the indexes.
			if (change.getChangeType() != ERepositoryChangeType.DELETE || !repositoryConnection
				.isIncluded(change.getRepositoryPath().toStringAsMigrationFrontier())) {
				continue;
			}

			UniformPath uniformPath = pathTransformationSupport.getUniformPath(change);
			Optional<EReportFormat> format = reportMappingSupport.determineReportFormat(uniformPath);
			if (format.isEmpty()) {
				deletedCodePaths.add(uniformPath);
			} else if (format.get() == EReportFormat.COMPILATION_DATABASE) {
				deletedCompileCommandPaths.add(uniformPath);
			} else if (format.get() == EReportFormat.SAP_COVERAGE) {
				deletedGeneralReportPaths.add(uniformPath);
				deletedSapScovPaths.add(uniformPath);
			} else {
				deletedGeneralReportPaths.add(uniformPath);
			}
		}
	}

	/** Updates the logfile index with the currently run changes */
	private void updateRepositoryLogFileIndex(List<RepositoryChangeEntry> entries)
		throws SolmeRioException {
		List<RepositoryLogFileEntry> repositoryLogFileEntries = new ArrayList<>();

		for (RepositoryChangeEntry entry : entries) {
			UniformPath uniformPath = pathTransformationSupport.getUniformPath(entry);
			if (reportMappingSupport.isReportPath(entry)) {
				continue;
			}

			boolean deleted = (entry.getChangeType() == ERepositoryChangeType.DELETE);
			repositoryLogFileEntries.add(new RepositoryLogFileEntry(entry.getCommit(),
				uniformPath, ECommitType.CODE_COMMIT, null, deleted));
		}

		logFileIndex.insertEntries(repositoryLogFileEntries);
	}

	/** Inserts the given change entries into the project change index. */
	private void updateProjectRepositoryChangeIndex(List<RepositoryChangeEntry> entries)
		throws SolmeRioException {
		List<RepositoryChangeEntry> newEntries = new ArrayList<>();
		for (RepositoryChangeEntry entry : entries) {
			UniformPath uniformPath = pathTransformationSupport.getUniformPath(entry);
			if (reportMappingSupport.isReportPath(entry)) {
				continue;
			}

			newEntries.add(new RepositoryChangeEntry(uniformPath,
				pathTransformationSupport.getUniformOriginPath(entry), entry));
		}
		projectChangeIndex.addChangedFiles(newEntries);
	}

	/** Creates a {@link CodeScopeDetail} from the given code scope name. */
	private static CodeScopeDetail getCodeScopeDetail(CodeScopeName codeScopeName) {
		return new CodeScopeDetail(codeScopeName);
	}

	/**
	 * Identifier used when storing the connector status, which can be needed before a connection
	 * exists.
	 */
	protected abstract String getConnectionIdentifier();
}
