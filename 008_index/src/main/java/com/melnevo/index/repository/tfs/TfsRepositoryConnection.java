/*
 * Connects the indexer to a TFVC repository through the Azure DevOps REST client and turns
 * changesets into change sets, file listings, file contents and commit tree nodes. The constructor
 * resolves the start and end revisions once. Each revision comes from the repository info index if
 * cached there, otherwise from the configured date or number, and later calls rely on both values.
 * expandCommitTreeNodes scans forward in chunks of changeset ids from per-branch from-revisions,
 * stores the last scanned revision, and adds nodes in revision order with merge parents.
 * getChangeSet decides add, edit or delete for each changed file by checking whether its path
 * exists at the current and previous revision. Paths go through a shared casing index, and commit
 * times are memoized per revision in an instance map.
 */
package com.melnevo.index.repository.tfs;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.IChangeRetrieverCommitTree;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.index.repository.CommitInformation;
import com.melnevo.index.repository.ERepositoryChangeType;
import com.melnevo.index.repository.RepositoryChangeSet;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.base.RepositoryConnectionBase;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;
import com.melnevo.index.repository.tfs.client.IAzureDevOpsTfvcRestApi;
import com.melnevo.index.repository.tfs.client.TfsHttpConnection;
import com.melnevo.index.repository.tfs.client.model.AssociatedWorkItemDto;
import com.melnevo.index.repository.tfs.client.model.AssociatedWorkItemsResponseBody;
import com.melnevo.index.repository.tfs.client.model.ETfvcChangeType;
import com.melnevo.index.repository.tfs.client.model.ETfvcChangesetOrder;
import com.melnevo.index.repository.tfs.client.model.ETfvcRecursionType;
import com.melnevo.index.repository.tfs.client.model.GetChangesetsBody;
import com.melnevo.index.repository.tfs.client.model.GetItemsBody;
import com.melnevo.index.repository.tfs.client.model.TfvcChangeDto;
import com.melnevo.index.repository.tfs.client.model.TfvcChangeTypeDto;
import com.melnevo.index.repository.tfs.client.model.TfvcChangesetDto;
import com.melnevo.index.repository.tfs.client.model.TfvcItemDescriptorDto;
import com.melnevo.index.repository.tfs.client.model.TfvcItemDto;
import com.melnevo.index.repository.tfs.client.model.TfvcMergeSourceDto;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.math.MathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The {@link TfsRepositoryConnection} is responsible for connecting to the remote
 * version control system, extracting all needed information and, in particular, building up the
 * {@link RepositoryChangeSet}.
 */
public class TfsRepositoryConnection extends RepositoryConnectionBase {

	/**
	 * Read once at class load from a JVM system property; Boolean.getBoolean yields true only when
	 * the property is set to "true", ignoring case. The value is what shouldCacheContent returns.
	 */
	private static final boolean DISABLE_TFS_CONTENT_CACHE = Boolean
			.getBoolean("com.melnevo.disable-tfs-content-cache");

	private static final Logger LOGGER = LogManager.getLogger();

	/** Work Items have to be referenced by this prefix in commit logs to be recognized by Melnevo. */
	public static final String WORK_ITEM_REFERENCE_PREFIX = "WI#";

	/**
	 * Number which is added on each iteration of a commit tree expansion step.
	 */
	private static final int REVISION_CHUNK_SIZE = 1000;

	/**
	 * Shared "no origin" answer with both elements null, so the change is recorded without an
	 * origin path or commit. It also replaces origins that lie on another branch.
	 */
	private static final Pair<String, CommitDescriptor> EMPTY_ORIGIN_INFO = new Pair<>(null,
			null);

	/**
	 * The error message TFS gives when you ask for a {@link ETfvcRecursionType#FULL} rest call on a branch which doesn't exist at that
	 * revision or which Melnevo doesn't have access to (deleted).
	 */
	private static final String ITEMS_NOT_FOUND_MESSAGE = "\"message\":\"The items requested either do not exist on the " +
			"server at the specified versions, or you do not have permission to access them.\"";

	/** Path to directory to be analyzed */
	private final String basePath;

	/** Suffix to append to branch path. Empty if none. */
	private final String branchPathSuffix;

	/** List of path containing folders in which branches are expected. */
	private final List<String> branchLookupPaths;

	/** Revision hint for start revision. */
	private final Integer startRevision;

	/** Revision hint for end revision. */
	private final Integer endRevision;

	/** Index of path casings to represent case sensitive repositories. */
	private final UniformPathCasingIndex uniformPathCasingIndex;

	/**
	 * Holds the cached start and end revisions, the last scan revision and the known branches
	 * between runs. initRevision reads it before looking at the configuration, so a cached value
	 * wins.
	 */
	private final TfsRepositoryInfoIndex repositoryInfoIndex;

	/**
	 * Maps changeset id to commit time in milliseconds. Filled by both obtainTimestampForRevision
	 * and obtainTimestampsForRevisionBatch, and never emptied while the connection lives.
	 */
	private final Map<Integer, Long> revisionToTimestampCache = new HashMap<>();

	/**
	 * Created in the constructor; every server call of this class goes through this client.
	 */
	private final IAzureDevOpsTfvcRestApi tfvcVersionControlRestClient;

	/**
	 * The account URI, used as the prefix of getLocationDescription and getRevisionIdentifier.
	 */
	private final String serverAddress;

	/**
	 * When true, getBranches returns an empty set and TfsRepositoryUtils.getBasePath is asked for
	 * the non-branched form of every branch path.
	 */
	private final boolean nonBranchedMode;

	/**
	 * The filter for TFS, that should identify branches and merges.
	 */
	private static final TfvcChangeTypeDto BRANCH_OR_MERGE = new TfvcChangeTypeDto(ETfvcChangeType.BRANCH,
			ETfvcChangeType.MERGE);

	/**
	 * Assignment order matters: the REST client, basePath and repositoryInfoIndex must be set
	 * before determineStartRevision and determineEndRevision run. Those methods read cached
	 * revisions from the index and may query changesets under basePath.
	 */
	public TfsRepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
								   ExternalAccount credentials, List<String> branchLookupPaths,
								   UniformPathCasingIndex uniformPathCasingIndex,
								   TfsRepositoryInfoIndex repositoryInfoIndex,
								   HttpRequestRetryPolicy retryPolicy,
								   Logger interactionLogger, boolean nonBranchedMode) throws RepositoryException {
		super(connectorBaseParameterStep);
		this.branchLookupPaths = branchLookupPaths;
		this.uniformPathCasingIndex = uniformPathCasingIndex;
		this.repositoryInfoIndex = repositoryInfoIndex;
		this.nonBranchedMode = nonBranchedMode;

		this.branchPathSuffix = connectorBaseParameterStep.getBranchPathSuffix();
		this.serverAddress = credentials.uri;

		LOGGER.debug("Creating TfsHttpConnection for uri '{}'.", serverAddress);
		TfsHttpConnection tfsHttpConnection = new TfsHttpConnection(credentials, retryPolicy, interactionLogger);
		tfvcVersionControlRestClient = tfsHttpConnection.createAzureDevOpsTfvcRestClient();
		// The trailing slash is forced, so a configured suffix "Proj" becomes "Proj/" and a suffix
		// already ending in "/" stays as is. getRevisionIdentifier depends on this because it
		// concatenates without a separator.
		this.basePath = StringUtils.ensureEndsWith(connectorBaseParameterStep.getPathSuffix(), "/");

		startRevision = determineStartRevision();
		LOGGER.info("Using start revision {}.", startRevision);
		endRevision = determineEndRevision();
	}

	/**
	 * Looks up a date as the oldest changeset at or after it, falling back to the newest one
	 * before it. The resolved number is cached through setStartRevision.
	 */
	private Integer determineStartRevision() throws RepositoryException {
		String startDateOrRevision = getStartDateOrRevision();
		FunctionWithException<ZonedDateTime, Integer, RepositoryException> changeSetIdRetriever =
				date -> getFirstRevision(date, false);
		return initRevision(startDateOrRevision, changeSetIdRetriever, repositoryInfoIndex::getStartRevision,
				repositoryInfoIndex::setStartRevision);
	}

	/**
	 * Looks up a date as the newest changeset at or before it, falling back to the oldest one
	 * after it. The result is cached through setEndRevision.
	 */
	private Integer determineEndRevision() throws RepositoryException {
		String startDateOrRevision = getEndDateOrRevision();
		FunctionWithException<ZonedDateTime, Integer, RepositoryException> changeSetIdRetriever =
				date -> getFirstRevision(date, true);
		return initRevision(startDateOrRevision, changeSetIdRetriever, repositoryInfoIndex::getEndRevision,
				repositoryInfoIndex::setEndRevision);
	}

	/**
	 * Resolution order: a cached value wins; else empty configuration yields null; else a parsable
	 * date is looked up on the server, and any other text is parsed as a changeset number. For
	 * example, with nothing cached and the value "12345", the method returns 12345 and stores it.
	 * A later connection then returns the cached 12345 even if the configuration changed. Text
	 * that is neither a date nor a number makes Integer.parseInt throw NumberFormatException,
	 * which is not caught here.
	 */
	private static @Nullable Integer initRevision(String dateOrRevision,
												  FunctionWithException<ZonedDateTime, Integer, RepositoryException> changeSetIdRetriever,
												  SupplierWithException<OptionalInt, StorageException> cacheReadFunction,
												  ConsumerWithException<Integer, StorageException> cacheWriteFunction)
			throws RepositoryException {
		try {
			OptionalInt cachedRevision = cacheReadFunction.get();
			if (cachedRevision.isPresent()) {
				return cachedRevision.getAsInt();
			}
			// Nothing is written to the cache for an empty configuration, so a value configured
			// later still takes effect.
			if (StringUtils.isEmpty(dateOrRevision)) {
				return null;
			}
			Optional<ZonedDateTime> optionalDate = ConnectorUtils.parseDate(dateOrRevision);
			if (optionalDate.isEmpty()) {
				int parsedRevision = Integer.parseInt(dateOrRevision);
				cacheWriteFunction.accept(parsedRevision);
				return parsedRevision;
			}
			Integer result = changeSetIdRetriever.apply(optionalDate.get());
			cacheWriteFunction.accept(result);
			return result;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Tries the preferred direction first and the opposite one second. A date before the first
	 * changeset therefore still yields the first changeset, and a date after the last yields the
	 * last. It throws only when both queries come back empty, for instance when basePath has no
	 * changesets at all.
	 */
	private @NonNull Integer getFirstRevision(ZonedDateTime date, boolean older) throws RepositoryException {
		Integer revision;
		if (older) {
			revision = getFirstRevisionBefore(date);
		} else {
			revision = getFirstRevisionAfter(date);
		}
		if (revision != null) {
			return revision;
		}
		if (older) {
			revision  = getFirstRevisionAfter(date);
		} else {
			revision  = getFirstRevisionBefore(date);
		}
		if (revision == null) {
			throw new RepositoryException("Could not find any revision for spec " + date
					+ ". Please check the connector configuration.");
		}
		return revision;
	}

	private static String getFormattedDateFromCalendar(ZonedDateTime date) {
		// Converts the zone-aware date to a UTC instant and drops fractional seconds, giving text
		// of the form yyyy-MM-ddTHH:mm:ssZ as the REST query expects.
		return DateTimeFormatter.ISO_INSTANT.format(date.truncatedTo(ChronoUnit.SECONDS).toInstant());
	}

	private @Nullable Integer getFirstRevisionAfter(ZonedDateTime date) throws RepositoryException {
		List<TfvcChangesetDto> changesets;
		try {
			// Only a lower bound, ascending order and a page size of one, so the single result is
			// the oldest changeset from that moment on.
			changesets = tfvcVersionControlRestClient
					.getChangesetsBetweenDates(getFormattedDateFromCalendar(date), null, basePath,
							1, ETfvcChangesetOrder.ASCENDING).getChangesets();
		} catch (ServiceCallException e) {
			throw new RepositoryException(e);
		}
		if (changesets.isEmpty()) {
			return null;
		}
		return changesets.getFirst().getChangesetId();
	}

	private @Nullable Integer getFirstRevisionBefore(ZonedDateTime date) throws RepositoryException {
		List<TfvcChangesetDto> changesets;
		try {
			// Only an upper bound, descending order and a page size of one, so the single result
			// is the newest changeset up to that moment.
			changesets = tfvcVersionControlRestClient
					.getChangesetsBetweenDates(null, getFormattedDateFromCalendar(date),
							basePath, 1, ETfvcChangesetOrder.DESCENDING).getChangesets();
		} catch (ServiceCallException e) {
			// The server answers HTTP 400 with this text when the date lies before the first
			// changeset. Returning null lets getFirstRevision try the other direction instead of
			// failing.
			if (e.getStatusCode() == 400 && e.getMessage().contains("is before any change set in the repository")) {
				return null;
			}
			throw new RepositoryException(e);
		}
		if (changesets.isEmpty()) {
			return null;
		}
		return changesets.getFirst().getChangesetId();
	}

	@Override
	public String getLocationDescription() {
		return serverAddress + "/" + basePath;
	}

	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision,
											CommitTreeRevision parentRevision) throws RepositoryException {
		// Every failure, including runtime exceptions such as a non-numeric revision, is wrapped
		// in RepositoryException.
		try {
			LOGGER.debug("Calculating change set for revision {}, parent revision is {}.", revision, parentRevision);
			TfvcChangesetDto tfsChangeset = getChangeSet(revision);
			LOGGER.debug("Retrieved change set with ID {}.", tfsChangeset.getChangesetId());
			RepositoryChangeSet melnevoChangeSet = createChangeSet(revision, tfsChangeset, parentRevision);
			LOGGER.debug("Melnevo change set: {}.", melnevoChangeSet.toString());
			return melnevoChangeSet;
		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public boolean supportsSkipping() {
		return false;
	}

	private TfvcChangesetDto getChangeSet(CommitTreeRevision revision) throws ServiceCallException {
		LOGGER.info("Getting change set from TFS for revision {}.", revision);
		// The revision string must be a numeric changeset id, otherwise Integer.parseInt throws.
		return tfvcVersionControlRestClient.getChangeset(Integer.parseInt(revision.getRevision()), 0);
	}

	private @NonNull RepositoryChangeSet createChangeSet(
			CommitTreeRevision revision, TfvcChangesetDto changeSet,
			@Nullable CommitTreeRevision parentRevision) throws RepositoryException, StorageException, ServiceCallException {
		LOGGER.debug("Retrieving changes for change set with ID {}.", changeSet.getChangesetId());
		// Asks for up to Integer.MAX_VALUE - 1 changes so the whole changeset arrives in one
		// response.
		List<TfvcChangeDto> changes = tfvcVersionControlRestClient.getChangesForChangeset(changeSet.getChangesetId(),
				Integer.MAX_VALUE - 1).getChanges();

		LOGGER.info("Got {} changes for revision {}.", changes.size(), changeSet.getChangesetId());
		changes.forEach(change -> LOGGER.debug("- Change: {}, is Branch: {}, is Folder: {}, change set ID {}.",
				change.getItem().getPath(), change.getItem().getIsBranch(), change.getItem().getIsFolder(), change.getItem().getChangesetId()));

		// This branch-specific path only feeds the log line below. The helpers below compute the
		// branch path themselves from the branch name.
		String basePath = getBasePath(revision.getBranchName());
		LOGGER.info("Base path is {}.", basePath);
		RepositoryChangeSet result = createRepositoryChangeSet(revision, changeSet);
		// The same revision is passed as both the commit revision and the current revision.
		insertChangesIntoChangeSet(changes, result, revision, revision, parentRevision);
		LOGGER.info("Repo change set for revision {}, parent branch {} and revision branch {} is {}.", revision,
				Objects.requireNonNullElse(parentRevision, revision).getBranchName(), revision.getBranchName(),
				result.toString());
		return result;
	}

	private RepositoryChangeSet createRepositoryChangeSet(CommitTreeRevision revision,
														  TfvcChangesetDto changeSet) throws ServiceCallException {
		String message = getChangeSetMessage(changeSet);
		CommitDescriptor commit = new CommitDescriptor(revision.getBranchName(),
				changeSet.getDate().getTime());
		// The last argument is the commit time of the configured start revision, or -1 when none
		// is set, as obtainTimestampForRevision returns for null.
		return new RepositoryChangeSet(revision.getRevision(), commit,
				changeSet.getAuthor().getUniqueName(), message, getCodePatternSupport(),
				obtainTimestampForRevision(startRevision));
	}

	/**
	 * Builds the comment plus a parenthesised list of the string form of each associated work item
	 * with the WI# prefix. With two work items the result has the form "comment (WI#x, WI#y)". A
	 * null comment becomes empty, so the result can begin with " (". A failed work item query is
	 * logged and the bare comment returned, so it never fails the commit.
	 */
	private String getChangeSetMessage(TfvcChangesetDto changeSet) {
		String message = changeSet.getComment();
		if (message == null) {
			message = "";
		}

		try {
			AssociatedWorkItemsResponseBody queryResult = tfvcVersionControlRestClient.getAssociatedWorkItems(changeSet.getChangesetId());
			List<AssociatedWorkItemDto> associatedWorkItems = queryResult.getAssociatedWorkItems();
			if (CollectionUtils.isNullOrEmpty(associatedWorkItems)) {
				return message;
			}
			List<String> prefixedWorkItems = CollectionUtils.map(associatedWorkItems,
					workItem -> WORK_ITEM_REFERENCE_PREFIX + workItem);
			return message + " (" + StringUtils.concat(prefixedWorkItems, ", ") + ")";
		} catch (ServiceCallException e) {
			LOGGER.error("Failed to fetch associated work items for change set {}", changeSet.getChangesetId(), e);
			return message;
		}
	}

	/**
	 * Works in two phases. First it splits deletes from other changes and asks the server in bulk
	 * which non-deleted paths existed at the previous and current revision. Then it walks the
	 * changes in their original order. The branch list is fetched once per call and used only for
	 * origin lookups.
	 */
	private void insertChangesIntoChangeSet(
			List<TfvcChangeDto> changes, RepositoryChangeSet result,
			CommitTreeRevision commitRevision, CommitTreeRevision currentRevision,
			CommitTreeRevision parentRevision) throws RepositoryException, StorageException, ServiceCallException {
		LOGGER.debug("Inserting {} changes into change set for revision {}.", changes.size(), commitRevision);
		Set<TfvcChangeDto> deleteChanges = new HashSet<>();
		Set<TfvcChangeDto> otherChanges = new HashSet<>();
		sortChangesIntoDeletedOrElse(deleteChanges, otherChanges, changes);
		// Both sets compare case-insensitively, matching TFVC's case-insensitive paths.
		CaseInsensitiveStringSet previouslyExistingPaths = TfsRepositoryUtils
				.getPreviouslyExistingPaths(otherChanges, tfvcVersionControlRestClient, currentRevision, parentRevision, basePath);
		CaseInsensitiveStringSet nowExistingPaths = TfsRepositoryUtils
				.getNowExistingPaths(otherChanges, tfvcVersionControlRestClient, currentRevision);

		Set<String> branches = listBranches();

		for (TfvcChangeDto change : changes) {
			String path = change.getItem().getPath();
			// Branch roots, folders and files outside the branch's base path never produce
			// entries.
			if (change.getItem().getIsBranch() || change.getItem().getIsFolder() || !startsWithBasePath(path, commitRevision.getBranchName())) {
				continue;
			}

			Optional<ERepositoryChangeType> optionalChangeType =
					determineChangeType(currentRevision, parentRevision, change, deleteChanges, nowExistingPaths,
							previouslyExistingPaths);
			// Empty means the path existed neither before nor now and carried no delete flag;
			// determineChangeType already logged a warning.
			if (optionalChangeType.isEmpty()) {
				continue;
			}
			ERepositoryChangeType changeType = optionalChangeType.get();

			String pathWithoutBasePath = stripBasePath(path, commitRevision.getBranchName());
			String casedPath = uniformPathCasingIndex.getCasedPath(pathWithoutBasePath, changeType);
			Pair<String, CommitDescriptor> originInfo = obtainOriginInfo(change, changeType, branches);
			// An origin on a different branch is not kept as the origin of this change. For
			// example, an ADD of "src/b.cs" whose origin "src/a.cs" lies on another branch is
			// recorded as DELETE src/a.cs plus ADD src/b.cs without origin. If both paths are
			// equal, only the ADD is recorded.
			if (originInfo.getSecond() != null && !originInfo.getSecond().isOnBranch(commitRevision.getBranchName())) {
				String originPath = uniformPathCasingIndex.getCasedPath(originInfo.getFirst(),
						ERepositoryChangeType.DELETE);

				if (changeType == ERepositoryChangeType.ADD && !casedPath.equals(originPath)) {
					/*
					 * A file added from an origin on another branch under a different path is recorded as an
					 * addition plus a deletion of the origin file.
					 */
					result.addChange(originPath, ERepositoryChangeType.DELETE, null, null);
				}
				originInfo = EMPTY_ORIGIN_INFO;
			}
			result.addChange(casedPath, changeType, originInfo.getFirst(), originInfo.getSecond());
			if (changeType == ERepositoryChangeType.ADD) {
				/*
				 * Newly added file must be added to index so that subsequent edits of this file map to the same
				 * casing.
				 */
				uniformPathCasingIndex.addPath(casedPath);
			}
		}
	}

	/**
	 * Each change lands in exactly one set. A change whose flags include DELETE alongside others
	 * counts as a delete.
	 */
	private static void sortChangesIntoDeletedOrElse(Set<TfvcChangeDto> deleteChanges,
			Set<TfvcChangeDto> otherChanges, List<TfvcChangeDto> changes) {
		changes.forEach(change -> {
			if (change.getChangeType().contains(ETfvcChangeType.DELETE)) {
				deleteChanges.add(change);
				return;
			}
			otherChanges.add(change);
		});
	}

	/**
	 * Decision table: exists now and existed before gives EDIT; exists now only gives ADD; absent
	 * now but existed before, or flagged as delete, gives DELETE; otherwise empty. The "before"
	 * lookup uses the path after TfsRepositoryUtils.replaceNewWithOldBranchInPath rewrites it for
	 * the parent revision. The "now" lookup uses the path as is.
	 */
	private Optional<ERepositoryChangeType> determineChangeType(CommitTreeRevision currentRevision,
			@Nullable CommitTreeRevision parentRevision, TfvcChangeDto change, Set<TfvcChangeDto> deleteChanges,
			CaseInsensitiveStringSet nowExistingPaths, CaseInsensitiveStringSet previouslyExistingPaths) {
		boolean existedPreviously = previouslyExistingPaths
				.contains(TfsRepositoryUtils.replaceNewWithOldBranchInPath(change.getItem().getPath(), currentRevision,
						parentRevision, basePath));
		boolean existsNow = nowExistingPaths.contains(change.getItem().getPath());

		if (existsNow) {
			if (existedPreviously) {
				return Optional.of(ERepositoryChangeType.EDIT);
			}
			return Optional.of(ERepositoryChangeType.ADD);
		}
		if (existedPreviously || deleteChanges.contains(change)) {
			return Optional.of(ERepositoryChangeType.DELETE);
		}
		LOGGER.warn("{} was mentioned in change set at revision {}, but did neither exist on this nor the previous revision {}.",
				change.getItem().getPath(), currentRevision.getRevision(),
				TfsRepositoryUtils.getPreviousRevisionString(currentRevision, parentRevision));
		return Optional.empty();
	}

	/**
	 * Case-insensitive prefix test against the branch's base path. It serves both to filter
	 * changed items and, in getBranchForMergeSource, to find which branch owns a server path.
	 */
	private boolean startsWithBasePath(String path, String branchName) {
		return StringUtils.startsWithIgnoreCase(path, getBasePath(branchName));
	}

	private String stripBasePath(String path, String branchName) {
		return StringUtils.stripPrefixIgnoreCase(path, getBasePath(branchName));
	}

	/**
	 * Only ADD changes with merge sources can get an origin. The first merge source that resolves
	 * to an included file on a listed branch wins; otherwise the empty origin is returned.
	 */
	private Pair<String, CommitDescriptor> obtainOriginInfo(TfvcChangeDto change,
														 ERepositoryChangeType changeType, Set<String> branches)
			throws RepositoryException, ServiceCallException {
		List<TfvcMergeSourceDto> mergeSources = change.getMergeSources();
		LOGGER.debug("Obtaining origin info for {}.", change.getItem().getPath());
		if (changeType != ERepositoryChangeType.ADD || mergeSources == null || mergeSources.isEmpty()) {
			LOGGER.debug("Returning empty origin due to change type or empty merge sources.");
			return EMPTY_ORIGIN_INFO;
		}
		for (TfvcMergeSourceDto mergeSource : mergeSources) {
			Pair<String, CommitDescriptor> origin = getOriginInfoFromMergeSource(mergeSource, branches);
			if (origin != null) {
				LOGGER.debug("Found origin info {}.", origin);
				return origin;
			}
		}
		LOGGER.debug("Returning empty origin info.");
		return EMPTY_ORIGIN_INFO;
	}

	/**
	 * Returns null, so obtainOriginInfo tries the next source, in four cases: no listed branch
	 * owns the source path, the path is outside that branch's base path, the path is excluded, or
	 * the item at versionFrom is not a single file. The origin commit time is that of versionFrom,
	 * taken from the shared timestamp cache.
	 */
	private @Nullable Pair<String, CommitDescriptor> getOriginInfoFromMergeSource(
			TfvcMergeSourceDto mergeSource, Set<String> branches) throws RepositoryException, ServiceCallException {
		String mergeSourceBranchName = getBranchForMergeSource(branches, mergeSource);
		LOGGER.debug("Getting origin for merge source {}, mergeSourceBranchName {}, and branches {}.",
				mergeSource.getServerItem(), mergeSourceBranchName, branches);
		if (mergeSourceBranchName == null) {
			LOGGER.debug("Could not find merge request source branch. Returning null.");
			return null;
		}
		if (!startsWithBasePath(mergeSource.getServerItem(), mergeSourceBranchName)) {
			LOGGER.debug("No shared base path, returning null.");
			return null;
		}

		String originPath = stripBasePath(mergeSource.getServerItem(), mergeSourceBranchName);
		LOGGER.debug("Origin path is {}.", originPath);
		if (!isIncluded(originPath)) {
			LOGGER.debug("Origin path '{}' is not included. Returning null.", originPath);
			return null;
		}

		if (!isFile(mergeSource.getServerItem(), mergeSource.getVersionFrom())) {
			LOGGER.debug("Merge source item '{}' from version '{}' is not a file. Returning null.",
					mergeSource::getServerItem, mergeSource::getVersionFrom);
			return null;
		}

		// The casing index is asked with a null change type because the origin is an existing
		// path, not a change of this commit.
		originPath = uniformPathCasingIndex.getCasedPath(originPath, null);
		CommitDescriptor commitDescriptor = new CommitDescriptor(mergeSourceBranchName,
				obtainTimestampForRevision(mergeSource.getVersionFrom()));
		LOGGER.debug("Returning {} for {} as origin info.", commitDescriptor, mergeSource.getVersionFrom());
		return new Pair<>(originPath, commitDescriptor);
	}

	/**
	 * Queries the single item with recursion NONE at the given revision. Any service error is
	 * logged and treated as "not a file", so an unreadable merge source is skipped instead of
	 * failing the change set. Only a result of exactly one non-branch, non-folder item counts.
	 */
	private boolean isFile(String itemPath, Integer revision) {
		List<TfvcItemDto> items;

		try {
			items = tfvcVersionControlRestClient
					.getItems(new GetItemsBody(
							new TfvcItemDescriptorDto(itemPath, String.valueOf(revision), ETfvcRecursionType.NONE)))
					.getItemSets().getFirst();
		} catch (ServiceCallException e) {
			LOGGER.warn("Error checking type of item with path {}: {}.", itemPath, e, e);
			return false;
		}

		if (items.size() != 1) {
			return false;
		}

		TfvcItemDto item = items.getFirst();
		return item != null && !item.getIsBranch() && !item.getIsFolder();
	}

	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		String branchName = revision.getBranchName();
		try {
			return getFilePaths(revision.getRevision(), branchName);
		} catch (ServiceCallException | RepositoryException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Lists every file item under the branch path at the revision, strips the base path and
	 * applies include rules. Each cased path is registered in the casing index so later changes to
	 * the same files reuse that casing. The returned HashSet has no defined order.
	 */
	private @NonNull Set<String> getFilePaths(String revision, String branchName)
			throws ServiceCallException, RepositoryException, StorageException {
		List<TfvcItemDto> items = getFileItemsInBranch(branchName, revision);
		Set<String> paths = new HashSet<>();
		for (String path : convertItemsToPaths(items, branchName)) {
			String casedPath = uniformPathCasingIndex.getCasedPath(path, ERepositoryChangeType.ADD);
			paths.add(casedPath);
			uniformPathCasingIndex.addPath(casedPath);
		}
		return paths;
	}

	private List<TfvcItemDto> getFileItemsInBranch(String branchName, String revision) throws ServiceCallException {
		List<TfvcItemDto> items;
		try {
			// Full recursion returns item sets, which are flattened into one list.
			items = tfvcVersionControlRestClient
					.getItems(new GetItemsBody(
							new TfvcItemDescriptorDto(getBasePath(branchName), revision, ETfvcRecursionType.FULL)))
					.getItemSets()
					.stream()
					.flatMap(Collection::stream)
					.toList();
		} catch (ServiceCallException e) {
			// A branch that does not exist at that revision, or is not accessible, yields an empty
			// listing instead of an error. Any other service error is rethrown. Detection relies
			// on matching the response body text.
			if (isTfvcItemNotFoundException(e)) {
				LOGGER.warn("While fetching files for branch {} at revision {}: The branch does not exist at the given revision or Melnevo does not have permission to access it. Returning empty list.",
						branchName, revision);
				return new ArrayList<>();
			}
			throw e;
		}
		// Folders and branch roots are removed so only files remain.
		return items.stream()
				.filter(item -> !item.getIsBranch() && !item.getIsFolder())
				.toList();
	}

	private static boolean isTfvcItemNotFoundException(ServiceCallException e) {
		return e.getResponseBody().contains(ITEMS_NOT_FOUND_MESSAGE);
	}

	private Set<String> convertItemsToPaths(List<TfvcItemDto> items, String branchName) {
		// LinkedHashSet keeps the server's order and drops duplicate stripped paths.
		Set<String> result = new LinkedHashSet<>();
		for (TfvcItemDto item : items) {
			if (!startsWithBasePath(item.getPath(), branchName)) {
				continue;
			}
			String path = stripBasePath(item.getPath(), branchName);
			if (isIncluded(path)) {
				result.add(path);
			}
		}
		return result;
	}

	@Override
	public IStreamWithException<byte[], RepositoryException> getContent(
			List<String> paths, CommitTreeRevision revision) throws RepositoryException {
		// The given paths are relative to the branch's base path, so each is prefixed with it
		// again to form the server path. A service error during retrieval surfaces here, before
		// the stream is returned.
		List<String> fullItemPaths = CollectionUtils.map(paths, path -> getFullItemPath(path, revision.getBranchName()));
		try {
			return IStreamWithException.wrap(TfsRepositoryUtils
					.getItemContents(revision.getRevision(), fullItemPaths, tfvcVersionControlRestClient).stream())
					.withException(RepositoryException.class);
		} catch (ServiceCallException e) {
			throw new RepositoryException(e);
		}
	}

	private String getFullItemPath(String path, String branchName) {
		return getBasePath(branchName) + path;
	}

	private String getBasePath(String branchName) {
		// The branch path combines the analyzed directory, the branch name, the optional suffix
		// and the non-branched flag; every prefix check and strip in this class goes through it.
		return TfsRepositoryUtils.getBasePath(basePath, branchName, branchPathSuffix, nonBranchedMode);
	}

	/**
	 * Null maps to the sentinel -1 without a server call. Otherwise each uncached id costs one
	 * changeset request, and the result is memoized.
	 */
	private long obtainTimestampForRevision(Integer revision) throws ServiceCallException {
		if (revision == null) {
			return -1L;
		}
		if (revisionToTimestampCache.containsKey(revision)) {
			return revisionToTimestampCache.get(revision);
		}

		long timestamp = tfvcVersionControlRestClient.getChangeset(revision, 0).getDate().getTime();
		revisionToTimestampCache.put(revision, timestamp);
		return timestamp;
	}

	/**
	 * Splits ids into cached and uncached and fetches all uncached ones in a single batch request.
	 * For example, ids 5, 7 and 9 with 7 cached fetch only 5 and 9. All three are in the result if
	 * the server returns both, and ids missing from the response are simply absent from the map.
	 */
	private Map<Integer, Long> obtainTimestampsForRevisionBatch(List<Integer> revisions) throws ServiceCallException {
		List<Integer> changesetIdsToFetch = new ArrayList<>();
		Map<Integer, Long> revisionsToTimestamps = new HashMap<>();
		for (int revision : revisions) {
			if (revisionToTimestampCache.containsKey(revision)) {
				revisionsToTimestamps.put(revision, revisionToTimestampCache.get(revision));
			} else {
				changesetIdsToFetch.add(revision);
			}
		}
		if (!changesetIdsToFetch.isEmpty()) {
			List<TfvcChangesetDto> changesets = tfvcVersionControlRestClient.getChangesetBatch(
							new GetChangesetsBody(changesetIdsToFetch))
					.getChangesets();
			for (TfvcChangesetDto changeset : changesets) {
				long timestamp = changeset.getDate().getTime();
				revisionsToTimestamps.put(changeset.getChangesetId(), timestamp);
				revisionToTimestampCache.put(changeset.getChangesetId(), timestamp);
			}
		}

		return revisionsToTimestamps;
	}

	/**
	 * List branches of the TFS repository.
	 *
	 * @return List of branches. Contains only the default branch if branching is disabled.
	 */
	@VisibleForTesting
	Set<String> listBranches() throws RepositoryException {
		// With branching disabled only the default branch is used. Otherwise deleted branches are
		// included so merge sources from them can still be resolved.
		if (!isBranchingEnabled()) {
			return Collections.singleton(getDefaultBranchName());
		}
		return getBranches(true);
	}

	/**
	 * Returns the first branch, in set iteration order, whose base path prefixes the server item.
	 * If several branch paths match, the iteration order decides.
	 */
	private @Nullable String getBranchForMergeSource(Set<String> allBranches, TfvcMergeSourceDto mergeSource) {
		for (String branch : allBranches) {
			if (startsWithBasePath(mergeSource.getServerItem(), branch)) {
				return branch;
			}
		}
		return null;
	}

	/**
	 * includeDeleted separates the full list used for scanning and merges from the live list in
	 * updateLiveBranches. With no lookup paths configured, an empty list is passed on to
	 * TfsRepositoryUtils.listBranchesForPaths.
	 */
	private UnmodifiableSet<String> getBranches(boolean includeDeleted) throws RepositoryException {
		if (nonBranchedMode) {
			return CollectionUtils.asUnmodifiable(Collections.emptySet());
		}
		List<String> paths = CollectionUtils.emptyList();
		if (!branchLookupPaths.isEmpty()) {
			paths = branchLookupPaths;
		}
		return CollectionUtils.asUnmodifiable(new HashSet<>(
		TfsRepositoryUtils.listBranchesForPaths(
				tfvcVersionControlRestClient,
				basePath, paths, getBranchPatternSupport(), includeDeleted)));
	}

	/**
	 * Newest changeset id under basePath, read with descending order and a page size of one. The
	 * assertion fails if the path has no changesets.
	 */
	private int getLatestChangesetId() throws ServiceCallException {
		List<TfvcChangesetDto> changesets = tfvcVersionControlRestClient.getChangesetsBetweenRevisions(null, null,
				basePath, 1, ETfvcChangesetOrder.DESCENDING).getChangesets();
		CCSMAssert.isNotEmpty(changesets, "Did not receive a latest change set");
		return changesets.getFirst().getChangesetId();
	}

	/**
	 * Each loop pass returns early if the stored scan revision has reached the newest changeset.
	 * Otherwise it computes from-revisions and a chunk end, returns early if every branch has
	 * passed the end revision, and fetches revisions in the chunk. getRevisions stores the chunk
	 * end as the last scan revision, so empty chunks still advance. Example: newest 5000 and last
	 * scan 1200 give a chunk of 1201 to 2201. If that is empty, the next pass scans 2202 to 3202,
	 * and so on, until the stored value reaches 5000.
	 */
	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(IChangeRetrieverCommitTree commitTree)
			throws RepositoryException {
		try {
			LOGGER.info("Expanding commit tree.");
			int latestChangesetID = getLatestChangesetId();
			Set<String> branches = null;
			PairList<Integer, String> branchRevisions;  // empty until repo has new revisions
			do {
				if (branches != null) { // only print after retry
					LOGGER.info("No revisions found. Scanning next revision interval.");
				}
				if (hasSeenLatestRevision(latestChangesetID)) {
					LOGGER.info("Commit tree up to date with latest change set {}.", latestChangesetID);
					return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(false).build();
				}

				branches = listBranches();
				ensureBranchesNotEmpty(branches);

				Map<String, Integer> fromRevisionsByBranch = determineFromRevisions(commitTree, branches, latestChangesetID);
				LOGGER.info("Checking for new revisions with from revisions: {}.", fromRevisionsByBranch);

				int toRevision = determineToRevision(fromRevisionsByBranch, latestChangesetID);
				// For example, with end revision 3000 and every branch's from-revision at 3001,
				// toRevision becomes 3000, so the minimum 3001 exceeds it and expansion is
				// finished.
				if (allBranchesAtRevision(fromRevisionsByBranch, toRevision)) {
					LOGGER.info("Reached a configured end commit (exhausted): {}.", toRevision);
					return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(false).build();
				}

				branchRevisions = getRevisions(fromRevisionsByBranch, toRevision, latestChangesetID);
			} while (branchRevisions.isEmpty());
			// The result is marked not fully expanded, so another call continues from the stored
			// last scan revision.
			Set<ICommitTreeNode> addedNodes = processRevisions(commitTree, branches, branchRevisions);
			return CommitTreeExpansionResult.builder().withFullyExpanded(false).withPerformedActualWork(true).withAddedNodes(addedNodes).build();
		} catch (ServiceCallException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * All timestamps are fetched in one batch before any node is added. branchRevisions is already
	 * sorted by revision, so earlier nodes, which later ones use as parents, are added first.
	 */
	private Set<ICommitTreeNode> processRevisions(IChangeRetrieverCommitTree commitTree, Set<String> branches, PairList<Integer, String> branchRevisions)
			throws ServiceCallException {
		LOGGER.info("Processing revisions: {}.", branchRevisions);
		Map<Integer, Long> revisionsToTimestamps = obtainTimestampsForRevisionBatch(branchRevisions.getFirstList());

		Set<ICommitTreeNode> addedNodes = new HashSet<>();
		for (int i = 0; i < branchRevisions.size(); i++) {
			// A revision that touches several branches appears once per branch and yields one node
			// for each.
			addedNodes.add(processRevision(commitTree, branches, branchRevisions.getSecond(i), branchRevisions.getFirst(i), revisionsToTimestamps));
		}
		return addedNodes;
	}

	private static void ensureBranchesNotEmpty(Set<String> branches) throws RepositoryException {
		if (branches.isEmpty()) {
			throw new RepositoryException("Could not find any matching branches. Did you provide the correct include patterns?");
		}
	}

	/**
	 * True once the stored scan revision is at or beyond the newest changeset id; with nothing
	 * stored, it is false.
	 */
	private boolean hasSeenLatestRevision(int latestChangesetID) throws StorageException {
		OptionalInt lastScanRevision = repositoryInfoIndex.getLastScanRevision();
		return lastScanRevision.isPresent() && lastScanRevision.getAsInt() >= latestChangesetID;
	}

	/**
	 * An empty map never counts as exhausted; otherwise true when even the smallest from-revision
	 * lies beyond the given revision.
	 */
	private static boolean allBranchesAtRevision(Map<String, Integer> revisionsByBranch, Integer revision) {
		return !revisionsByBranch.isEmpty() && MathUtils.min(revisionsByBranch.values()) > revision;
	}

	/**
	 * Known branches resume right after the last scan revision; new branches get their own start
	 * through determineFromRevision. The current branch set is then stored as known, so the next
	 * call treats these branches as known.
	 */
	private Map<String, Integer> determineFromRevisions(ICommitTree commitTree, Set<String> branches,
													   int latestChangesetID) throws ServiceCallException, StorageException {
		Map<String, Integer> fromRevisions = new HashMap<>();
		OptionalInt lastScanRevision = repositoryInfoIndex.getLastScanRevision();
		LOGGER.info("Last scan revision: {}.", lastScanRevision);

		Set<String> knownBranches = repositoryInfoIndex.getKnownBranches();
		for (String branch : branches) {
			int fromRevision;
			if (knownBranches.contains(branch) && lastScanRevision.isPresent()) {
				fromRevision = lastScanRevision.getAsInt() + 1;
			} else {
				fromRevision = determineFromRevision(branch, commitTree, latestChangesetID);
			}
			fromRevisions.put(branch, fromRevision);
		}
		repositoryInfoIndex.setKnownBranches(branches);
		return fromRevisions;
	}

	/**
	 * Priority: one past the newest node of this branch in the tree, else the configured start
	 * revision, else the first changeset found on the branch path up to the newest one, else 0.
	 */
	private int determineFromRevision(String branch, ICommitTree commitTree,
			int latestChangesetID) throws ServiceCallException {
		Optional<String> latestRevision = commitTree.getLatestContainedRevisionForBranch(branch);
		if (latestRevision.isPresent()) {
			return Integer.parseInt(latestRevision.get()) + 1;
		} else if (startRevision != null) {
			LOGGER.info("Using start revision as from revision {}.", startRevision);
			return startRevision;
		} else {
			List<Integer> firstRevision = TfsRepositoryUtils.getRevisionsBetween(tfvcVersionControlRestClient,
					getBasePath(branch), 0, latestChangesetID, 1);
			if (!firstRevision.isEmpty()) {
				LOGGER.info("Using first revision on branch {}: {}.", branch, firstRevision.getFirst());
				return firstRevision.getFirst();
			}
			return 0;
		}
	}

	/**
	 * Example: from-revisions main 1201 and dev 900, newest changeset 5000 and end revision 1500.
	 * Then max 1201 + 1000 = 2201, min with 5000 stays 2201, and min with 1500 gives 1500. An end
	 * revision of zero or less is ignored. Because the chunk starts from the largest
	 * from-revision, a lagging branch can scan a range wider than the chunk size.
	 */
	private int determineToRevision(Map<String, Integer> fromRevisions, int latestChangesetID) {
		int toRevision;
		if (!fromRevisions.isEmpty()) {
			toRevision = (int) MathUtils.max(fromRevisions.values()) + REVISION_CHUNK_SIZE;
		} else {
			toRevision = REVISION_CHUNK_SIZE;
		}
		toRevision = Math.min(toRevision, latestChangesetID);
		if (endRevision != null && endRevision > 0) {
			toRevision = Math.min(toRevision, endRevision);
		}
		return toRevision;
	}

	private ICommitTreeNode processRevision(IChangeRetrieverCommitTree commitTree, Set<String> branches, String branch, Integer revision,
			Map<Integer, Long> revisionsToTimestamps) throws ServiceCallException {
		CommitTreeRevision commitTreeRevision = new CommitTreeRevision(revision, branch);
		List<CommitTreeRevision> parentRevisions = determineParentRevisions(commitTree, branches, branch, revision);
		LOGGER.info("Adding commit tree node for {} with parents {}.", commitTreeRevision, parentRevisions);
		// The timestamp comes from the batch map; a revision the batch did not return gives null
		// here.
		return commitTree.addNode(commitTreeRevision, revisionsToTimestamps.get(revision), parentRevisions);
	}

	/**
	 * The first parent is the newest node on the same branch. With branching enabled, branch and
	 * merge sources add parents on other branches, but only when that node already exists in the
	 * tree.
	 */
	private List<CommitTreeRevision> determineParentRevisions(ICommitTree commitTree, Set<String> branches,
															  String branch, Integer revision) throws ServiceCallException {
		LOGGER.debug("Determining parent revisions for branch {} and revision {}, with branches: {}.", branch, revision, branches);
		List<CommitTreeRevision> parentRevisions = new ArrayList<>();
		Optional<String> predecessor = commitTree.getLatestContainedRevisionForBranch(branch);
		predecessor.ifPresent(s -> parentRevisions.add(new CommitTreeRevision(s, branch)));
		if (!isBranchingEnabled()) {
			return parentRevisions;
		}

		// When the branch has no node yet and the TfsRepositoryUtils.getRevisionsBetween query
		// ending at revision - 1 finds anything, the node gets no parents at all, not even merge
		// parents.
		if (predecessor.isEmpty() && !TfsRepositoryUtils.getRevisionsBetween(tfvcVersionControlRestClient,
				getBasePath(branch), revision - 1, 1, 0, false).isEmpty()) {
			return Collections.emptyList();
		}

		Map<String, Integer> mergeRevisions = getMergeRevisions(branches, revision);
		for (Map.Entry<String, Integer> branchToRevisionEntry : mergeRevisions.entrySet()) {
			String mergeBranch = branchToRevisionEntry.getKey();
			// Merges within the same branch are skipped because the same-branch predecessor is
			// already a parent.
			if (mergeBranch.equals(branch)) {
				continue;
			}

			CommitTreeRevision parent = new CommitTreeRevision(branchToRevisionEntry.getValue(), mergeBranch);
			if (commitTree.nodeExists(parent)) {
				parentRevisions.add(parent);
			} else {
				LOGGER.error("Parent not in commit tree: {}.", parent);
			}
		}
		return parentRevisions;
	}

	/**
	 * Collects merge sources of changes flagged as branch or merge and keeps the highest versionTo
	 * per source branch. Sources before the start revision are dropped. Example: sources on one
	 * branch with versionTo 40 and 55 give 55; with start revision 50 and only 40, the branch is
	 * absent.
	 */
	private Map<String, Integer> getMergeRevisions(Set<String> branches, Integer revision) throws ServiceCallException {
		List<TfvcChangeDto> changes = tfvcVersionControlRestClient
				.getChangesForChangeset(revision, Integer.MAX_VALUE - 1).getChanges();
		List<TfvcMergeSourceDto> mergeSources = changes.stream()
				.filter(change -> change.getChangeType().containsAny(BRANCH_OR_MERGE)).map(TfvcChangeDto::getMergeSources)
				.filter(Objects::nonNull).flatMap(Collection::stream).toList();
		Map<String, Integer> branchToRevision = new HashMap<>();

		for (TfvcMergeSourceDto mergeSource : mergeSources) {
			String sourceBranch = getBranchForMergeSource(branches, mergeSource);
			if (!isIncludedMergeSource(mergeSource, sourceBranch)) {
				continue;
			}

			int sourceRevision = mergeSource.getVersionTo();
			if ((branchToRevision.containsKey(sourceBranch) && branchToRevision.get(sourceBranch) >= sourceRevision) ||
					(startRevision != null && sourceRevision < startRevision)) {
				continue;
			}

			branchToRevision.put(sourceBranch, sourceRevision);
		}

		return branchToRevision;
	}

	/**
	 * False for an unknown branch, a branch name that is neither included nor the default branch,
	 * a path outside the branch's base path, or an excluded path.
	 */
	private boolean isIncludedMergeSource(TfvcMergeSourceDto mergeSource, String mergeSourceBranchName) {
		if (mergeSourceBranchName == null) {
			return false;
		}

		if (!isBranchNameIncludedOrDefaultBranch(mergeSourceBranchName)) {
			return false;
		}

		if (!startsWithBasePath(mergeSource.getServerItem(), mergeSourceBranchName)) {
			return false;
		}

		String sourcePath = stripBasePath(mergeSource.getServerItem(), mergeSourceBranchName);
		return isIncluded(sourcePath);
	}

	/**
	 * Collects every revision from each branch's from-revision to toRevision, with no result
	 * limit. Branches already beyond the newest changeset are skipped. toRevision is stored as the
	 * last scan revision even when nothing was found, which is what lets the expansion loop move
	 * on. The pairs are sorted by revision before returning.
	 */
	private PairList<Integer, String> getRevisions(Map<String, Integer> fromRevisionsByBranch,
												  Integer toRevision, int latestChangesetID)
			throws ServiceCallException, StorageException {
		LOGGER.debug("Fetching revisions, toRevision: {}, latestChangesetID: {}, fromRevisionsByBranch: {}.",
				toRevision, latestChangesetID, fromRevisionsByBranch);

		Set<String> branches = fromRevisionsByBranch.keySet();

		PairList<Integer, String> branchRevisions = new PairList<>();
		for (Map.Entry<String, Integer> revisionByBranchEntry : fromRevisionsByBranch.entrySet()) {
			String branch = revisionByBranchEntry.getKey();
			String path = getBasePath(branch);

			if (revisionByBranchEntry.getValue() > latestChangesetID) {
				LOGGER.debug("Skipping branch {} as its from revision is greater than latestChangesetID {}.", branch, latestChangesetID);
				continue;  // no new commits for this branch in this interval
			}

			List<Integer> revisions = TfsRepositoryUtils.getRevisionsBetween(tfvcVersionControlRestClient, path,
					fromRevisionsByBranch.get(branch), toRevision, Integer.MAX_VALUE);
			for (Integer revision : revisions) {
				branchRevisions.add(revision, branch);
			}
		}

		// Only the default branch gets the start-revision check.
		if (branches.contains(getDefaultBranchName())) {
			LOGGER.debug("Ensuring start revision is contained.");
			ensureStartRevisionContained(fromRevisionsByBranch.get(getDefaultBranchName()), branchRevisions);
		}

		repositoryInfoIndex.setLastScanRevision(toRevision);
		CollectionUtils.sortByFirst(branchRevisions);
		return branchRevisions;
	}

	/**
	 * Adds the configured start revision to the default branch's list under four conditions: the
	 * from-revision equals it, it is positive, it is not already present, and a repository-wide
	 * query on "$/" finds a changeset at exactly that number.
	 */
	private void ensureStartRevisionContained(Integer fromRevision, PairList<Integer, String> branchRevisions)
			throws ServiceCallException {
		if (fromRevision == null || fromRevision <= 0 || !fromRevision.equals(startRevision)
				|| !isNotContainedIn(fromRevision, branchRevisions)) {
			return;
		}

		if (!TfsRepositoryUtils.getRevisionsBetween(tfvcVersionControlRestClient, "$/", fromRevision, fromRevision, 1)
				.isEmpty()) {
			branchRevisions.add(fromRevision, getDefaultBranchName());
		}
	}

	private static boolean isNotContainedIn(int integer, PairList<Integer, String> pairList) {
		// True when no pair has the given revision as its first element.
		return pairList.stream().map(ImmutablePair::getFirst).noneMatch(first -> first.equals(integer));
	}

	@Override
	protected void updateLiveBranches(IChangeRetrieverCommitTree commitTree) throws RepositoryException {
		Set<String> branches = new HashSet<>();
		branches.add(getDefaultBranchName());
		if (isBranchingEnabled()) {
			branches.addAll(getBranches(false));
		}
		commitTree.setLiveBranchNames(branches);
	}

	@Override
	public CommitInformation getCommitInformation(CommitTreeRevision revision,
												  List<CommitTreeRevision> parentRevisions) throws RepositoryException {
		TfvcChangesetDto changeSet;
		try {
			changeSet = getChangeSet(revision);
		} catch (ServiceCallException e) {
			throw new RepositoryException(e);
		}
		// The message includes the work item references added by getChangeSetMessage.
		return new CommitInformation(changeSet.getAuthor().getUniqueName(), null, getChangeSetMessage(changeSet));
	}

	@Override
	public boolean shouldCacheContent() {
		return DISABLE_TFS_CONTENT_CACHE;
	}

	@Override
	public String getRevisionIdentifier(CommitTreeRevision revision) {
		// No separator is inserted; basePath already ends in "/", so the identifier is server
		// address, base path and revision text in a row.
		return serverAddress + basePath + revision.toString();
	}

	/** For unit-testing only */
	@VisibleForTesting
	TfsRepositoryInfoIndex getRepositoryInfoIndex() {
		return repositoryInfoIndex;
	}

}
