package com.melnevo.index.repository.tfs;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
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
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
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
import org.joda.time.format.ISODateTimeFormat;

/**
 * Handles communication with Azure DevOps Server / Team Foundation Server.
 */
public class TfsRepositoryConnection extends RepositoryConnectionBase {

	/** Value of the system property that is returned by {@link #shouldCacheContent()}. */
	private static final boolean DISABLE_TFS_CONTENT_CACHE = Boolean
			.parseBoolean(System.getProperty("com.melnevo.disable-tfs-content-cache", "false"));

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Prefix for TFS Work Item references like "WI#123456".
	 */
	public static final String WORK_ITEM_REFERENCE_PREFIX = "WI#";

	private final String basePath;

	private final String branchPathSuffix;

	private static final int REVISION_CHUNK_SIZE = 1000;

	/** Empty list of origin information. */
	private static final Pair<String, CommitDescriptor> EMPTY_ORIGIN_INFO = new Pair<>(null, null);

	/** Response body part returned by the server if requested items are not found. */
	private static final String ITEMS_NOT_FOUND_MESSAGE = "\"message\":\"The items requested either do not exist on the server at the specified versions, or you do not have permission to access them.\"";

	/** Change types of branches and merges. */
	private static final TfvcChangeTypeDto BRANCH_OR_MERGE = new TfvcChangeTypeDto(ETfvcChangeType.BRANCH,
			ETfvcChangeType.MERGE);

	/** Lookup paths for branches. */
	private final List<String> branchLookupPaths;

	/** The start revision. */
	private final Integer startRevision;

	/** The end revision. */
	private final Integer endRevision;

	/**
	 * If enabled all changes are associated with the root. Otherwise a root
	 * corresponds to a branch or the trunk.
	 */
	private final boolean nonBranchedMode;

	/**
	 * Index for retrieving original casing of paths that are available at the current
	 * revision.
	 */
	private final UniformPathCasingIndex uniformPathCasingIndex;

	/**
	 * Index for retrieving and storing information about the repository as required by
	 * Melnevo.
	 */
	private final TfsRepositoryInfoIndex repositoryInfoIndex;

	/**
	 * {@link IAzureDevOpsTfvcRestApi} instance for interfacing with the VersionControlServer.
	 */
	private final IAzureDevOpsTfvcRestApi tfvcVersionControlRestClient;

	/**
	 * Tracks timestamps associated with the revisions.
	 */
	private final Map<Integer, Long> revisionToTimestampCache = new HashMap<>();

	/** Address of the TFS server. */
	private final String serverAddress;

	/** Constructor */
	public TfsRepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
								   ExternalCredentials credentials, List<String> branchLookupPaths, UniformPathCasingIndex uniformPathCasingIndex,
								   TfsRepositoryInfoIndex repositoryInfoIndex, HttpRequestRetryPolicy retryPolicy, Logger interactionLogger,
								   boolean nonBranchedMode) throws RepositoryException {
		super(connectorBaseParameterStep);

		this.branchLookupPaths = branchLookupPaths;
		this.uniformPathCasingIndex = uniformPathCasingIndex;
		this.repositoryInfoIndex = repositoryInfoIndex;
		this.nonBranchedMode = nonBranchedMode;
		this.branchPathSuffix = connectorBaseParameterStep.getBranchPathSuffix();
		this.serverAddress = credentials.uri;
		LOGGER.debug("Creating TfsHttpConnection for uri '{}'.", serverAddress);
		TfsHttpConnection tfsHttpConnection = new TfsHttpConnection(credentials, retryPolicy, interactionLogger);
		this.tfvcVersionControlRestClient = tfsHttpConnection.createAzureDevOpsTfvcRestClient();
		this.basePath = StringUtils.ensureEndsWith(connectorBaseParameterStep.getPathSuffix(), "/");

		this.startRevision = determineStartRevision();
		LOGGER.info("Using start revision {}.", startRevision);
		this.endRevision = determineEndRevision();
	}

	private Integer determineStartRevision() throws RepositoryException {
		String startDateOrRevision = getStartDateOrRevision();
		var revisionRetriever = (FunctionWithException<ZonedDateTime, Integer, RepositoryException>) date -> getFirstRevision(
				date, false);
		var cacheReader = (SupplierWithException<OptionalInt, StorageException>) repositoryInfoIndex::getStartRevision;
		return initRevision(startDateOrRevision, revisionRetriever, cacheReader, repositoryInfoIndex::setStartRevision);
	}

	private Integer determineEndRevision() throws RepositoryException {
		String endDateOrRevision = getEndDateOrRevision();
		var revisionRetriever = (FunctionWithException<ZonedDateTime, Integer, RepositoryException>) date -> getFirstRevision(
				date, true);
		var cacheReader = (SupplierWithException<OptionalInt, StorageException>) repositoryInfoIndex::getEndRevision;
		return initRevision(endDateOrRevision, revisionRetriever, cacheReader, repositoryInfoIndex::setEndRevision);
	}

	/**
	 * Parses a date or revision input and converts it into a revision.
	 *
	 * @param dateOrRevision      Either a date or a revision
	 * @param changeSetIdRetriever Retrieves the revision for a parsed date.
	 * @param cacheReadFunction    Reads cached revision.
	 * @param cacheWriteFunction   Write revision into cache.
	 * @return The revision.
	 */
	private static Integer initRevision(String dateOrRevision,
										FunctionWithException<ZonedDateTime, Integer, RepositoryException> changeSetIdRetriever,
										SupplierWithException<OptionalInt, StorageException> cacheReadFunction,
										ConsumerWithException<Integer, StorageException> cacheWriteFunction) throws RepositoryException {
		try {
			// A cached value in the repository info index always wins over the configured date or
			// revision. Later edits to the connector setting therefore have no effect until that
			// cache is cleared.
			OptionalInt cachedRevision = cacheReadFunction.get();
			if (cachedRevision.isPresent()) {
				return cachedRevision.getAsInt();
			}
			// With no date or revision configured, null is returned and nothing is cached, so
			// callers treat the bound as unset.
			if (StringUtils.isEmpty(dateOrRevision)) {
				return null;
			}
			Optional<ZonedDateTime> date = ConnectorUtils.parseDate(dateOrRevision);
			if (date.isEmpty()) {
				// Input that is not a date must be a plain changeset number; anything else throws
				// NumberFormatException, which is not wrapped into RepositoryException.
				int parsedRevision = Integer.parseInt(dateOrRevision);
				cacheWriteFunction.accept(parsedRevision);
				return parsedRevision;
			}

			Integer result = changeSetIdRetriever.apply(date.get());
			cacheWriteFunction.accept(result);
			return result;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Obtains the changeset ID for the given date spec.
	 */
	private @NonNull Integer getFirstRevision(ZonedDateTime date, boolean older) throws RepositoryException {
		Integer revision;

		// For an end bound (older = true) the last changeset at or before the date is preferred;
		// for a start bound, the first at or after it. If that side is empty, the opposite
		// direction is tried, so a date past the newest changeset still resolves to the newest
		// one.
		if (older) {
			revision = getFirstRevisionBefore(date);
		} else {
			revision = getFirstRevisionAfter(date);
		}

		if (revision != null) {
			return revision;
		}

		if (older) {
			revision = getFirstRevisionAfter(date);
		} else {
			revision = getFirstRevisionBefore(date);
		}

		// If the revision is still unset there are no revisions in the repository
		if (revision == null) {
			throw new RepositoryException(
					"Could not find any revision for spec " + date + ". Please check the connector configuration.");
		}

		return revision;
	}

	private static String getFormattedDateFromCalendar(ZonedDateTime date) {
		return ISODateTimeFormat.dateTimeNoMillis().print(date.toInstant().toEpochMilli());
	}

	/**
	 * Obtains the revision for the revision that occurred right after or at the given
	 * date.
	 */
	private Integer getFirstRevisionAfter(ZonedDateTime date) throws RepositoryException {
		List<TfvcChangesetDto> changesets;
		try {
			changesets = tfvcVersionControlRestClient // suche ab dem datum
					.getChangesetsBetweenDates(getFormattedDateFromCalendar(date), null, basePath, 1,
							ETfvcChangesetOrder.ASCENDING) // nimm immer den ersten
					.getChangesets();
		} catch (ServiceCallException e) {
			throw new RepositoryException(e);
		}
		if (changesets.isEmpty()) {
			return null;
		}
		return changesets.getFirst().getChangesetId();
	}

	/**
	 * Obtains the revision right before the given date.
	 */
	private Integer getFirstRevisionBefore(ZonedDateTime date) throws RepositoryException {
		List<TfvcChangesetDto> changesets;
		try {
			changesets = tfvcVersionControlRestClient
					.getChangesetsBetweenDates(null, getFormattedDateFromCalendar(date), basePath, 1,
							ETfvcChangesetOrder.DESCENDING) // nimm immer den letzen
					.getChangesets();
		} catch (ServiceCallException e) {
			// The server reports a date before the first changeset as HTTP 400 with this text, not
			// as an empty list. Mapping it to null lets getFirstRevision fall back to searching
			// forward.
			if (e.getStatusCode() == 400 && e.getMessage().contains("is before any changeset in the repository")) {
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
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		try {
			LOGGER.debug("Calculating change set for revision {}, parent revision is {}.", revision, parentRevision);
			TfvcChangesetDto tfsChangeset = getChangeSet(revision);
			LOGGER.debug("Retrieved changeset with ID {}.", tfsChangeset.getChangesetId());
			RepositoryChangeSet melnevoChangeSet = createChangeSet(revision, tfsChangeset, parentRevision);
			LOGGER.debug("Melnevo changeset: {}.", melnevoChangeSet.toString());
			return melnevoChangeSet;
		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public boolean supportsSkipping() {
		return false;
	}

	private TfvcChangesetDto getChangeSet(CommitTreeRevision revision)
			throws ServiceCallException {
		LOGGER.info("Getting changeset from TFS for revision {}.", revision);
		return this.tfvcVersionControlRestClient.getChangeset(Integer.parseInt(revision.getRevision()), 0);
	}

	private @NonNull RepositoryChangeSet createChangeSet(CommitTreeRevision revision, TfvcChangesetDto changeSet,
														 @Nullable CommitTreeRevision parentRevision) throws RepositoryException, StorageException, ServiceCallException {
		LOGGER.debug("Retrieving changes for changeset with ID {}.", changeSet.getChangesetId());
		// Integer.MAX_VALUE - 1 is passed as the top count so that all changes of the changeset
		// are returned in one call.
		List<TfvcChangeDto> changes = tfvcVersionControlRestClient
				.getChangesForChangeset(changeSet.getChangesetId(), Integer.MAX_VALUE - 1).getChanges();

		LOGGER.info("Got {} changes for revision {}.", changes.size(), changeSet.getChangesetId());
		changes.forEach(change -> LOGGER.debug("- Change: {}, is Branch: {}, is Folder: {}, changeset ID {}.",
				change.getItem().getPath(), change.getItem().getIsBranch(), change.getItem().getIsFolder(),
				change.getItem().getChangesetId()));

		String basePath = getBasePath(revision.getBranchName());
		LOGGER.info("Base path is {}.", basePath);
		RepositoryChangeSet result = createRepositoryChangeSet(revision, changeSet);
		insertChangesIntoChangeSet(changes, result, revision, revision, parentRevision);
		LOGGER.info("Repo change set for revision {}, parent branch {} and revision branch {} is {}.", revision,
				Objects.requireNonNullElse(parentRevision, revision).getBranchName(), revision.getBranchName(), result.toString());
		return result;
	}

	private RepositoryChangeSet createRepositoryChangeSet(CommitTreeRevision revision, TfvcChangesetDto changeSet)
			throws ServiceCallException {
		String message = getChangeSetMessage(changeSet);

		CommitDescriptor commit = new CommitDescriptor(revision.getBranchName(), changeSet.getDate().getTime());

		return new RepositoryChangeSet(revision.getRevision(), commit, changeSet.getAuthor().getUniqueName(), message,
				getCodePatternSupport(), obtainTimestampForRevision(startRevision));
	}

	/**
	 * Attempts to append associated work item information to the message based on associated work items obtained from Azure DevOps
	 * REST API. If fetching associated work items fails for some reason, the original
	 * message is returned.
	 */
	private String getChangeSetMessage(TfvcChangesetDto changeSet) {
		String message = changeSet.getComment();
		if (message == null) {
			message = "";
		}
		try {
			AssociatedWorkItemsResponseBody queryResult = this.tfvcVersionControlRestClient
					.getAssociatedWorkItems(changeSet.getChangesetId());

			List<AssociatedWorkItemDto> associatedWorkItems = queryResult.getAssociatedWorkItems();
			// When there are no work items, or the work item request fails, the plain comment is
			// returned, with "" for a null comment.
			if (CollectionUtils.isNullOrEmpty(associatedWorkItems)) {
				return message;
			}
			List<String> prefixedWorkItems = CollectionUtils.map(associatedWorkItems, workItem -> WORK_ITEM_REFERENCE_PREFIX + workItem);

			return message + " (" + StringUtils.concat(prefixedWorkItems, ", ") + ')';

		} catch (ServiceCallException e) {
			LOGGER.error("Failed to fetch associated work items for change set {}", changeSet.getChangesetId(), e);
		}
		return message;
	}

	/**
	 * Enhances given {@link RepositoryChangeSet} with the changes contained in the
	 * changeset.
	 *
	 * @param changes            list of changes as fetched from TFS REST API
	 * @param commitRevision     The current commit revision.
	 * @param currentRevision    revision corresponding to the change set
	 * @param parentCurrentRevision revision corresponding to the parent of the change set
	 */
	private void insertChangesIntoChangeSet(List<TfvcChangeDto> changes, RepositoryChangeSet result,
											CommitTreeRevision commitRevision, CommitTreeRevision currentRevision, CommitTreeRevision parentCurrentRevision) throws RepositoryException, StorageException, ServiceCallException {
		LOGGER.debug("Inserting {} changes into change set for revision {}.", changes.size(), commitRevision);

		Set<TfvcChangeDto> deleteChanges = new HashSet<>();
		Set<TfvcChangeDto> otherChanges = new HashSet<>();
		sortChangesIntoDeletedOrElse(deleteChanges, otherChanges, changes);

		CaseInsensitiveStringSet previouslyExistingPaths = TfsRepositoryUtils.getPreviouslyExistingPaths(otherChanges, tfvcVersionControlRestClient, currentRevision, parentCurrentRevision, basePath);

		CaseInsensitiveStringSet nowExistingPaths = TfsRepositoryUtils.getNowExistingPaths(otherChanges, tfvcVersionControlRestClient, currentRevision);

		Set<String> branches = listBranches();

		for (TfvcChangeDto change : changes) {
			String path = change.getItem().getPath();
			// Branch and folder entries carry no file content; only file changes enter the change
			// set.
			if (change.getItem().getIsBranch() || change.getItem().getIsFolder()) {
				continue; // Ignore branch entries and folders
			}			if (!startsWithBasePath(path, commitRevision.getBranchName())) {
				continue; // Ignore all paths that are not below the base path
			}

			Optional<ERepositoryChangeType> optionalChangeType = determineChangeType(currentRevision, parentCurrentRevision, change, deleteChanges, nowExistingPaths, previouslyExistingPaths);
			if (optionalChangeType.isEmpty()) {
				continue; // skip this change
			}
			ERepositoryChangeType changeType = optionalChangeType.get();

			String pathWithoutBasePath = stripBasePath(path, commitRevision.getBranchName());

			String casedPath = this.uniformPathCasingIndex.getCasedPath(pathWithoutBasePath, changeType);
			Pair<String, CommitDescriptor> originInfo = obtainOriginInfo(change, changeType, branches);
			// A merge source on a branch other than the commit's branch cannot be stored as a
			// copy. When the casing differs, the origin path is recorded as an explicit DELETE
			// next to the ADD, and the origin info is cleared so the change is stored as a plain
			// add.
			if (originInfo.getSecond() != null && !commitRevision.getBranchName().equals(originInfo.getSecond().getBranchName())) {
				// The change comes from a different branch as the merge allows cross branch
				// merging so we have to convert a copy to add + delete
				String originPath = this.uniformPathCasingIndex.getCasedPath(originInfo.getFirst(),
						ERepositoryChangeType.DELETE);
				if (changeType == ERepositoryChangeType.ADD && !casedPath.equals(originPath)) {
					// if the add of the file has a different casing than the delete, we also have
					// to add the delete here
					result.addChange(originPath, ERepositoryChangeType.DELETE, null, null);
				}
				originInfo = EMPTY_ORIGIN_INFO;
			}

			result.addChange(casedPath, changeType, originInfo.getFirst(), originInfo.getSecond());
			// Added paths are registered so later changes to the same path reuse this casing.
			if (changeType == ERepositoryChangeType.ADD) {
				this.uniformPathCasingIndex.addPath(casedPath);
			}
		}
	}

	private static void sortChangesIntoDeletedOrElse(Set<TfvcChangeDto> deleteChanges, Set<TfvcChangeDto> otherChanges, List<TfvcChangeDto> changes) {
		changes.forEach(change -> {
			if (change.getChangeType().contains(ETfvcChangeType.DELETE)) {
				deleteChanges.add(change);
			} else {
				otherChanges.add(change);
			}
		});
	}

	private Optional<ERepositoryChangeType> determineChangeType(CommitTreeRevision currentRevision,
																@Nullable CommitTreeRevision parentRevision, TfvcChangeDto change, Set<TfvcChangeDto> deleteChanges,
																CaseInsensitiveStringSet nowExistingPaths, CaseInsensitiveStringSet previouslyExistingPaths) {
		// The old-path lookup swaps the branch segment for the parent's branch, so a change on a
		// newly branched revision is compared with the file in the parent branch. Without the
		// swap, every file of a new branch would count as ADD and never as EDIT.
		boolean existedPreviously = previouslyExistingPaths
				.contains(TfsRepositoryUtils.replaceNewWithOldBranchInPath(change.getItem().getPath(), currentRevision, parentRevision, basePath));
		boolean existsNow = nowExistingPaths.contains(change.getItem().getPath());

		// Existence at the current and previous revision decides the type, not the TFVC change
		// flags. A path that exists now is an EDIT or ADD. A path that is gone now is a DELETE
		// only if it existed before or carries a TFVC delete flag; otherwise the change is
		// skipped.
		if (existsNow) {
			if (existedPreviously) {
				return Optional.of(ERepositoryChangeType.EDIT);
			} else {
				return Optional.of(ERepositoryChangeType.ADD);
			}
		} else {
			// An item that neither existed before nor after the revision and is not a
			// deletion is ignored.
			if (!existedPreviously && !deleteChanges.contains(change)) {
				LOGGER.warn(
						"{} was mentioned in changeset at revision {}, but did neither exist on this nor the previous revision {}.",
						change.getItem().getPath(), currentRevision.getRevision(), TfsRepositoryUtils.getPreviousRevisionString(currentRevision, parentRevision));
				return Optional.empty();
			}

			return Optional.of(ERepositoryChangeType.DELETE);
		}
	}

	private boolean startsWithBasePath(String path, String branchName) {
		return StringUtils.startsWithIgnoreCase(path, getBasePath(branchName));
	}

	private String stripBasePath(String path, String branchName) {
		return StringUtils.stripPrefixIgnoreCase(path, getBasePath(branchName));
	}

	/**
	 * Checks whether a change corresponds to a merge and attempts to determine origin
	 * information in the affirmative case. If the change is not an add with merge
	 * sources or if no merge source yields origin information,
	 * {@link #EMPTY_ORIGIN_INFO} is returned.
	 *
	 * @param change             change from TFS
	 * @param changeType type of TFS change
	 */
	private Pair<String, CommitDescriptor> obtainOriginInfo(TfvcChangeDto change, ERepositoryChangeType changeType, Set<String> branches)
			throws RepositoryException, ServiceCallException {
		List<TfvcMergeSourceDto> mergeSources = change.getMergeSources();

		LOGGER.debug("Obtaining origin info for {}.", change.getItem().getPath());
		// Only ADD changes carrying merge sources can yield a copy origin; edits and deletes
		// always get empty origin info.
		if (changeType != ERepositoryChangeType.ADD || mergeSources == null || mergeSources.isEmpty()) {
			// only ADD operations can have branch/rename info
			LOGGER.debug("Returning empty origin due to change type or empty merge sources.");
			return EMPTY_ORIGIN_INFO;
		}

		// The first merge source that resolves to an included file on a known branch wins; the
		// remaining sources are ignored.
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
	 * Attempts to retrieve origin information like branch name and path from a merge source.
	 *
	 * @param mergeSource The merge source.
	 * @param branches    The set of branch names.
	 * @return The origin information or null if it could not be retrieved.
	 */
	private @Nullable Pair<String, CommitDescriptor> getOriginInfoFromMergeSource(TfvcMergeSourceDto mergeSource,
																				  Set<String> branches) throws RepositoryException, ServiceCallException {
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

		// Branch and folder sources are excluded, and so are lookups that fail or return anything
		// other than exactly one item, so only single-file copies become origins.
		if (!isFile(mergeSource.getServerItem(), mergeSource.getVersionFrom())) {
			LOGGER.debug("Merge source item '{}' from version '{}' is not a file. Returning null.",
					mergeSource::getServerItem, mergeSource::getVersionFrom);
			return null;
		}

		originPath = this.uniformPathCasingIndex.getCasedPath(originPath, null);
		CommitDescriptor commitDescriptor = new CommitDescriptor(mergeSourceBranchName,
				obtainTimestampForRevision(Integer.valueOf(mergeSource.getVersionFrom())));
		LOGGER.debug("Returning {} for {} as origin info.", commitDescriptor, mergeSource.getVersionFrom());
		return new Pair<>(originPath, commitDescriptor);
	}

	/**
	 * Checks the type of the item at the given path and revision.
	 *
	 * @param itemPath The path of the item.
	 * @param revision The revision to check.
	 * @return true if the item is a file, otherwise false.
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
		// Exactly one item must come back; zero items, or a list holding several, means the path
		// is not a single file.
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

	private @NonNull Set<String> getFilePaths(String revision, String branchName)
			throws ServiceCallException, RepositoryException, StorageException {
		List<TfvcItemDto> items = getFileItemsInBranch(branchName, revision);

		Set<String> paths = new HashSet<>();
		for (String path : convertItemsToPaths(items, branchName)) {
			// Crawled paths are put into their known casing and registered, so change sets
			// reported later match these paths case-insensitively.
			String casedPath = this.uniformPathCasingIndex.getCasedPath(path, ERepositoryChangeType.ADD);
			paths.add(casedPath);
			this.uniformPathCasingIndex.addPath(casedPath);
		}
		return paths;
	}

	/**
	 * Retrieves all file items in the given branch at the specified revision.
	 *
	 * @param branchName The name of the branch.
	 * @param revision   The revision to retrieve items from.
	 * @return A list of file items in the specified branch and revision. If the branch is
	 * not found, an empty list is returned.
	 */
	private List<TfvcItemDto> getFileItemsInBranch(String branchName, String revision) throws ServiceCallException {
		List<TfvcItemDto> items;
		try {
			items = tfvcVersionControlRestClient
					.getItems(new GetItemsBody(new TfvcItemDescriptorDto(getBasePath(branchName), revision,
							ETfvcRecursionType.FULL)))
					.getItemSets()
					.stream()
					.flatMap(Collection::stream)
					.toList();
		} catch (ServiceCallException e) {
			// The server reports a missing or inaccessible branch by this message in the response
			// body. Returning an empty list lets a crawl of a branch that does not exist yet
			// succeed with no files.
			if (isTfvcItemNotFoundException(e)) {
				LOGGER.warn(
						"While fetching files for branch {} at revision {}: The branch does not exist at the given revision or Melnevo does not have permission to access it. Returning empty list.",
						branchName, revision);
				return new ArrayList<>();
			}
			throw e;
		}

		return items.stream().filter(item -> !item.getIsBranch() && !item.getIsFolder()).toList();
	}

	private static boolean isTfvcItemNotFoundException(ServiceCallException e) {
		return e.getResponseBody().contains(ITEMS_NOT_FOUND_MESSAGE);
	}

	private Set<String> convertItemsToPaths(List<TfvcItemDto> items, String branchName) {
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
	public IStreamWithException<byte[], RepositoryException> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException {
		List<String> fullItemPaths = CollectionUtils.map(paths, path -> getFullItemPath(path, revision.getBranchName()));
		try {
			return IStreamWithException.wrap(
					TfsRepositoryUtils.getItemContents(revision.getRevision(), fullItemPaths, tfvcVersionControlRestClient)
							.stream(),
					RepositoryException.class);
		} catch (ServiceCallException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns the full item path, i.e. the base path of the branch + file path */
	private String getFullItemPath(String path, String branchName) {
		return getBasePath(branchName) + path;
	}

	/** Returns the base path for a given branch. */
	private String getBasePath(String branchName) {
		return TfsRepositoryUtils.getBasePath(basePath, branchName, branchPathSuffix, nonBranchedMode);
	}

	/**
	 * Returns the millis since epoch of the given revision. Allows null revisions (e.g
	 * the parent of the initial revision) and turns them into -1
	 */
	private long obtainTimestampForRevision(Integer revision) throws ServiceCallException {
		// A null revision, such as the parent of the first one, maps to -1 and makes no server
		// call.
		if (revision == null) {
			return -1;
		}

		if (this.revisionToTimestampCache.containsKey(revision)) {
			return this.revisionToTimestampCache.get(revision);
		}

		long timestamp = this.tfvcVersionControlRestClient.getChangeset(revision, 0).getDate().getTime();

		this.revisionToTimestampCache.put(revision, timestamp);

		return timestamp;
	}

	/**
	 * Returns the millis since epoch for all the given revisions. Only the unknown
	 * revision timestamps are retrieved in a batch request, all others are retrieved from
	 * the cache.
	 */
	private Map<Integer, Long> obtainTimestampsForRevisionBatch(List<Integer> revisions)
			throws ServiceCallException {
		List<Integer> changesetIdsToFetch = new ArrayList<>();
		Map<Integer, Long> revisionsToTimestamps = new HashMap<>();
		for (int revision : revisions) {
			if (this.revisionToTimestampCache.containsKey(revision)) {
				revisionsToTimestamps.put(revision, this.revisionToTimestampCache.get(revision));
			} else {
				changesetIdsToFetch.add(revision);
			}
		}

		if (!changesetIdsToFetch.isEmpty()) {
			List<TfvcChangesetDto> changesets = this.tfvcVersionControlRestClient.getChangesetBatch(new GetChangesetsBody(changesetIdsToFetch)).getChangesets();
			// Only changesets the server returns are cached; a requested id missing from the reply
			// is simply absent from the result map.
			for (TfvcChangesetDto changeset : changesets) {
				long timestamp = changeset.getDate().getTime();
				revisionsToTimestamps.put(changeset.getChangesetId(), timestamp);
				this.revisionToTimestampCache.put(changeset.getChangesetId(), timestamp);
			}
		}

		return revisionsToTimestamps;
	}

	/** @return All branches that are matched. */
	@VisibleForTesting
	Set<String> listBranches() throws RepositoryException {
		// Without branching, the default branch alone is used, even if nonBranchedMode is off.
		if (!isBranchingEnabled()) {
			return Collections.singleton(getDefaultBranchName());
		}
		return getBranches(true);
	}

	/**
	 * Retrieves the branch name that the merge source corresponds to.
	 *
	 * @param allBranches  All branch names.
	 * @param mergeSource The potential merge source.
	 * @return The branch name corresponding to the merge source or null if it cannot be
	 * found in the branch names.
	 */
	private String getBranchForMergeSource(Set<String> allBranches, TfvcMergeSourceDto mergeSource) {
		for (String branch : allBranches) {
			if (startsWithBasePath(mergeSource.getServerItem(), branch)) {
				return branch;
			}
		}
		return null;
	}

	/** Lists all branches at the current revision. */
	private UnmodifiableSet<String> getBranches(boolean includeDeleted) throws RepositoryException {
		// In non-branched mode this returns an empty set, so callers that need branches must not
		// rely on it for that mode.
		if (nonBranchedMode) {
			return CollectionUtils.asUnmodifiable(Collections.emptySet());
		}
		List<String> paths = CollectionUtils.emptyList();
		if (!branchLookupPaths.isEmpty()) {
			paths = branchLookupPaths;
		}
		return CollectionUtils.asUnmodifiable(new HashSet<>(
				TfsRepositoryUtils.listBranchesForPaths(tfvcVersionControlRestClient, basePath, paths, getBranchPatternSupport(), includeDeleted)));
	}

	/**
	 * @return the latest changeset ID contained in the repository. To obtain this, we
	 * access the changesets query, starting at the latest changeset and take only the
	 * first one (there can only be exactly one).
	 */
	private int getLatestChangesetId() throws ServiceCallException {
		List<TfvcChangesetDto> changesets = this.tfvcVersionControlRestClient
				.getChangesetsBetweenRevisions(null, null, basePath, 1, ETfvcChangesetOrder.DESCENDING)
				.getChangesets();
		// An empty reply breaks the assertion, so a repository path without any changeset cannot
		// be expanded.
		CCSMAssert.isNotEmpty(changesets, "Did not receive a latest changeset");
		return changesets.getFirst().getChangesetId();
	}

	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		try {
			LOGGER.info("Expanding commit tree.");

			// Initialize the loop
			int latestChangesetID = getLatestChangesetId();
			Set<String> branches = null;
			PairList<Integer, String> branchRevisions;

			// The loop moves the scan window forward until some branch yields revisions. Each
			// getRevisions call stores toRevision as the last scan revision, so the next pass
			// starts REVISION_CHUNK_SIZE further on, and the hasSeenLatestRevision check ends the
			// loop once the window reaches the latest changeset.
			do {
				if (branches != null) {
					LOGGER.info("No revisions found. Scanning next revision interval.");
				}
				if (hasSeenLatestRevision(latestChangesetID)) {
					LOGGER.info("Commit tree up to date with latest changeset {}.", latestChangesetID);
					return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(false)
							.build();
				}

				branches = listBranches();
				ensureBranchesNotEmpty(branches);

				Map<String, Integer> fromRevisionsByBranch = determineFromRevisions(commitTree, branches,
						latestChangesetID);
				LOGGER.info("Checking for new revisions with from revisions: {}.", fromRevisionsByBranch);

				int toRevision = determineToRevision(fromRevisionsByBranch, latestChangesetID);

				// If every branch's from revision is already above the capped to revision, the
				// configured end revision has been passed and no further work exists.
				if (allBranchesAtRevision(fromRevisionsByBranch, toRevision)) {
					LOGGER.info("Reached a configured end commit (exhausted): {}.", toRevision);
					return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(false)
							.build();
				}

				branchRevisions = getRevisions(fromRevisionsByBranch, toRevision, latestChangesetID);

			} while (branchRevisions.isEmpty());

			Set<ICommitTreeNode> addedNodes = processRevisions(commitTree, branches, branchRevisions);

			return CommitTreeExpansionResult.builder().withFullyExpanded(false).withPerformedActualWork(true)
					.withAddedNodes(addedNodes).build();

		} catch (ServiceCallException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Processes all given revisions and adds them to the current commit tree.
	 *
	 * @return the added commit tree nodes
	 */
	private Set<ICommitTreeNode> processRevisions(ICommitTree currentCommitTree,
												  Set<String> branches, PairList<Integer, String> branchRevisions) throws ServiceCallException {
		LOGGER.info("Processing revisions: {}.", branchRevisions);
		// All timestamps are fetched in one batch call before the nodes are added, so no
		// per-revision changeset request is needed.
		Map<Integer, Long> revisionsToTimestamps = obtainTimestampsForRevisionBatch(branchRevisions.getFirstList());
		Set<ICommitTreeNode> addedNodes = new HashSet<>();
		for (int i = 0; i < branchRevisions.size(); i++) {
			addedNodes.add(processRevision(currentCommitTree, branches,
					branchRevisions.getSecond(i), branchRevisions.getFirst(i), revisionsToTimestamps));
		}
		return addedNodes;
	}

	private static void ensureBranchesNotEmpty(Set<String> branches) throws RepositoryException {
		if (branches.isEmpty()) {
			throw new RepositoryException(
					"Could not find any matching branches. Did you provide the correct include patterns?");
		}
	}

	private boolean hasSeenLatestRevision(int latestChangesetID) throws StorageException {
		OptionalInt lastScanRevision = this.repositoryInfoIndex.getLastScanRevision();

		return lastScanRevision.isPresent() && lastScanRevision.getAsInt() >= latestChangesetID;
	}

	private static boolean allBranchesAtRevision(Map<String, Integer> revisionsByBranch, Integer revision) {
		return !revisionsByBranch.isEmpty() && MathUtils.min(revisionsByBranch.values()) > revision;
	}

	private Map<String, Integer> determineFromRevisions(ICommitTree commitTree,
														Set<String> branches, int latestChangesetID) throws ServiceCallException, StorageException {
		Map<String, Integer> fromRevisions = new HashMap<>();
		OptionalInt lastScanRevision = this.repositoryInfoIndex.getLastScanRevision();
		LOGGER.info("Last scan revision: {}.", lastScanRevision);

		Set<String> knownBranches = this.repositoryInfoIndex.getKnownBranches();
		for (String branch : branches) {
			int fromRevision;
			// A branch that is already known resumes right after the last scanned revision. A new
			// branch starts after its latest node in the tree, or at the start revision, or at its
			// first changeset, or at 0 when it has none.
			if (knownBranches.contains(branch) && lastScanRevision.isPresent()) {
				fromRevision = lastScanRevision.getAsInt() + 1;
			} else {
				// first time we are seeing this branch (either at all, or for this commit tree)
				fromRevision = determineFromRevision(branch, commitTree, latestChangesetID);
			}

			fromRevisions.put(branch, fromRevision);
		}

		// The known branches are replaced by the current set, so a branch that drops out and comes
		// back later is treated as new again.
		this.repositoryInfoIndex.setKnownBranches(branches);

		return fromRevisions;
	}

	private int determineFromRevision(String branch, ICommitTree commitTree,
									  int latestChangesetID) throws ServiceCallException {
		Optional<String> latestRevision = commitTree.getLatestContainedRevisionForBranch(branch);

		if (latestRevision.isPresent()) {
			return Integer.parseInt(latestRevision.get()) + 1;
		}

		if (this.startRevision != null) {
			LOGGER.info("Using start revision as from revision {}.", this.startRevision);
			return this.startRevision;
		}

		List<Integer> firstRevision = TfsRepositoryUtils.getRevisionsBetween(
				this.tfvcVersionControlRestClient, getBasePath(branch), 0, latestChangesetID, 1);

		if (!firstRevision.isEmpty()) {
			LOGGER.info("Using first revision on branch {}: {}.", branch, firstRevision.getFirst());
			return firstRevision.getFirst();
		}

		return 0;
	}

	/**
	 * Determines the last commit that should be analyzed, with
	 * {@value #REVISION_CHUNK_SIZE} as number of analysed commits per cycle.
	 *
	 * @return the last commit to be analysed
	 */
	private int determineToRevision(Map<String, Integer> fromRevisions, int latestChangesetID) {
		int toRevision;
		if (!fromRevisions.isEmpty()) {
			// The window is measured from the largest from revision. Example: from revisions 120
			// and 4500 give to = 5500, then capped by the latest changeset and by a positive end
			// revision. Branches starting far behind still only move up to that bound.
			toRevision = (int) MathUtils.max(fromRevisions.values()) + REVISION_CHUNK_SIZE;
		} else {
			toRevision = REVISION_CHUNK_SIZE;
		}

		// Limit to latest repository revision
		toRevision = Math.min(toRevision, latestChangesetID);

		// Limit to end revision if it is set
		if (this.endRevision != null && this.endRevision > 0) {
			toRevision = Math.min(toRevision, this.endRevision);
		}

		return toRevision;
	}

	/**
	 * Processes a revision. Set the tree predecessor for a revision and add it to the
	 * commit tree.
	 *
	 * @return the node in the commit graph representing the revision.
	 */
	private ICommitTreeNode processRevision(ICommitTree currentCommitTree, Set<String> branches,
											String branch, Integer revision, Map<Integer, Long> revisionsToTimestamps) throws ServiceCallException {
		CommitTreeRevision commitTreeRevision = new CommitTreeRevision(String.valueOf(revision), branch);
		List<CommitTreeRevision> parentRevisions = determineParentRevisions(currentCommitTree, branches, branch, revision);

		LOGGER.info("Adding commit tree node for {} with parents {}.", commitTreeRevision, parentRevisions);
		return currentCommitTree.addNode(commitTreeRevision, revisionsToTimestamps.get(revision), parentRevisions);
	}

	/**
	 * Determines the parent revisions for a given revision. There are two components
	 * that determine the parents of a revision:
	 * <ol>
	 * <li>The predecessor revision on the same branch.</li>
	 * <li>Merge commits of other branches into the current branch.</li>
	 * </ol>
	 */
	private List<CommitTreeRevision> determineParentRevisions(ICommitTree currentCommitTree,
															  Set<String> branches, String branch, Integer revision) throws ServiceCallException {
		LOGGER.debug("Determining parent revisions for branch {} and revision {}, with branches: {}.", branch, revision,
				branches);
		List<CommitTreeRevision> parentRevisions = new ArrayList<>();

		Optional<String> predecessor = currentCommitTree.getLatestContainedRevisionForBranch(branch);
		predecessor.ifPresent(s -> parentRevisions.add(new CommitTreeRevision(s, branch)));

		if (!isBranchingEnabled()) {
			return parentRevisions;
		}

		// Without a predecessor in the tree, a revision with earlier revisions on its
		// branch path gets no parents.
		if (predecessor.isEmpty()
				&& !TfsRepositoryUtils.getRevisionsBetween(
				this.tfvcVersionControlRestClient, getBasePath(branch), revision - 1, 1, 0, false)
				.isEmpty()) {
			return Collections.emptyList();
		}

		Map<String, Integer> mergeRevisions = getMergeRevisions(branches, revision);
		for (Map.Entry<String, Integer> branchToRevisionEntry : mergeRevisions.entrySet()) {
			String mergeBranch = branchToRevisionEntry.getKey();
			// A merge from a path of the same branch would give a self-edge, and the same-branch
			// predecessor is already added above.
			if (mergeBranch.equals(branch)) {
				continue; // if branch is already processed
			}

			CommitTreeRevision parent = new CommitTreeRevision(branchToRevisionEntry.getValue().toString(),
					mergeBranch);
			// Merge parents missing from the tree are logged and dropped rather than failing the
			// whole expansion.
			if (currentCommitTree.nodeExists(parent)) {
				parentRevisions.add(parent);
			} else {
				LOGGER.error("Parent not in commit tree: {}.", parent);
			}
		}
		return parentRevisions;
	}

	/**
	 * Retrieves all merges into the branch for a given revision.
	 *
	 * @param branches The branches that will be checked for merges.
	 * @param revision The revision to check.
	 * @return The branch names and corresponding revisions of the merges.
	 */
	private Map<String, Integer> getMergeRevisions(Set<String> branches, Integer revision) throws ServiceCallException {
		List<TfvcChangeDto> changes = this.tfvcVersionControlRestClient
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
			// For each source branch only the highest source revision is kept, so several merge
			// sources from one branch yield one parent edge. Sources older than the configured
			// start revision are dropped because those nodes can never be in the tree.
			if ((branchToRevision.containsKey(sourceBranch)
					&& branchToRevision.get(sourceBranch) >= sourceRevision)
					|| (startRevision != null && sourceRevision < startRevision)) {
				continue;
			}
			branchToRevision.put(sourceBranch, sourceRevision);
		}

		return branchToRevision;
	}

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
	 * Fetches all revisions for the given branches between their from revision and the
	 * given to revision.
	 *
	 * @param fromRevisionsByBranch The from revision of each branch
	 * @param toRevision      The youngest to get revision
	 * @return Known branch names with the respective revisions
	 */
	private PairList<Integer, String> getRevisions(Map<String, Integer> fromRevisionsByBranch, Integer toRevision,
												   int latestChangesetID) throws ServiceCallException, StorageException {
		LOGGER.debug("Fetching revisions, toRevision: {}, latestChangesetID: {}, fromRevisionsByBranch: {}.",
				toRevision, latestChangesetID, fromRevisionsByBranch);
		Set<String> branches = fromRevisionsByBranch.keySet();
		PairList<Integer, String> branchRevisions = new PairList<>();

		for (Map.Entry<String, Integer> revisionByBranchEntry : fromRevisionsByBranch.entrySet()) {
			String branch = revisionByBranchEntry.getKey();
			String path = getBasePath(branch);
			// A from revision past the latest changeset means the branch has nothing new. Skipping
			// it avoids an empty range query.
			if (revisionByBranchEntry.getValue() > latestChangesetID) {
				LOGGER.debug("Skipping branch {} as its from revision is greater than latestChangesetID {}.", branch,
						latestChangesetID);
				continue;
			}

			List<Integer> revisions = TfsRepositoryUtils.getRevisionsBetween(this.tfvcVersionControlRestClient,
					path, fromRevisionsByBranch.get(branch), toRevision, Integer.MAX_VALUE);

			for (Integer revision : revisions) {
				branchRevisions.add(revision, branch);
			}
		}

		if (branches.contains(getDefaultBranchName())) {
			LOGGER.debug("Ensuring start revision is contained.");
			// Avoid an API call to the TFS if there is no root branch
			ensureStartRevisionContained(fromRevisionsByBranch.get(getDefaultBranchName()), branchRevisions);
		}

		// The last scan revision is stored before any node is added. If a later step fails, those
		// revisions are not fetched again by the known-branch path.
		this.repositoryInfoIndex.setLastScanRevision(toRevision);
		// Revisions are sorted by changeset id so parents are added to the tree before their
		// children across all branches.
		CollectionUtils.sortByFirst(branchRevisions);

		return branchRevisions;
	}

	/**
	 * Ensures that the start revision is contained in the list of revisions. The root
	 * revisions that occurred before the start revision are lazy loaded.
	 */
	private void ensureStartRevisionContained(Integer fromRevision, PairList<Integer, String> branchRevisions)
			throws ServiceCallException {
		// The start revision is added only when this pass begins exactly at the configured start
		// revision, it was not already found on the branch path, and a changeset with that id
		// exists on the root "$/". A start revision taken from a date on a subpath may not touch
		// the default branch's path, so without this step the first commit would never enter the
		// tree.
		if (fromRevision != null && fromRevision > 0 && fromRevision.equals(this.startRevision)
				&& isNotContainedIn(fromRevision, branchRevisions) && !TfsRepositoryUtils
				.getRevisionsBetween(this.tfvcVersionControlRestClient, "$/", fromRevision, fromRevision, 1)
				.isEmpty()) {
			// only if the start revision is contained as a changeset on the root branch we
			// can decide to include the revision here
			branchRevisions.add(fromRevision, getDefaultBranchName());
		}
	}

	/**
	 * Boxed values are compared with equals, not ==, since Integers outside the small cached range
	 * are distinct objects.
	 */
	private static boolean isNotContainedIn(int integer, PairList<Integer, String> pairList) {
		return pairList.stream().map(ImmutablePair<Integer, String>::getFirst)
				.noneMatch(first -> first.equals(integer));
	}

	@Override
	protected void updateLiveBranches(ICommitTree commitTree) throws RepositoryException {
		Set<String> branches = new HashSet<>();
		branches.add(getDefaultBranchName());
		if (isBranchingEnabled()) {
			branches.addAll(this.getBranches(false));
		}

		commitTree.setLiveBranchNames(branches);
	}

	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
														  List<CommitTreeRevision> parentRevisions) throws RepositoryException {

		TfvcChangesetDto changeSet;
		try {
			changeSet = getChangeSet(revision);
		} catch (ServiceCallException e) {
			throw new RepositoryException(e);
		}

		String message = getChangeSetMessage(changeSet);

		return new Pair<>(changeSet.getAuthor().getUniqueName(), message);
	}

	@Override
	public @Nullable String getEmail(CommitTreeRevision revision, List<CommitTreeRevision> parentRevisions) {
		return null;
	}

	@Override
	public boolean shouldCacheContent() {
		// The cache flag is returned as is, so setting the "disable" property to true turns
		// content caching on.
		return DISABLE_TFS_CONTENT_CACHE;
	}

	@Override
	public String getRevisionIdentifier(CommitTreeRevision revision) {
		return serverAddress + basePath + revision.toString();
	}

	@VisibleForTesting
	TfsRepositoryInfoIndex getRepositoryInfoIndex() {
		return repositoryInfoIndex;
	}
}
