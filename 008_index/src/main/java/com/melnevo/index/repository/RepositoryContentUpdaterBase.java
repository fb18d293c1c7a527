package com.melnevo.index.repository;

import com.google.common.collect.Sets;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.committree.CommitTree;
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
import com.melnevo.index.resource.ReportPartitionOriginIndex;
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
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.core.stream.IIteratorWithException;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.LanguageInfo;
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
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Base class for all types of repository updaters. */
public abstract class RepositoryContentUpdaterBase extends RepositoryChangesProcessorBase {

	/**
	 * Optional parameter for a regex pair that transforms found author names. This can be used to normalize author
	 * names (e.g., to have an exact mapping from author to e-mail address, even if the author name is different in dif
	 * ferent commits in the VCS).
	 */
	public static final String AUTHOR_TRANSFORMATION_PARAMETER = "author-transformation";

	/**
	 * bytes->characters mapping to use when creating sources from file contents. If empty, we use the system default
	 * charset.
	 */
	public static final String ENCODING_PARAMETER = "encoding";

	/**
	 * Partition pattern that can be applied to file paths to extract a partition name.
	 */
	public static final String PARTITION_PATTERN_PARAMETER = "partition-pattern";

	/**
	 * Identifier of the connector in the project configuration to store content for.
	 */
	public static final String CONNECTOR_ID_PARAMETER = "connector-id";

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Binary contents to be stored, mapped by their paths. */
	private final PairList<UniformPath, byte[]> binaryElementValues = new PairList<>();

	/** Report contents to be stored, mapped by their paths. */
	private final PairList<UniformPath, ReportContentIndexBase.ReportContent> reportContentValues = new PairList<>();

	/** Token elements and file contents to be stored, mapped by their paths. */
	private final List<BasicTokenElementInfo> tokenElementValues = new ArrayList<>();

	/** Element code scope mappings to be stored. */
	private final PairList<UniformPath, CodeScopeName> codeScopeMappingValues = new PairList<>();

	/** Index containing the commit tree */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_ONLY)
	private CommitTreeIndex commitTreeIndex;

	/** Regex transformation for branch names */
	@StepParameter(value = "branch-rename-pattern", optional = true)
	private final PairList<String, String> branchTransformation = new PairList<>();

	/**
	 * Repository connection from which the repository content is retrieved.
	 */
	@VisibleForTesting protected IRepositoryConnection repositoryConnection;

	/**
	 * Index for binary files. We use this index to store Simulink files.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private BinaryElementIndex binaryElementIndex;

	/**
	 * Index for report files
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private GeneralReportContentIndex generalReportContentIndex;

	/**
	 * Index for compile command reports
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CompileCommandReportContentIndex compileCommandReportContentIndex;

	/**
	 * Index for SAPSCOV reports
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SapScovReportContentIndex sapScovReportContentIndex;

	/**
	 * Index for archived external analysis reports
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisReportArchiveIndex externalAnalysisReportArchiveIndex;

	/**
	 * Index for report partition origins
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ReportPartitionOriginIndex reportPartitionOriginIndex;

	/**
	 * Index mapping from paths to element info
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private BasicTokenElementIndex basicTokenElementIndex;

	/**
	 * Index for code scope mappings
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CodeScopesMappingIndex codeScopesMappingIndex;

	/**
	 * Basic token element indexes of the parent commits
	 */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<BasicTokenElementIndex> parentBasicTokenElementIndexes;

	/**
	 * Index for repository log file entries
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected ContentPipelineRepositoryLogFileIndex logFileIndex;

	/**
	 * Index for file-specific change log
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ProjectRepositoryChangeIndex projectChangeIndex;

	/**
	 * Index for repository log entries
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryLogIndex globalLogIndex;

	/**
	 * Index for the processed revisions
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryRevisionIndex revisionIndex;

	/**
	 * Index for commit descriptor information
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected CommitDescriptorIndex commitDescriptorIndex;

	/**
	 * Cache for contents
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	@VisibleForTesting protected RepositoryContentCacheIndex contentCache;

	/**
	 * Index for project meta information
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected MetaIndex projectMetaIndex;

	/** Index storing the current status of all connectors. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ProjectConnectorStatusIndex connectorStatusIndex;

	/** @see #ENCODING_PARAMETER */
	@StepParameter(value = ENCODING_PARAMETER, optional = true)
	private String encoding = null;

	/** @see #PARTITION_PATTERN_PARAMETER */
	@StepParameter(value = PARTITION_PATTERN_PARAMETER, optional = true)
	private String partitionPattern = null;

	/** @see #CONNECTOR_ID_PARAMETER */
	@StepParameter(CONNECTOR_ID_PARAMETER)
	private String connectorId;

	/** @see #AUTHOR_TRANSFORMATION_PARAMETER */
	@StepParameter(value = "author-transformation", optional = true)
	private final PairList<String, String> authorTransformation = new PairList<>();

	/** Compiled version of {@link #authorTransformation}. */
	private StringTransformation compiledAuthorTransformation;

	/**
	 * Adaptable support class for all kinds of filtering.
	 */
	@StepParameterObject private final RepositoryContentUpdaterFilteringSupport filteringSupport = new RepositoryContentUpdaterFilteringSupport();

	/**
	 * Adaptable support class for language mapping.
	 */
	@StepParameterObject private final LanguageMappingSupport languageMappingSupport = new LanguageMappingSupport();

	/**
	 * Adaptable step parameter support for all types of external reports. It does report format detection as well as
	 * detecting if a path is a report or not.
	 */
	@StepParameterObject protected final ReportMappingSupport reportMappingSupport = new ReportMappingSupport();

	/**
	 * Adaptable support class for all types of repository path to uniform path transformation. It does transform
	 * repository paths into their corresponding {@link UniformPath} and is able to revert this transformation.
	 */
	@VisibleForTesting @StepParameterObject protected final RepositoryPathTransformationSupport pathTransformationSupport = new RepositoryPathTransformationSupport(
			() -> repositoryConnection.getConnectionIdentifier());

	/**
	 * Adaptable code scope support.
	 */
	@StepParameterObject private final RepositoryContentUpdaterCodeScopeSupport codeScopeSupport = new RepositoryContentUpdaterCodeScopeSupport();

	/**
	 * List of extractors used for token element infos.
	 */
	private final List<ITokenElementInfoExtractor> tokenElementInfoExtractors = Arrays.asList(
			new StructuredTextElementInfoExtractorPCWORX(),
			new StructuredTextElementInfoExtractorBachmann()
	);

	/** True if the project configuration contains ABAP languages that support metadata files */
	private boolean hasAbapLanguagesWithMetaDataSupport = false;

	/**
	 * Entries whose element was stored as hidden during loading, plus non-report deletions whose
	 * path had no non-hidden element in any parent revision; handleEntries removes them from the
	 * entry list before the per-file log and change indexes are written, so those indexes never
	 * record them.
	 */
	private final Set<RepositoryChangeEntry> hiddenEntries = new HashSet<>();
	/**
	 * Entries skipped because their content is too large for their language;
	 * loadAndProcessRepositoryContent removes them from the caller's entry list and subtracts them
	 * from the file counts of the global log entry already stored for the scheduling commit.
	 */
	private final Set<RepositoryChangeEntry> tooLargeEntries = new HashSet<>();
	/**
	 * Partition origins of the reports loaded in this run, filled per report entry and written as
	 * a whole by persistContent.
	 */
	private final Set<ReportPartitionOriginIndex.ReportPartitionOrigin> reportPartitionOrigins = new HashSet<>();

	/**
	 * Entry point for one batch. The work that needs all entries of the commit (merge-parent
	 * extension, change type patching, global log entry, processed revision, content announcement,
	 * branch information) runs only when isFirstRun is set, while handleEntries runs for every
	 * batch. A RepositoryException stores an ERROR connector status before it is rethrown, and the
	 * connection is closed whether or not the batch succeeds.
	 */
	@Override
	protected void processChangedEntries(List<RepositoryChangeEntry> entries,
										 List<RepositoryChangeEntry> allEntries, boolean isFirstRun) throws RepositoryException, SolmeRioException {
		// The supplier form builds the joined entry string only when debug logging is enabled, so
		// large batches cost nothing at other log levels.
		LOGGER.debug("Processing change entries. Entries: \n{}",
				() -> String.join("\n", entries.stream().map(RepositoryChangeEntry::toString).toList()));
		// Recomputed per call from the stored project configuration before any content is loaded,
		// because isAbapMetadataFile reads this flag while entries are processed.
		hasAbapLanguagesWithMetaDataSupport = calculateHasAbapLanguagesWithMetaDataSupport();
		CommitTree commitTree = commitTreeIndex.loadTree();
		// The facade translates between stored and renamed branch names using the optional
		// branch-rename-pattern pairs; every later commit-tree lookup in this batch goes through
		// it.
		BranchRenamingCommitTreeFacade branchRenamingFacade = new BranchRenamingCommitTreeFacade(commitTree,
				StringTransformation.fromStringPairs(branchTransformation), commitTreeIndex);

		// Resolved before the connection is created, so it depends only on the commit tree, the
		// rename pattern and the scheduling commit.
		ICommitTreeNode schedulingCommitCommitTreeNode = getCurrentCommitTreeNode(branchRenamingFacade);
		try {
			// Stored in the field so that every helper and the path transformation support's
			// identifier supplier can reach it; none of them may run before this assignment.
			repositoryConnection = createRepositoryConnection();
			if (isFirstRun) {
				// Computed from the connector id by the path transformation support and passed to
				// the node determination in extendEntriesFromOtherParentNodes.
				boolean isFirstCommitForRepository = pathTransformationSupport.isFirstCommitOfRepository(connectorId);
				// Both lists grow in place with entries for files changed on other merge parents,
				// so the hook, the patching, the log counts and handleEntries all see them.
				extendEntriesFromOtherParentNodes(entries, allEntries, branchRenamingFacade,
						schedulingCommitCommitTreeNode, isFirstCommitForRepository);
				// Runs after the merge-parent extension, so an overriding implementation sees the
				// already extended lists.
				extendEntriesIfRequired(entries, allEntries, schedulingCommitCommitTreeNode);
				// allEntries is replaced by the patched result, which may be a new list: when
				// patching applies, DELETE entries for paths without a stored token element are
				// dropped and ADD and EDIT are swapped to match what is stored.
				allEntries = getPatchedEntries(allEntries, schedulingCommitCommitTreeNode);
				// Counts come from the patched list, so the global log entry reflects the
				// corrected change types rather than the raw ones.
				storeGlobalLogEntry(allEntries, schedulingCommitCommitTreeNode, branchRenamingFacade);
				String revision = schedulingCommitCommitTreeNode.getRevision().getRevision();
				// Marks the scheduling node's revision string together with the connector id as
				// processed for the scheduling commit.
				revisionIndex.setProcessedCommit(new RepositoryRevisionIndex.RevisionAndRepository(revision, connectorId),
						getSchedulingCommit());

				// Queued with the same revision string that was just recorded as processed.
				addPostTriggerAction(new IPostTriggerAction.AnnounceContentAvailable(revision));
				// Hidden-element connectors skip the merge inside updateBranchInformation.
				updateBranchInformation(commitTree);
			}

			// entries is patched separately from allEntries; on the first run it also holds the
			// added merge-parent entries, and handleEntries may remove elements from the list it
			// receives.
			handleEntries(getPatchedEntries(entries, schedulingCommitCommitTreeNode), branchRenamingFacade);
		} catch (RepositoryException e) {
			// Only RepositoryException marks the connector as down; a SolmeRioException passes
			// through without a status change.
			storeConnectorDownStatus("Error fetching content: " + e.getMessage());
			throw e;
		} finally {
			// Runs even when createRepositoryConnection failed and left no connection;
			// closeConnectionSafely checks for null and only logs a RepositoryException from
			// closing, so it never replaces an exception already in flight.
			closeConnectionSafely();
		}
	}

	/**
	 * Hook method for scanning of additional entries. By default, no additional entries are added.
	 *
	 * @param entries             the ones for which {@link #processChangedEntries(List, List, boolean)} was called.
	 * @param allEntries          see {@link #processChangedEntries(List, List, boolean)}
	 * @param commitTreeNode      corresponding commit tree node for the entries.
	 * @throws SolmeRioException re-thrown from overriding implementations.
	 */
	protected void extendEntriesIfRequired(List<RepositoryChangeEntry> entries,
			List<RepositoryChangeEntry> allEntries, ICommitTreeNode commitTreeNode) throws SolmeRioException {
		// by default, do nothing
	}

	/**
	 * Order matters: contents are loaded and buffered, then persisted, then deleted paths are
	 * removed from the indexes. Loading removes too-large entries from this list, and the hidden
	 * entries are removed before the log file and change indexes are written. For hidden-element
	 * connectors the log indexes are not touched at all. An empty list returns at once without
	 * touching any index.
	 */
	private void handleEntries(List<RepositoryChangeEntry> entries, BranchRenamingCommitTreeFacade branchRenamingFacade) throws SolmeRioException, RepositoryException {
		if (entries.isEmpty()) {
			return;
		}
		loadAndProcessRepositoryContent(entries, branchRenamingFacade);
		persistContent();
		removeDeletedElements(entries);
		if (!repositoryConnection.isHiddenElementConnector()) {
			// Must run after loading so that hiddenEntries already holds the entries hidden during
			// insertion; hidden deletions are added on top.
			calculateHiddenEntriesFromDeletions(entries);
			entries.removeAll(this.hiddenEntries);
			updateRepositoryLogFileIndex(entries);
			updateProjectRepositoryChangeIndex(entries);
		}
	}

	/**
	 * Returns false when no ProjectConfiguration is stored; otherwise true when at least one
	 * configured language is in the set of languages that have metadata files, e.g. an empty
	 * configured set gives false.
	 */
	private boolean calculateHasAbapLanguagesWithMetaDataSupport() throws StorageException {
		ProjectConfiguration config = projectMetaIndex.getValue(ProjectConfiguration.class);
		if (config == null) {
			// Scanning could not resolve the configuration for some reason.
			// Assume no ABAP language will be scanned.
			return false;
		}
		return !Sets.intersection(config.getConfiguredLanguages(),
						AbapFileMetadataReader.LANGUAGES_WITH_ABAP_METADATA_FILES)
				.isEmpty();
	}

	/** Stores a ERROR status in the status index. */
	protected void storeConnectorDownStatus(String error) throws StorageException {
		// Keyed by the subclass's getConnectionIdentifier, not by the connector-id step parameter.
		connectorStatusIndex.storeConnectorStatus(getConnectionIdentifier(),
				ProjectConnectorStatus.EConnectorStatus.ERROR, error);
	}

	/**
	 * Merges the whole commit tree into the project change index together with the project's
	 * default branch name and the connection identifier; hidden-element connectors leave the index
	 * unchanged.
	 */
	private void updateBranchInformation(CommitTree commitTree) throws StorageException {
		if (!repositoryConnection.isHiddenElementConnector()) {
			projectChangeIndex.mergeCommitTree(commitTree, projectMetaIndex.getDefaultBranchName(),
					repositoryConnection.getConnectionIdentifier());
		}
	}

	/**
	 * Closes the field connection if one was created. A RepositoryException from close is logged
	 * and dropped, which lets the finally block in processChangedEntries finish without masking
	 * the original error.
	 */
	private void closeConnectionSafely() {
		try {
			if (repositoryConnection != null) {
				repositoryConnection.close();
			}
		} catch (RepositoryException e) {
			// suppress exception from closing the connection
			LOGGER.error("Error while closing repository connection: {}", e.getMessage(), e);
		}
	}

	/**
	 * The scheduling commit's branch name is mapped back to its unrenamed form and combined with
	 * the commit's timestamp, which is matched as the node's adjusted timestamp.
	 */
	private ICommitTreeNode getCurrentCommitTreeNode(BranchRenamingCommitTreeFacade branchRenamingFacade) {
		return branchRenamingFacade.getNodeByBranchAndAdjustedTimestamp(
				branchRenamingFacade.unrenameBranch(getSchedulingCommit().getBranchName()),
				getSchedulingCommit().getTimestamp());
	}

	/** @param entries modified in-place */
	private void extendEntriesFromOtherParentNodes(List<RepositoryChangeEntry> entries,
			List<RepositoryChangeEntry> allEntries, BranchRenamingCommitTreeFacade branchRenamingFacade,
			ICommitTreeNode schedulingCommitCommitTreeNode, boolean isFirstCommitForRepository) throws SolmeRioException {
		try {
			// Both merge-explorer arguments come from the getMergedRevisionsFilter hook, which
			// accepts every merged revision unless a subclass overrides it.
			PairList<ICommitTreeNode, EChangeEntryOrigin> requiredNodesAndChangeOrigin = RepositoryContentUpdaterUtils
					.determineRequiredAdditionalNodesToBeScanned(getParentedSchedulingCommit(),
							schedulingCommitCommitTreeNode, branchRenamingFacade, commitDescriptorIndex, true,
							new MergeAncestorExplorer(getMergedRevisionsFilter(branchRenamingFacade),
									getMergedRevisionsFilter(branchRenamingFacade)),
							isFirstCommitForRepository, LOGGER);

			// Paths already present in allEntries are excluded, so a path never appears twice in
			// the combined list.
			List<RepositoryChangeEntry> additionalEntries = determineAdditionalRepositoryLogEntries(allEntries,
					requiredNodesAndChangeOrigin, branchRenamingFacade, schedulingCommitCommitTreeNode);
			// Keeps only entries whose path still exists at the scheduling revision after the fork
			// or merge, as judged by the connection from the entry's origin and change type.
			additionalEntries = CollectionUtils.filter(additionalEntries,
					entry -> repositoryConnection.fileExistsAfterForkMerge(entry.getRepositoryPath(),
							schedulingCommitCommitTreeNode.getRevision(), entry.getChangeEntryOrigin(),
							entry.getChangeType()));
			// Added to both lists: entries drives content processing, allEntries drives the global
			// log counts.
			entries.addAll(additionalEntries);
			allEntries.addAll(additionalEntries);
		} catch (RepositoryException e) {
			// Repository failures abort the batch as SolmeRioException, while a
			// CommitResolutionException is only logged; in both cases neither list has been
			// changed, since the additions happen only after all nodes are processed.
			throw new SolmeRioException(e);
		} catch (CommitResolutionException e) {
			LOGGER.error("Failed to extend entries from other parent nodes.", e);
		}
	}

	/**
	 * Hook method for connectors that determine which nodes of a merge have already been seen before. By default,
	 * every merge node will be considered.
	 */
	protected MergedRevisionsFilter getMergedRevisionsFilter(BranchRenamingCommitTreeFacade branchRenamingFacade) {
		return new AcceptAllMergedRevisionsFilter(branchRenamingFacade);
	}

	/**
	 * Gets the patched entries to ensure that change types are correct.
	 */
	private List<RepositoryChangeEntry> getPatchedEntries(List<RepositoryChangeEntry> entries,
			ICommitTreeNode commitTreeNode) throws SolmeRioException {
		LOGGER.debug("Checking if entries should be patched for revision {}", commitTreeNode.getRevision());

		// A root commit has no first parent, so its entries are returned unchanged.
		CommitDescriptor firstParent = getParentedSchedulingCommit().getFirstParentCommit();
		if (firstParent != null) {
			// only need to do this patching, when there is a non-root revision, because we only compare against first
			// parent
			List<? extends ICommitTreeNode> parentNodes = commitTreeNode.getNonEmptyParents();
			// Patching runs when the scheduling node has no non-empty parent, or when its first
			// non-empty parent is not the same commit as the scheduling commit's first parent,
			// judged by timestamp and branch; in that case change types are checked against the
			// current token element index.
			if (parentNodes.isEmpty()
					|| !isSameCommit(parentNodes.getFirst(), firstParent)) {
				// the first parent is not the first non-empty parent node
				// => change types are checked against the stored token elements
				return getPatchedChangeTypes(entries, basicTokenElementIndex);
			}
		}
		// When the first parent matches, the change types from the change set are kept as they
		// are.
		return entries;
	}

	/**
	 * Two commits match when the node's adjusted timestamp equals the descriptor's timestamp and
	 * the descriptor is on the node's branch; orElseThrow fails for a node without an adjusted
	 * timestamp.
	 */
	private static boolean isSameCommit(ICommitTreeNode commitTreeNode, CommitDescriptor commitDescriptor) {
		return commitTreeNode.getAdjustedTimestamp().orElseThrow() == commitDescriptor.getTimestamp() &&
				commitDescriptor.isOnBranch(commitTreeNode.getRevision().getBranchName());
	}

	/**
	 * Seeds the seen set with the paths of the given entries and visits the required nodes in
	 * order; when several nodes touch the same path, only the first occurrence passes the seen-set
	 * check and produces an entry.
	 */
	private List<RepositoryChangeEntry> determineAdditionalRepositoryLogEntries(
			List<RepositoryChangeEntry> entries, PairList<ICommitTreeNode, EChangeEntryOrigin> requiredNodes,
			BranchRenamingCommitTreeFacade branchRenamingFacade, ICommitTreeNode schedulingCommitCommitTreeNode)
			throws RepositoryException, StorageException {
		HashSet<UniformPath> seenPaths = new HashSet<>(
				CollectionUtils.map(entries, RepositoryChangeEntry::getRepositoryPath));
		List<RepositoryChangeEntry> result = new ArrayList<>();

		for (Iterator<Pair<ICommitTreeNode, EChangeEntryOrigin>> iterator = requiredNodes.iterator(); iterator
				.hasNext(); ) {
			Pair<ICommitTreeNode, EChangeEntryOrigin> requiredNodeEntry = iterator.next();

			determineAdditionalRepositoryLogEntries(requiredNodeEntry, result, seenPaths, branchRenamingFacade,
					schedulingCommitCommitTreeNode, requiredNodeEntry.getSecond());
		}
		return result;
	}

	/**
	 * For a node without non-empty parents the whole revision is crawled and every unseen path
	 * becomes an ADD entry; otherwise the change set against the first non-empty parent supplies
	 * the paths and their change info. Entries carry the scheduling node's revision, not the
	 * required node's, and the origin paired with the node.
	 */
	private void determineAdditionalRepositoryLogEntries(Pair<ICommitTreeNode, EChangeEntryOrigin> requiredNode,
			List<RepositoryChangeEntry> result, Set<UniformPath> seenPaths,
			BranchRenamingCommitTreeFacade branchRenamingFacade, ICommitTreeNode schedulingCommitCommitTreeNode,
			EChangeEntryOrigin changeEntryOrigin)
			throws RepositoryException, StorageException {

		// all parent relations including fork information are needed to calculate the change set
		List<? extends ICommitTreeNode> nonEmptyParents = RepositoryChangeSetCalculator
				.determineNonEmptyParentsIncludingForkInformation(requiredNode.getFirst(), repositoryConnection,
						commitDescriptorIndex, branchRenamingFacade);
		if (nonEmptyParents.isEmpty()) {
			Set<UniformPath> paths = UniformPathCompatibilityUtil
					.convertSet(repositoryConnection.crawl(requiredNode.getFirst().getRevision()));
			// seenPaths::add both filters and records each path, so duplicates within the crawl
			// and against earlier nodes are dropped.
			paths.stream()
					.filter(seenPaths::add)
					.forEach(path -> addChangeEntryToResult(path, schedulingCommitCommitTreeNode.getRevision(),
							requiredNode.getSecond(), requiredNode.getFirst(), result));
			return;
		}
		RepositoryChangeSet changeSet = RepositoryChangeSetCalculator
				.determineChangeSet(requiredNode.getFirst(), nonEmptyParents.getFirst(), branchRenamingFacade,
						repositoryConnection);
		// A null change set adds no entries for this node.
		if (changeSet != null) {
			List<UniformPath> paths = changeSet.getChangePaths().stream()
					.map(UniformPathCompatibilityUtil::convert)
					.filter(path -> addToSeenPaths(path, seenPaths, changeSet, requiredNode))
					.toList();
			for (UniformPath path : paths) {
				addChangeEntry(result, schedulingCommitCommitTreeNode.getRevision().getRevision(), changeSet, path, changeEntryOrigin);
			}
		}
	}

	/**
	 * Crawled files always become ADD entries, with no origin path or origin commit.
	 */
	private void addChangeEntryToResult(UniformPath path, CommitTreeRevision revision,
			EChangeEntryOrigin changeOrigin, ICommitTreeNode commitTreeNode, List<RepositoryChangeEntry> result) {
		RepositoryChangeEntry changeEntry = new RepositoryChangeEntry(path, revision.getRevision(),
				ERepositoryChangeType.ADD, getSchedulingCommit(), changeOrigin);
		LOGGER.debug("Adding additional entry {} from node {}", changeEntry, commitTreeNode);
		result.add(changeEntry);
	}

	/**
	 * Set.add returns true only for a new path, so the filter accepts it and the debug line is
	 * logged once per path.
	 */
	private static boolean addToSeenPaths(UniformPath path, Set<UniformPath> seenPaths,
			RepositoryChangeSet changeSet, Pair<ICommitTreeNode, EChangeEntryOrigin> requiredNode) {
		boolean wasAdded = seenPaths.add(path);
		if (wasAdded) {
			LOGGER.debug("Adding additional repository log entry (type {}) for path {} from revision {}.",
					changeSet.getChangeInfo(path.getPathSegmentsString()), path, requiredNode.getFirst().getRevision());
		}
		return wasAdded;
	}

	private void addChangeEntry(List<RepositoryChangeEntry> result, String revision,
			RepositoryChangeSet changeSet, UniformPath path, EChangeEntryOrigin changeEntryOrigin) {
		// The change info is looked up by the path's string form; its change type, origin path and
		// origin commit are copied into the new entry.
		RepositoryChangeInfo changeInfo = changeSet.getChangeInfo(path.toStringAsMigrationFrontier());
		result.add(new RepositoryChangeEntry(path, revision, changeInfo.getChangeType(), getSchedulingCommit(),
				changeInfo.getOriginPath(), changeInfo.getOriginCommit(), changeEntryOrigin));
	}

	/**
	 * Patches the change types based on whether a token element is already stored for the path of each entry. Report
	 * paths are kept unchanged; DELETE entries without a stored token element are dropped.
	 */
	List<RepositoryChangeEntry> getPatchedChangeTypes(
			List<RepositoryChangeEntry> repositoryChangeEntries, BasicTokenElementIndex tokenElementIndex) throws SolmeRioException {
		LOGGER.trace("Patching changes types for:\n{}", String.join("\n",
				repositoryChangeEntries.stream().map(element -> element == null ? "null" : element.toString())
						.toList()));
		// One uniform path per entry in the same order, so the token elements fetched next line up
		// with the entries by index.
		List<UniformPath> uniformPaths = CollectionUtils.mapWithException(repositoryChangeEntries,
				pathTransformationSupport::getUniformPath);

		// Read by index together with the entries, with null meaning no token element is stored
		// for that path.
		List<BasicTokenElementInfo> tokenElements = tokenElementIndex.getTokenElementsFor(uniformPaths);

		LOGGER.trace("Uniform paths -> token elements:\n{}",
				PairList.zip(uniformPaths, tokenElements).stream()
						.map(pair -> pair.getFirst() + " -> " + pair.getSecond()));

		List<RepositoryChangeEntry> filteredRepositoryChangeEntries = new ArrayList<>(repositoryChangeEntries.size());

		for (int i = 0; i < repositoryChangeEntries.size(); i++) {
			RepositoryChangeEntry repositoryChangeEntry = repositoryChangeEntries.get(i);
			// Report paths are not stored as token elements, so a lookup would always find
			// nothing; they pass through with their original change type.
			if (reportMappingSupport.isReportPath(repositoryChangeEntry)) {
				filteredRepositoryChangeEntries.add(repositoryChangeEntry);
				continue;
			}

			boolean isElementPresent = tokenElements.get(i) != null;

			// Example: an EDIT entry for a path with no stored element becomes ADD, while a DELETE
			// for such a path yields null and the entry is left out of the result.
			ERepositoryChangeType patchedChangeType = patchChangeType(repositoryChangeEntry, isElementPresent);
			if (patchedChangeType != null) {
				// Sets the type on the entry object itself, so the input list sees the new type as
				// well.
				repositoryChangeEntry.setChangeType(patchedChangeType);
				filteredRepositoryChangeEntries.add(repositoryChangeEntry);
			}
		}

		LOGGER.trace("Entries after patching:\n{}",
				() -> String.join("\n",
						filteredRepositoryChangeEntries.stream().map(RepositoryChangeEntry::toString).toList()));

		return filteredRepositoryChangeEntries;
	}

	/**
	 * Patches the given change type.
	 *
	 * @return the patched change type ({@code null} indicates the entry should be discarded because a DELETE change
	 * type was reported for a file without a stored token element)
	 * @param  isElementPresent whether a {@link BasicTokenElementInfo} exists for the given file
	 */
	private static ERepositoryChangeType patchChangeType(RepositoryChangeInfo repositoryChangeInfo,
			boolean isElementPresent) {
		ERepositoryChangeType changeType = repositoryChangeInfo.getChangeType();
		// Three corrections only: DELETE of an absent element drops the entry, EDIT of an absent
		// element becomes ADD, ADD of a present element becomes EDIT; every other combination
		// keeps its type.
		if (!isElementPresent && changeType == ERepositoryChangeType.DELETE) {
			return null;
		} else if (!isElementPresent && changeType == ERepositoryChangeType.EDIT) {
			return ERepositoryChangeType.ADD;
		} else if (isElementPresent && changeType == ERepositoryChangeType.ADD) {
			return ERepositoryChangeType.EDIT;
		}
		return changeType;
	}

	/**
	 * Counts ADD, EDIT and DELETE entries and collects commit types for the global log. Report
	 * entries only add EXTERNAL_ANALYSIS and are not counted. An empty list still produces a log
	 * entry typed CODE_COMMIT with all counts zero.
	 */
	private void storeGlobalLogEntry(List<RepositoryChangeEntry> entries, ICommitTreeNode commitTreeNode, BranchRenamingCommitTreeFacade branchRenamingFacade) throws RepositoryException, SolmeRioException {
		int numAdded = 0, numChanged = 0, numDeleted = 0;
		EnumSet<ECommitType> commitTypes = EnumSet.noneOf(ECommitType.class);
		if (entries.isEmpty()) {
			commitTypes.add(ECommitType.CODE_COMMIT);
		} else {
			for (RepositoryChangeEntry entry : entries) {
				if (reportMappingSupport.isReportPath(entry)) {
					commitTypes.add(ECommitType.EXTERNAL_ANALYSIS);
					continue;
				}
				// Architecture files mark the commit as ARCHITECTURE_CHANGE, every other
				// non-report path as CODE_COMMIT; the set can hold both.
				commitTypes.add(getCommitType(entry.getRepositoryPath()));

				switch (entry.getChangeType()) {
				case ADD:
					numAdded++;
					break;
				case EDIT:
					numChanged++;
					break;
				case DELETE:
					numDeleted++;
					break;
				default:
					throw new AssertionError("Unknown repository change type: " + entry.getChangeType());
				}
			}
		}

		addGlobalLogEntry(commitTreeNode, numAdded, numChanged, numDeleted, commitTypes, branchRenamingFacade);
	}

	/** Returns the commit type for the given path. */
	private static ECommitType getCommitType(UniformPath uniformPath) {
		if (UniformPathUtils.isArchitectureFile(uniformPath)) {
			return ECommitType.ARCHITECTURE_CHANGE;
		}
		return ECommitType.CODE_COMMIT;
	}

	/**
	 * Builds one log entry for the node. Message, author and mail start as placeholders and are
	 * replaced by the connection's commit information when the node has non-empty parents, with
	 * the author passed through the author transformation. Code repositories set the primary entry
	 * of the aggregate; other connections add a secondary entry.
	 */
	private void addGlobalLogEntry(ICommitTreeNode commitTreeNode, int numAdded, int numChanged, int numDeleted, EnumSet<ECommitType> commitTypes,
			BranchRenamingCommitTreeFacade branchRenamingFacade) throws RepositoryException, SolmeRioException {
		// Compiled once per instance on first use from the author-transformation pairs and reused
		// afterwards.
		if (compiledAuthorTransformation == null) {
			compiledAuthorTransformation = StringTransformation.fromStringPairs(authorTransformation);
		}

		String message = "Melnevo import";
		if (!StringUtils.isEmpty(repositoryConnection.getConnectionIdentifier())) {
			message += " (" + repositoryConnection.getConnectionIdentifier() + ")";
		}
		String author = "Melnevo import";
		String mail = null;

		List<? extends ICommitTreeNode> nonEmptyParents = RepositoryChangeSetCalculator
				.determineNonEmptyParentsIncludingForkInformation(commitTreeNode, repositoryConnection,
						commitDescriptorIndex, branchRenamingFacade);
		// Without non-empty parents, the placeholder "Melnevo import" message and author are
		// used and mail stays null.
		if (!nonEmptyParents.isEmpty()) {
			CommitInformation commitInfo = repositoryConnection.getCommitInformation(commitTreeNode.getRevision(),
					CollectionUtils.map(nonEmptyParents, ICommitTreeNode::getRevision));
			mail = commitInfo.email();
			message = commitInfo.message();
			author = compiledAuthorTransformation.apply(commitInfo.author());
		}

		// Hidden-element connectors wrap the message and add SOURCE_LIBRARY_CHANGE; the copy
		// leaves the set built by storeGlobalLogEntry unchanged.
		if (repositoryConnection.isHiddenElementConnector()) {
			message = RepositoryLogEntry.getSourceLibraryChangeCommitMessage(message);
			commitTypes = EnumSet.copyOf(commitTypes);
			commitTypes.add(ECommitType.SOURCE_LIBRARY_CHANGE);
		}

		// The last constructor argument is the upload timestamp, which is left null for entries
		// created here.
		RepositoryLogEntry repositoryLogEntry = new RepositoryLogEntry(commitTreeNode.getRevision().getRevision(),
				getSchedulingCommit(), message, author, mail, numAdded, numChanged, numDeleted,
				repositoryConnection.getConnectionIdentifier(), commitTypes, null);
		if (repositoryConnection.isCodeRepository()) {
			globalLogIndex.setPrimaryLogEntry(repositoryLogEntry);
		} else {
			globalLogIndex.addSecondaryLogEntry(repositoryLogEntry);
		}
	}

	/**
	 * Creates a repository connection on which retrieval operations will be performed on.
	 */
	protected abstract IRepositoryConnection createRepositoryConnection() throws RepositoryException;

	/**
	 * Loads content for the given entries and processes it.
	 *
	 * @param entries     all the entries that shall be analyzed
	 */
	private void loadAndProcessRepositoryContent(List<RepositoryChangeEntry> entries,
			BranchRenamingCommitTreeFacade branchRenamingFacade) throws SolmeRioException, RepositoryException {
		// Only entries kept by filterModifiedEntries are loaded; the others still take part in
		// deletion handling and logging in handleEntries.
		List<RepositoryChangeEntry> modifiedEntries = RepositoryContentUpdaterUtils.filterModifiedEntries(entries,
				repositoryConnection);

		LOGGER.debug("Processing filtered entries: \n{}",
				() -> String.join("\n", modifiedEntries.stream().map(RepositoryChangeEntry::toString).toList()));
		if (modifiedEntries.isEmpty()) {
			return;
		}

		// Encoding and partition pattern are resolved once per batch; an unknown encoding name
		// fails the whole batch as a RepositoryException.
		Charset encoding = determineEncoding();
		Pattern partitionPattern = determinePartitionPattern();

		LOGGER.debug("Loading and processing contents for revision '{}' and paths:\n{}",
				() -> RepositoryContentUpdaterUtils.createCommitTreeRevision(entries.getFirst()),
				() -> String.join("\n", entries.stream().map(RepositoryChangeEntry::toString).toList()));
		// Each modified entry's repository path, in the same order as modifiedEntries, because the
		// content stream is later zipped against that list by position.
		List<UniformPath> pathsAfterRename = CollectionUtils.map(modifiedEntries,
				RepositoryChangeEntry::getRepositoryPath);
		CCSMAssert.isTrue(modifiedEntries.size() == pathsAfterRename.size(),
				"`Filtered entries` and `paths` must have same size.");

		// Every entry is fetched at one revision, taken from the first entry of the full list and
		// mapped back to its unrenamed branch.
		IStreamWithException<byte[], RepositoryException> storedContents = getContentForPaths(pathsAfterRename,
				getUnrenamedRevision(entries, branchRenamingFacade));

		// Zipping pairs each entry with its content by position; the try-with-resources closes the
		// iterator once all entries are handled or an exception occurs.
		try (IIteratorWithException<Pair<RepositoryChangeEntry, byte[]>, RepositoryException> zippedIterator = IStreamWithException
				.wrap(modifiedEntries.stream())
				.withException(RepositoryException.class)
				.zip(storedContents)
				.toIterator()) {
			while (zippedIterator.hasNext()) {
				Pair<RepositoryChangeEntry, byte[]> entryAndContent = zippedIterator.next();
				RepositoryChangeEntry changeEntry = entryAndContent.getFirst();
				byte[] content = entryAndContent.getSecond();
				// Null content means the connection returned nothing for the path; the entry is
				// not stored but stays in the list for the later steps.
				if (content == null) {
					LOGGER.warn("Skipping change entry due to missing file content: {}", changeEntry);
					continue;
				}
				loadAndProcessRepositoryContent(changeEntry, content, encoding, partitionPattern);
			}
			// Too-large entries are removed from the caller's list, which keeps them out of
			// deletion handling and the log indexes, and the stored global log counts are
			// corrected to match.
			if (!tooLargeEntries.isEmpty()) {
				entries.removeAll(tooLargeEntries);
				patchGlobalRepositoryLogEntryForLargeEntries();
			}
		}
	}

	/**
	 * Patches the global repository log entry for large entries that have been discarded. This is done by recalculating
	 * the number of added, changed and deleted files.
	 */
	private void patchGlobalRepositoryLogEntryForLargeEntries() throws StorageException {
		// Reads the aggregate stored for the scheduling commit; when none exists only a warning is
		// logged and the counts stay as they are.
		RepositoryLogEntryAggregate aggregateEntry = globalLogIndex.getEntry(getSchedulingCommit());
		if (aggregateEntry == null) {
			LOGGER.warn(
					"Could not update number of changed files. Number of changed files for the current commit might be incorrect.");
			return;
		}
		RepositoryLogEntry logEntry = Objects.requireNonNull(aggregateEntry).getPrimaryEntry();
		int numAdded = logEntry.getNumAddedFiles();
		int numChanged = logEntry.getNumChangedFiles();
		int numDeleted = logEntry.getNumDeletedFiles();
		// Example: a primary entry with 5 added and 2 changed files and one too-large ADD entry is
		// rewritten with 4 added and 2 changed.
		for (RepositoryChangeEntry changeEntry : tooLargeEntries) {
			switch (changeEntry.changeType) {
			case ADD:
				numAdded--;
				break;
			case EDIT:
				numChanged--;
				break;
			case DELETE:
				numDeleted--;
				break;
			default:
				throw new IllegalStateException("Unexpected value: " + changeEntry.changeType);
			}
		}
		// The replacement aggregate copies every field of the primary entry except the three
		// counts, then takes over all secondary entries before overwriting the stored aggregate.
		RepositoryLogEntryAggregate newAggregate = new RepositoryLogEntryAggregate(
				new RepositoryLogEntry(logEntry.getRevision(), logEntry.getCommit(), logEntry.getMessage(),
						logEntry.getAuthor(), logEntry.getEmail(), numAdded, numChanged, numDeleted,
						logEntry.getConnectorIdentifier(), logEntry.getCommitTypes(), logEntry.getUploadTimestamp()));
		for (RepositoryLogEntry secondaryEntry : aggregateEntry.getSecondaryLogEntries()) {
			newAggregate.addSecondaryLogEntry(secondaryEntry);
		}
		globalLogIndex.setEntry(newAggregate);
	}

	/**
	 * Only the first entry is read, so every entry in the list is taken to belong to the same
	 * revision; callers must pass a non-empty list, which handleEntries ensures.
	 */
	private static @NonNull CommitTreeRevision getUnrenamedRevision(List<RepositoryChangeEntry> entries,
			BranchRenamingCommitTreeFacade branchRenamingFacade) {
		CommitTreeRevision revision = RepositoryContentUpdaterUtils.createCommitTreeRevision(entries.getFirst());
		CommitTreeRevision unrenamedRevision = branchRenamingFacade.unrenameBranch(revision);
		if (!unrenamedRevision.equals(revision)) {
			LOGGER.debug("Un-renamed revision {} to {}", revision, unrenamedRevision);
		}
		return unrenamedRevision;
	}

	/**
	 * Records needed VCS and content information (e.g. language) for the given entry.
	 */
	private void loadAndProcessRepositoryContent(RepositoryChangeEntry changeEntry, byte[] content, Charset encoding,
			Pattern partitionPattern) throws SolmeRioException {
		// Records the path transformation for this entry, written later by persistContent, and
		// yields the uniform path used for every buffer below.
		UniformPath uniformPath = pathTransformationSupport.recordPathTransformation(changeEntry);
		Optional<EReportFormat> reportFormat = reportMappingSupport.determineReportFormat(changeEntry);

		// Reports keep their raw bytes together with format, commit timestamp, encoding, partition
		// and connector id; they are neither language-mapped nor size-checked.
		if (reportFormat.isPresent()) {
			String partitionName = determinePartition(uniformPath, partitionPattern);

			reportContentValues.add(uniformPath, new ReportContentIndexBase.ReportContent(reportFormat.get(),
					getSchedulingCommit().getTimestamp(), content, encoding, partitionName, connectorId));
			// Without a partition name the origin is recorded under the fixed name
			// external-data-imported-from-repository, together with the connection identifier and
			// the deletion behavior hook's result.
			reportPartitionOrigins.add(new ReportPartitionOriginIndex.ReportPartitionOrigin(
					Optional.ofNullable(partitionName)
							.orElse("external-data-imported-from-repository"),
					repositoryConnection.getConnectionIdentifier(),
					determineReportDeletionBehavior()
			));
		} else {
			// Non-report content is decoded with the batch encoding before the language is
			// determined, since the language mapping receives the text as well as the path.
			String fileContent = StringUtils.bytesToString(content, encoding);
			LanguageInfo languageInfo = languageMappingSupport.determineLanguageInfo(uniformPath.toStringAsMigrationFrontier(), fileContent);
			boolean hidden = false;
			// Files with no mapped language are neither stored nor marked hidden.
			if (languageInfo.getLanguage() == ELanguage.SIMULINK) {
				hidden = insertSimulinkFile(uniformPath, content, languageInfo.getIsFileLanguageSetByUser());
			} else if (languageInfo.getLanguage() != null) {
				// Files that are too large for their language are skipped.
				if (filteringSupport.isFileTooLarge(languageInfo.getLanguage(), content, changeEntry.getRepositoryPath().toStringAsMigrationFrontier())) {
					// Returning here skips insertion, so no token element or code scope is stored
					// and the entry is not added to hiddenEntries.
					tooLargeEntries.add(changeEntry);
					return;
				}
				hidden = insertTokenElement(uniformPath, content, fileContent, languageInfo.getLanguage(), languageInfo.getIsFileLanguageSetByUser(), encoding);
			}
			if (hidden) {
				hiddenEntries.add(changeEntry);
			}
		}
	}

	/**
	 * Adds a new Simulink model or data dictionary file.
	 *
	 * @return {@code true} iff file should be hidden
	 */
	private boolean insertSimulinkFile(UniformPath uniformPath, byte[] content, boolean isFileLanguageSetByUser) throws SolmeRioException {
		String placeholderText;
		if (SimulinkUtils.isSimulinkModelPath(uniformPath.toStringAsMigrationFrontier())) {
			// The placeholder embeds the hexadecimal xxhash64 of the bytes, so the token element
			// text changes whenever the binary content changes.
			placeholderText = "Model placeholder. Id: " + Long.toHexString(XXHashUtils.xxhash64(content));
		} else if (SimulinkUtils.isSimulinkDataDictionary(uniformPath.toStringAsMigrationFrontier())) {
			placeholderText = "Data dictionary placeholder. Id: " + Long.toHexString(XXHashUtils.xxhash64(content));
		} else {
			LOGGER.error(
					"Ignoring file {} because it is marked as language Simulink, but is not recognized as model or data dictionary.",
					uniformPath);
			// Files of this language that are neither a model nor a data dictionary are stored
			// nowhere and are not marked hidden.
			return false;
		}

		// Raw bytes go to the binary buffer; the code scope is determined from the path alone,
		// since no text is passed.
		binaryElementValues.add(uniformPath, content);
		CodeScopeName codeScopeName = codeScopeSupport.determineCodeScope(uniformPath.toStringAsMigrationFrontier(), null);
		codeScopeMappingValues.add(uniformPath, codeScopeName);

		boolean hiddenFile = repositoryConnection.isHiddenElementConnector()
				|| mustHideFile(ELanguage.SIMULINK, uniformPath, content);
		List<TokenElementDetailBase> details = determineDetails(uniformPath, codeScopeName, hiddenFile);
		// The token element holds only the placeholder text and has no deletions.
		tokenElementValues.add(new BasicTokenElementInfo(uniformPath, ELanguage.SIMULINK, isFileLanguageSetByUser,
				placeholderText, Collections.emptyList(), details));
		return hiddenFile;
	}

	/**
	 * A null or empty encoding parameter falls back to the system charset; otherwise the name is
	 * resolved and a lookup failure is rethrown as RepositoryException.
	 */
	private Charset determineEncoding() throws RepositoryException {
		if (StringUtils.isEmpty(encoding)) {
			return FileSystemUtils.SYSTEM_CHARSET;
		}
		try {
			return CommonUtils.obtainEncoding(encoding);
		} catch (SolmeRioException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns null when no partition-pattern is set, which determinePartition treats as no
	 * partition; an invalid regex makes Pattern.compile throw PatternSyntaxException.
	 */
	private Pattern determinePartitionPattern() {
		if (StringUtils.isEmpty(partitionPattern)) {
			return null;
		}
		return Pattern.compile(partitionPattern);
	}

	private static String getTextContent(byte @Nullable [] content, Charset encoding) throws AssertionError {
		return RepositoryContentUpdaterUtils.getTextContent(content, encoding);
	}

	/** Obtains the revision content for the given paths. */
	@VisibleForTesting
	IStreamWithException<byte[], RepositoryException> getContentForPaths(List<UniformPath> paths,
		CommitTreeRevision revision) throws RepositoryException {
		try {
			// Connections that do not cache content return their stream directly without touching
			// the content cache.
			if (!repositoryConnection.shouldCacheContent()) {
				return repositoryConnection.getContent(
						UniformPathCompatibilityUtil.asUniformPathStrings(paths), revision);
			}

			LOGGER.debug("Retrieving content for revision {} and paths:\n{}",
					() -> repositoryConnection.getRevisionIdentifier(revision),
					() -> paths.stream().map(UniformPath::toString).collect(Collectors.joining("\n")));

			// The cache is keyed by the connection's revision identifier and returns a list
			// aligned with paths, where null marks a path not yet cached.
			List<byte[]> contents = contentCache.getContent(repositoryConnection.getRevisionIdentifier(revision),
				UniformPathCompatibilityUtil.asUniformPathStrings(paths));

			// Example: cached results [a, null, c, null] give indices [1, 3]; the two paths at
			// those positions are fetched and their contents written back into slots 1 and 3, so
			// the order of paths is kept.
			List<Integer> indicesWithUncachedPaths = CollectionUtils.getNullIndices(contents);
			List<UniformPath> uncachedPaths = CollectionUtils.getIndices(paths, indicesWithUncachedPaths);

			CollectionUtils.setValuesAtIndices(contents, indicesWithUncachedPaths, retrieveAndCacheContent(uncachedPaths, revision));

			return IStreamWithException.wrap(contents.stream()).withException(RepositoryException.class);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Retrieves content for non-cached paths and stores it in the cache. */
	private List<byte[]> retrieveAndCacheContent(List<UniformPath> nonCachedPaths,
			CommitTreeRevision revision) throws RepositoryException, StorageException {
		List<byte[]> contents = new ArrayList<>();
		// Returns an empty list without calling the connection when every path was cached.
		if (nonCachedPaths.isEmpty()) {
			return contents;
		}

		LOGGER.debug("Uncached paths:\n{}",
				() -> nonCachedPaths.stream().map(UniformPath::toString).collect(Collectors.joining("\n")));

		IStreamWithException<byte[], RepositoryException> resultsToCache = repositoryConnection.getContent(
			UniformPathCompatibilityUtil.asUniformPathStrings(nonCachedPaths), revision);
		// Contents are returned and cached in the order of nonCachedPaths, with null results kept
		// in both lists so positions still match.
		PairList<UniformPath, byte[]> contentToCache = new PairList<>(nonCachedPaths.size());
		IStreamWithException.wrap(nonCachedPaths.stream())
				.withException(RepositoryException.class)
				.zip(resultsToCache)
				.forEach(pair -> {
					byte @Nullable [] resultToCache = pair.getSecond();
					contents.add(resultToCache);
					contentToCache.add(pair.getFirst(), resultToCache);
				});

		contentCache.cacheContent(contentToCache, repositoryConnection.getRevisionIdentifier(revision));
		return contents;
	}

	/**
	 * Extracts the partition name based on the given pattern. The partition is determined from the first capture group
	 * that participates in a match, or, in case none of them participates, from the whole match.
	 */
	private static String determinePartition(UniformPath uniformPath, Pattern partitionPattern) {
		// Example: pattern reports/([^/]+)/ on path reports/nightly/x.xml finds a match whose
		// first group is nightly, which becomes the partition; with no capturing group the whole
		// match is used. find searches anywhere in the path, and no match logs a warning and
		// yields null.
		if (partitionPattern == null) {
			return null;
		}
		Matcher matcher = partitionPattern.matcher(uniformPath.toString());
		if (!matcher.find()) {
			LOGGER.warn("Could not extract the partition from {} using pattern {}", uniformPath, partitionPattern.pattern());
			return null;
		}
		// Groups that did not take part in the match are null and skipped, so with alternatives
		// such as (a)|(b) the branch that matched supplies the name.
		for (int i = 1; i <= matcher.groupCount(); i++) {
			String group = matcher.group(i);
			if (group != null) {
				return group;
			}
		}
		return matcher.group();
	}

	/**
	 * The first extractor that accepts the file builds the token element itself; such elements
	 * only get a code scope detail, no deletions and no hidden check, and are never reported as
	 * hidden. Other files are decoded, get filtering and hook deletions, a code scope and the
	 * details from determineDetails, and report whether they are hidden.
	 */
	private boolean insertTokenElement(UniformPath uniformPath, byte[] content,
			String fileContent, ELanguage language, boolean isFileLanguageSetByUser, Charset encoding) throws SolmeRioException {
		ITokenElementInfoExtractor tokenElementInfoExtractor = null;
		for (ITokenElementInfoExtractor extractor : tokenElementInfoExtractors) {
			if (extractor.canExtractFromSourceFile(language, content, uniformPath.toStringAsMigrationFrontier())) {
				tokenElementInfoExtractor = extractor;
				break;
			}
		}

		if (tokenElementInfoExtractor != null) {
			BasicTokenElementInfo tokenElementInfo =
					tokenElementInfoExtractor.getElementInfo(language, content, uniformPath.toStringAsMigrationFrontier());

			CodeScopeName codeScopeName = codeScopeSupport.determineCodeScope(uniformPath.toStringAsMigrationFrontier(), fileContent);
			tokenElementInfo.addDetail(getCodeScopeDetail(codeScopeName));
			codeScopeMappingValues.add(uniformPath, codeScopeName);

			tokenElementValues.add(tokenElementInfo);
			return false;
		}

		// Deletions and the code scope for the generic path use this text rather than the
		// fileContent decoded by the caller.
		String textContent = getTextContent(content, encoding);
		List<Deletion> deletions = determineDeletions(uniformPath, language, textContent);
		CodeScopeName codeScopeName = codeScopeSupport.determineCodeScope(uniformPath.toStringAsMigrationFrontier(), textContent);
		codeScopeMappingValues.add(uniformPath, codeScopeName);

		// Elements from hidden-element connectors are always hidden; otherwise only third-party
		// paths files and ABAP metadata files are.
		boolean hiddenFile = repositoryConnection.isHiddenElementConnector()
			|| mustHideFile(language, uniformPath, content);
		BasicTokenElementInfo tokenElementInfo = new BasicTokenElementInfo(uniformPath, language,
				isFileLanguageSetByUser, textContent, deletions, determineDetails(uniformPath, codeScopeName, hiddenFile));
		tokenElementValues.add(tokenElementInfo);
		return hiddenFile;
	}

	/**
	 * Determines any {@link Deletion}s that should be applied by the indexer for the given file.
	 */
	private List<Deletion> determineDeletions(UniformPath uniformPath, ELanguage language, String textContent)
			throws SolmeRioException {
		// When the hook adds nothing, the filtering result is returned as is; otherwise the
		// combined list is compacted and then sanitized against the text length.
		List<Deletion> deletions = filteringSupport.determineDeletions(uniformPath.toStringAsMigrationFrontier(), textContent, language);
		List<Deletion> additionalDeletions = determineAdditionalDeletions(uniformPath, language, textContent);
		if (additionalDeletions.isEmpty()) {
			return deletions;
		}
		deletions.addAll(additionalDeletions);
		return sanitizeDeletions(Deletion.compactDeletions(deletions), uniformPath, textContent);
	}

	/**
	 * Fixes the list in place by index: a deletion ending past the text is replaced by one ending
	 * exactly at the text length, and one whose start lies after its end is removed, with i
	 * decremented so the element shifted into its slot is still checked.
	 */
	private static List<Deletion> sanitizeDeletions(List<Deletion> deletions, UniformPath uniformPath, String textContent) {
		for (int i = 0; i < deletions.size(); i++) {
			Deletion deletion = deletions.get(i);
			if (deletion.getEndOffset() > textContent.length()) {
				LOGGER.error("Generated a deletion with end offset > text length for file {}. Truncating deletion to text size.", uniformPath);
				deletions.set(i, new Deletion(
						Math.max(deletion.getStartOffset(), textContent.length() - 1),
						textContent.length(),
						deletion.isGap()
				));
			} else if (deletion.getStartOffset() > deletion.getEndOffset()) {
				LOGGER.error("Generated a deletion with start offset > end offset for file {}. Removing deletion.", uniformPath);
				deletions.remove(i);
				i--;
			}
		}
		return deletions;
	}

	/**
	 * Hook method to compute deletions in addition to those determined by the filtering support. By default, no
	 * additional deletions are returned.
	 */
	protected List<Deletion> determineAdditionalDeletions(UniformPath uniformPath, ELanguage language, String textContent) {
		return Collections.emptyList();
	}

	/**
	 * A file is hidden when it is a third-party paths file for its language or a metadata file for
	 * the LINE language.
	 */
	private boolean mustHideFile(ELanguage language, UniformPath uniformPath, byte[] content) {
		return AbapThirdPartyPathsSynchronizer.isAbapThirdPartyPathsFile(language,
				uniformPath.toStringAsMigrationFrontier(), content)
				|| isAbapMetadataFile(language, uniformPath);
	}

	/**
	 * Reads the flag computed at the start of processChangedEntries, so it is only valid during a
	 * batch.
	 */
	private boolean isAbapMetadataFile(ELanguage language, UniformPath uniformPath) {
		// Only consider metadata files if the ProjectConfiguration contains any
		// ABAP-related languages
		return hasAbapLanguagesWithMetaDataSupport
				&& language == ELanguage.LINE
				&& AbapFileMetadataReader.isMetadataFile(uniformPath.toStringAsMigrationFrontier());
	}

	/**
	 * The parameter carries whether this file is hidden, which covers more than the connector
	 * type. Test-code files are also registered in the filtering support's resource type index as
	 * a side effect. The code scope detail is always appended last.
	 */
	private List<TokenElementDetailBase> determineDetails(UniformPath uniformPath, CodeScopeName codeScopeName,
			boolean hiddenElementConnector) throws StorageException {
		List<TokenElementDetailBase> details = new ArrayList<TokenElementDetailBase>();

		if (hiddenElementConnector) {
			details.add(new HiddenTokenElementDetail());
		}

		if (DependencyAnalysisFactory.isProjectModule(uniformPath.toStringAsMigrationFrontier())) {
			details.add(new ProjectModuleTokenElementDetail());
		}

		if (repositoryConnection.isTestCode(uniformPath.toStringAsMigrationFrontier())) {
			details.add(new PartOfTestCodeDetail());
			filteringSupport.resourceTypeIndex.setTestCode(uniformPath.toStringAsMigrationFrontier());
		}

		details.add(getCodeScopeDetail(codeScopeName));

		return details;
	}

	/**
	 * Stores all collected content in the indexes.
	 */
	private void persistContent() throws StorageException {
		// Empty buffers skip their index writes, except the partition origins and the recorded
		// path transformations, which are always written.
		if (!binaryElementValues.isEmpty()) {
			binaryElementIndex.setContents(binaryElementValues);
		}

		splitAndPersistToIndividualReportContentIndexes();

		// Written before the reports are archived; the set may be empty when the batch held no
		// reports.
		reportPartitionOriginIndex.storePartitionOrigins(reportPartitionOrigins);

		if (!reportContentValues.isEmpty()) {
			// Every report is also archived under the scheduling commit, keyed by the string form
			// of its path.
			externalAnalysisReportArchiveIndex.storeReports(getSchedulingCommit(), reportContentValues.mapFirst(UniformPath::toStringAsMigrationFrontier));
		}

		// Code scope mappings are written together with token elements, since every inserted file
		// adds to both buffers.
		if (!tokenElementValues.isEmpty()) {
			basicTokenElementIndex.setTokenElements(tokenElementValues);
			codeScopesMappingIndex.setMappings(codeScopeMappingValues);
		}
		pathTransformationSupport.persistRecordedPathTransformations();
	}

	/**
	 * Routes each buffered report by format: COMPILATION_DATABASE only to the compile command
	 * index, SAP_COVERAGE to the coverage index and also to the general index, every other format
	 * only to the general index. Each target index is written only when it received at least one
	 * report.
	 */
	private void splitAndPersistToIndividualReportContentIndexes() throws StorageException {
		PairList<UniformPath, ReportContentIndexBase.ReportContent> compileCommandReportContentValues = new PairList<>();
		PairList<UniformPath, ReportContentIndexBase.ReportContent> generalReportContentValues = new PairList<>();
		PairList<UniformPath, ReportContentIndexBase.ReportContent> sapScovReportContentValues = new PairList<>();

		for (int i = 0; i < reportContentValues.size(); i++) {
			UniformPath uniformPath = reportContentValues.getFirst(i);
			ReportContentIndexBase.ReportContent content = reportContentValues.getSecond(i);

			switch (content.format) {
				case COMPILATION_DATABASE:
					compileCommandReportContentValues.add(uniformPath, content);
					break;
				// No break here: SAP_COVERAGE content falls through to the general index as well,
				// matching convertEntriesToDeletedPaths, which removes such paths from both
				// indexes.
				case SAP_COVERAGE:
					sapScovReportContentValues.add(uniformPath, content);
				default:
					generalReportContentValues.add(uniformPath, content);
					break;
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
	 * Removes previously indexed VCS elements and its content based on the supplied changelog entries.
	 */
	private void removeDeletedElements(List<RepositoryChangeEntry> entries) throws SolmeRioException {
		List<UniformPath> deletedCodePaths = new ArrayList<>();
		List<UniformPath> deletedCompileCommandPaths = new ArrayList<>();
		List<UniformPath> deletedSapScovPaths = new ArrayList<>();
		List<UniformPath> deletedGeneralReportPaths = new ArrayList<>();

		// Splits the DELETE entries into four path lists by report format, so each index only
		// receives removals for paths it could hold.
		convertEntriesToDeletedPaths(entries, deletedCodePaths, deletedCompileCommandPaths, deletedSapScovPaths, deletedGeneralReportPaths);

		if (!deletedCompileCommandPaths.isEmpty()) {
			compileCommandReportContentIndex.removeReportContents(UniformPathCompatibilityUtil.asUniformPathStrings(deletedCompileCommandPaths));
		}
		if (!deletedSapScovPaths.isEmpty()) {
			sapScovReportContentIndex.removeReportContents(UniformPathCompatibilityUtil.asUniformPathStrings(deletedSapScovPaths));
		}
		if (!deletedGeneralReportPaths.isEmpty()) {
			generalReportContentIndex.removeReportContents(UniformPathCompatibilityUtil.asUniformPathStrings(deletedGeneralReportPaths));
		}
		// Deleted code paths are removed from code scope mappings, token elements and binary
		// contents together, since a path may have been stored as text or as a binary element.
		if (!deletedCodePaths.isEmpty()) {
			codeScopesMappingIndex.removeMappings(deletedCodePaths);
			basicTokenElementIndex.removeTokenElements(UniformPathCompatibilityUtil.asUniformPathStrings(deletedCodePaths));
			binaryElementIndex.removeContents(UniformPathCompatibilityUtil.asUniformPathStrings(deletedCodePaths));
		}
		// Path transformations are dropped for every deleted path, code or report, after all index
		// removals.
		List<UniformPath> allDeletedPaths = CollectionUtils.unionList(deletedCompileCommandPaths, deletedSapScovPaths,
				deletedGeneralReportPaths, deletedCodePaths);
		if (!allDeletedPaths.isEmpty()) {
			pathTransformationSupport.removeStoredPathTransformations(allDeletedPaths);
		}
	}

	/**
	 * A non-report DELETE entry counts as hidden unless at least one parent revision's index holds
	 * a token element for its path without a HiddenTokenElementDetail. Example: a path stored
	 * hidden in the only parent, or stored in no parent, makes its deletion hidden, so the log
	 * indexes do not record it.
	 */
	private void calculateHiddenEntriesFromDeletions(List<RepositoryChangeEntry> entries) throws SolmeRioException {
		PairList<RepositoryChangeEntry, String> entryWithPath = new PairList<>();
		for (RepositoryChangeEntry entry : entries) {
			if (entry.changeType != ERepositoryChangeType.DELETE) {
				continue;
			}
			UniformPath uniformPath = pathTransformationSupport.getUniformPath(entry);
			if (reportMappingSupport.determineReportFormat(uniformPath).isPresent()) {
				continue;
			}
			entryWithPath.add(entry, uniformPath.getPathSegmentsString());
		}
		Set<RepositoryChangeEntry> nonHiddenEntries = new HashSet<>();

		// Each parent's results are aligned with the path list, so index i maps back to entry i
		// through entryWithPath; a single non-hidden occurrence in any parent is enough.
		for (BasicTokenElementIndex parentBasicTokenElementIndex : parentBasicTokenElementIndexes) {
			List<@Nullable BasicTokenElementInfo> infos = parentBasicTokenElementIndex.getTokenElements(
					entryWithPath.getSecondList());
			for (int i = 0; i < infos.size(); i++) {
				BasicTokenElementInfo elementInfo = infos.get(i);
				if (elementInfo != null && elementInfo.getFirstDetailOfType(HiddenTokenElementDetail.class).isEmpty()) {
					nonHiddenEntries.add(entryWithPath.getFirst(i));
				}
			}
		}

		this.hiddenEntries.addAll(entryWithPath.getFirstList().stream()
				.filter(entry -> !nonHiddenEntries.contains(entry)).collect(Collectors.toSet()));
	}

	/**
	 * Only DELETE entries for paths the connection includes are considered. Non-report paths go to
	 * the code list, COMPILATION_DATABASE reports to their own list, SAP_COVERAGE reports to both
	 * the coverage and the general list, and any other format to the general list.
	 */
	private void convertEntriesToDeletedPaths(List<RepositoryChangeEntry> entries,
			List<UniformPath> deletedCodePaths, List<UniformPath> deletedCompileCommandPaths,
			List<UniformPath> deletedSapScovPaths, List<UniformPath> deletedGeneralReportPaths) throws SolmeRioException {
		for (RepositoryChangeEntry change : entries) {
			if (change.getChangeType() != ERepositoryChangeType.DELETE || !repositoryConnection
					.isIncluded(change.getRepositoryPath().toStringAsMigrationFrontier())) {
				continue;
			}

			UniformPath uniformPath = pathTransformationSupport.getUniformPath(change);
			Optional<EReportFormat> format = reportMappingSupport.determineReportFormat(uniformPath);
			if (format.isEmpty()) {
				deletedCodePaths.add(uniformPath);
				continue;
			}
			if (format.get() == EReportFormat.COMPILATION_DATABASE) {
				deletedCompileCommandPaths.add(uniformPath);
			} else if (format.get() == EReportFormat.SAP_COVERAGE) {
				deletedGeneralReportPaths.add(uniformPath);
				deletedSapScovPaths.add(uniformPath);
			} else {
				deletedGeneralReportPaths.add(uniformPath);
			}
		}
	}

	/**
	 * Writes one CODE_COMMIT file entry per non-report entry, flagged deleted for DELETE entries;
	 * hidden and too-large entries were already removed by the caller.
	 */
	private void updateRepositoryLogFileIndex(List<RepositoryChangeEntry> entries) throws SolmeRioException {
		List<RepositoryLogFileEntry> repositoryLogFileEntries = new ArrayList<>();
		for (RepositoryChangeEntry entry : entries) {
			UniformPath uniformPath = pathTransformationSupport.getUniformPath(entry);

			if (reportMappingSupport.isReportPath(entry)) {
				continue;
			}

			boolean deleted = entry.getChangeType() == ERepositoryChangeType.DELETE;
			repositoryLogFileEntries.add(new RepositoryLogFileEntry(entry.getCommit(), uniformPath,
					ECommitType.CODE_COMMIT, null, deleted));
		}
		// Called even when every entry was a report, in which case an empty list is inserted.
		logFileIndex.insertEntries(repositoryLogFileEntries);
	}

	/**
	 * Rebuilds each non-report entry with its uniform path and uniform origin path before adding
	 * it to the project change index, so that index holds uniform paths rather than repository
	 * paths.
	 */
	private void updateProjectRepositoryChangeIndex(List<RepositoryChangeEntry> entries) throws SolmeRioException {
		List<RepositoryChangeEntry> newEntries = new ArrayList<>();
		for (RepositoryChangeEntry entry : entries) {
			UniformPath uniformPath = pathTransformationSupport.getUniformPath(entry);
			if (reportMappingSupport.isReportPath(entry)) {
				continue;
			}
			
			newEntries.add(new RepositoryChangeEntry(uniformPath, pathTransformationSupport.getUniformOriginPath(entry), entry));
		}
		projectChangeIndex.addChangedFiles(newEntries);
	}

	/** Creates a {@link CodeScopeDetail} for the given {@link CodeScopeName}. */
	private static CodeScopeDetail getCodeScopeDetail(CodeScopeName codeScopeName) {
		return new CodeScopeDetail(codeScopeName);
	}

	/**
	 * Returns the identifier of the connection to use for the repository, e.g., within the path transformation.
	 */
	protected abstract String getConnectionIdentifier();

	/**
	 * Returns the method that determines what to do with report files no longer present in the repository
	 */
	protected ReportPartitionOriginIndex.EReportDeletionBehavior determineReportDeletionBehavior() {
		return ReportPartitionOriginIndex.EReportDeletionBehavior.REMOVE_ALL_DELETED_REPORTS;
	}
}
