package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.trigger.ArtifactPathsByRevision;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.IChangeRetrieverCommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.external.input.external_storage.migration.MigratedArchivePathsIndex;
import com.melnevo.index.repository.CommitInformation;
import com.melnevo.index.repository.ERepositoryChangeType;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.RepositoryChangeSet;
import com.melnevo.index.repository.RepositoryNeedsRescheduleException;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.base.RepositoryConnectionBase;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Gatherers;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.stream.IStreamSource;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

public abstract class ArtifactStoreRepositoryConnectionBase<T extends ArtifactStoreRepositoryInfoBase, S extends SimpleArtifactStoreClientBase<T>>
		extends RepositoryConnectionBase {

	private static final int PROCESSED_ARTIFACTS_PER_BATCH = 5;

	private static final Logger LOGGER = LogManager.getLogger();

	private final T repositoryInfo;
	private final IArtifactStoreCommitResolver commitResolver;
	private final ReportMappingSupport reportMappingSupport;

	private final long startTimestamp;
	private final long endTimestamp;

	protected final IProfilingMonitor profilingMonitor;

	private final IParallelTaskExecutor parallelTaskExecutor;

	private final SupplierWithException<S, ProjectConfigurationException> client;

	private final MigratedArchivePathsIndex migratedArchivePathsIndex;

	/** Artifact paths deferred in the most recent scan, grouped by revision. */
	private ArtifactPathsByRevision deferredArtifactPathsFromCurrentScan = new ArtifactPathsByRevision();

	protected ArtifactStoreRepositoryConnectionBase(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
			ArtifactStoreRepositoryConnectorBaseParameters artifactStoreRepositoryConnectorBaseParameters,
			T repositoryInfo, IProfilingMonitor profilingMonitor, ReportMappingSupport reportMappingSupport,
			FunctionWithException<T, S, ProjectConfigurationException> clientCreator,
			IParallelTaskExecutor parallelTaskExecutor) throws RepositoryException {
		super(connectorBaseParameterStep);
		this.repositoryInfo = repositoryInfo;
		this.reportMappingSupport = reportMappingSupport;

		commitResolver = repositoryInfo.createCommitResolver(getConnectionIdentifier());

		// Both bounds are fixed once at construction, so changes to the configured range apply
		// only to a new connection.
		startTimestamp = getInstantForStartDateOrRevision(connectorBaseParameterStep.getStartDateOrRevision(),
				connectorBaseParameterStep.getMinimalStartTimestamp()).toEpochMilli();
		endTimestamp = getInstantForEndDateOrRevision(connectorBaseParameterStep.getEndDateOrRevision())
				.toEpochMilli();
		this.profilingMonitor = profilingMonitor;

		this.parallelTaskExecutor = parallelTaskExecutor;

		// The client is created on the first get call and then reused for the life of this
		// connection.
		this.client = SupplierWithException.memoize(() -> clientCreator.apply(repositoryInfo));

		this.migratedArchivePathsIndex = artifactStoreRepositoryConnectorBaseParameters.getMigratedArchivePathsIndex();
	}

	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		return commitResolver.resolveCommit(revision, getDefaultBranchName()).resolvedCommit()
				.map(CommitDescriptor::getTimestamp);
	}

	@Override
	public String getLocationDescription() {
		return StringUtils.ensureEndsWith(repositoryInfo.getExternalAccount().uri, "/") + repositoryInfo
				.getRepositoryOrBucketName();
	}

	/**
	 * Returns the type of the artifact store, which specifies that concrete connection.
	 */
	protected abstract String getArtifactStoreType();

	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(IChangeRetrieverCommitTree commitTree)
			throws RepositoryException, RescheduleRequestedException {
		try {
			prepareForItemScan();

			profilingMonitor.startProfiling("Remote list artifacts");

			ItemQueryResultData itemQueryResultData = client.get()
					.findItems(repositoryInfo, getPollingInterval());
			updateTotalArtifactStoreSizeMonitoring(itemQueryResultData);
			List<ArtifactStoreItemData> dataItems = itemQueryResultData.results;
			LOGGER.info("Fetched {} items.", dataItems.size());
			List<ArtifactStoreItemData> filteredDataItems = filterAdditionalExternalStorageItems(
					repositoryInfo.getKeyIncludeExcludePatterns().filterArtifacts(dataItems));

			if (filteredDataItems.isEmpty()) {
				// An empty match is expected often enough for external storage that it is only
				// logged at debug level there.
				Level logLevel = repositoryInfo.isExternalStorage() ? Level.DEBUG : Level.WARN;
				LOGGER.log(logLevel,
						"The provided search patterns did not match any items in the artifact store");
			}

			profilingMonitor.stopProfiling("Remote list artifacts");

			profilingMonitor.startProfiling("Integrate into commit tree");

			RemoteExternalDataRevisions remoteRevisions = getRemoteArtifactStoreRevisions(filteredDataItems,
					itemQueryResultData.getScanType());
			// The client is notified only after revisions are collected and recorded in the index.
			// An exception before this point skips the notification.
			client.get().notifyItemsProcessedWithoutRescheduling(repositoryInfo);
			LOGGER.debug("RemoteArtifactStoreRevisions before pruning revisions:\n{}",
					remoteRevisions::getRevisionDump);
			// Pruning by time range happens before the required-zip filter, so a default-branch
			// revision kept by pruning can still be discarded for missing required files.
			remoteRevisions.pruneRevisions(getDefaultBranchName(), startTimestamp, endTimestamp);
			remoteRevisions.discardRevisionsMissingRequiredZipFiles(repositoryInfo.getRequiredZipFilePatterns());
			LOGGER.debug("RemoteArtifactStoreRevisions after pruning revisions:\n{}",
					remoteRevisions::getRevisionDump);
			updateAnalyzedArtifactStoreSizeMonitoring(remoteRevisions, itemQueryResultData.getScanType());

			Set<ICommitTreeNode> addedNodes = new ArtifactStoreCommitTreeUpdater<>(commitTree, getArchiveIndex(),
					repositoryInfo.getBranchAnalysisStateIndex(), getLowerTimestampBoundaryForChanges())
					.updateCommitTree(remoteRevisions, itemQueryResultData.getScanType());

			// This may throw a rollback request instead of returning, after the commit tree has
			// already been updated.
			rollbackOnTimestampCollisionsWithParent(addedNodes);

			profilingMonitor.stopProfiling("Integrate into commit tree");

			return CommitTreeExpansionResult.builder()
					.withFullyExpanded(true)
					.withPerformedActualWork(true)
					.withAddedNodes(addedNodes)
					.build();
		} catch (ProjectConfigurationException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Detects if new uploads include revisions for commits that were resolved based on timestamps, i.e. because the
	 * revisions are not valid GIT revisions, but number of milliseconds, e.g., '1553511592001'. This can happen if a
	 * user first uploaded archives with milliseconds as revisions and then later uploaded the same archives (or an
	 * archive updated since the first upload) with actual GIT revision names instead. Since Melnevo stores the
	 * timestamp together with the commit descriptor, we can simply rollback to the timestamp when we first detected the
	 * archive, i.e. the timestamp that equals the resolved millisecond revision.
	 */
	private void rollbackOnTimestampCollisionsWithParent(Set<ICommitTreeNode> addedNodes)
			throws RepositoryNeedsRollbackException, StorageException {
		Map<String, Long> rollbackTimestampByBranch = new HashMap<>();
		List<TimestampCollision> collisions = new ArrayList<>();

		for (ICommitTreeNode node : addedNodes) {
			Optional<CommitTreeRevision> collidingParent = findTimestampCollidingParent(node);
			if (collidingParent.isPresent()) {
				collisions.add(new TimestampCollision(node.getRevision(), collidingParent.get()));

				// A rollback to one millisecond before the colliding node re-imports that node.
				// Merging with min keeps the earliest such point per branch, so one rollback
				// covers every collision on that branch. Example: nodes at 2000 and 1500 on one
				// branch give a rollback timestamp of 1499.
				rollbackTimestampByBranch.merge(node.getBranchName(),
						node.getOriginalTimestamp() - 1,
						Math::min);
			}
		}

		if (rollbackTimestampByBranch.isEmpty()) {
			return;
		}

		// Remove the data for all affected revisions so they are re-imported when the rollback is performed
		for (TimestampCollision collision : collisions) {
			getArchiveIndex().removeDataForRevision(collision.revisionBasedNode());
			getArchiveIndex().removeArchivesForRevision(collision.revisionBasedNode());

			getArchiveIndex().removeDataForRevision(collision.timestampBasedParentNode());
			getArchiveIndex().removeArchivesForRevision(collision.timestampBasedParentNode());
		}

		String message = "Detected timestamp collisions: revision-based uploads resolved to the same commits as" +
				" previously imported timestamp-based uploads. Triggering rollback to re-import the commits using" +
				" the revision-based path. Affected branches and rollback timestamps: "
				+ rollbackTimestampByBranch;
		LOGGER.warn(message);
		// This is thrown only after the index entries above are removed, so the re-import after
		// the rollback starts from an empty state for those revisions.
		throw new RepositoryNeedsRollbackException(message, rollbackTimestampByBranch);
	}

	private static Optional<CommitTreeRevision> findTimestampCollidingParent(ICommitTreeNode node) {
		long nodeTimestamp = node.getOriginalTimestamp();
		String timestampAsString = Long.toString(nodeTimestamp);

		// A node whose revision is exactly the millisecond value is itself timestamp-based and cannot collide.
		if (node.getRevision().getRevision().equals(timestampAsString)) {
			return Optional.empty();
		}

		for (CommitTreeRevision parentRevision : node.getParentRevisions()) {
			if (parentRevision.getRevision().equals(timestampAsString)) {
				return Optional.of(parentRevision);
			}
		}
		return Optional.empty();
	}

	/**
	 * A potential usecase for using external storage is that you can do additional preprocessing for your archives.
	 * E.g., you can anonymize your data or add additional external storage meta-info files. As a product of this
	 * preprocessing step you might create archives inside your target storage. These archives will be detected as
	 * items by our scan, which causes a lot of duplicate imports. To not bring your input storage in an invalid state
	 * or break due to corrupt archives, we ignore nested .zips, but not archives that are used for importing meta data
	 * files.
	 */
	private List<ArtifactStoreItemData> filterAdditionalExternalStorageItems(List<ArtifactStoreItemData> dataItems) {
		if (repositoryInfo.isExternalStorage()) {
			return dataItems.stream()
					// this does NOT filter out nested .zips used for metadata files, as that would break analyses for
					// line changes, test rollups, and other metadata file types!
					.filter(Predicate.not(ArtifactStoreItemData::isMetadata))
					// avoid duplicate imports of already migrated archives
					.filter(Predicate.not(this::wasMigrated))
					.toList();
		}
		return dataItems;
	}

	private boolean wasMigrated(ArtifactStoreItemData item) {
		try {
			boolean wasMigrated = migratedArchivePathsIndex.wasMigrated(item.getFullPath());
			if (wasMigrated) {
				LOGGER.debug("Ignoring item with full path '{}' as it was migrated.", item.getFullPath());
			} else {
				LOGGER.debug("Item with full path '{}' was not migrated and will be imported.", item.getFullPath());
			}
			return wasMigrated;
		} catch (StorageException e) {
			LOGGER.atError().withThrowable(e)
					.log("Failed to check if '{}' was migrated. This archive will be integrated, but may cause a rollback.", item.getFullPath());
			// When the migration check fails, the item is kept. A duplicate import is accepted as
			// the lesser risk compared to losing data.
			return false;
		}
	}

	private void updateTotalArtifactStoreSizeMonitoring(ItemQueryResultData itemQueryResultData)
			throws StorageException {
		long allRemoteItemsContentSize = itemQueryResultData.stream()
				.mapToLong(ArtifactStoreItemData::getContentLength).sum();

		EArtifactStoreScanType scanType = itemQueryResultData.getScanType();
		updateSizeMonitoring(allRemoteItemsContentSize, scanType, getArchiveIndex()::getTotalArtifactStoreSize,
				getArchiveIndex()::storeTotalArtifactStoreSize);
	}

	private void updateAnalyzedArtifactStoreSizeMonitoring(RemoteExternalDataRevisions remoteRevisions,
			EArtifactStoreScanType scanType) throws StorageException {
		long analyzedContentSize = remoteRevisions.sizeByRevision.values().stream().mapToLong(l -> l).sum();
		updateSizeMonitoring(analyzedContentSize, scanType, getArchiveIndex()::getAnalyzedArtifactStoreSize,
				getArchiveIndex()::storeAnalyzedArtifactStoreSize);
	}

	private static void updateSizeMonitoring(long computedSize, EArtifactStoreScanType scanType,
			SupplierWithException<Long, StorageException> getExistingSize,
			ConsumerWithException<Long, StorageException> storeSize) throws StorageException {
		// A full scan stores the computed size directly. Other scan types fall back to the
		// computed size only when nothing is stored yet.
		if (scanType == EArtifactStoreScanType.FULL_SCAN) {
			storeSize.accept(computedSize);
		} else {
			Long existingSize = getExistingSize.get();
			if (existingSize == null) {
				storeSize.accept(computedSize);
			} else {
				if (scanType == EArtifactStoreScanType.TIME_RANGE_SCAN) {
					// When updating a specific time range of items, we cannot adjust the stored value in our local
					// instance because that is just a new, independent, instance that reads the old state from shared
					// persistence. In such a scenario we also do not need this monitoring, because we want to check if
					// an instance analyzes the whole bucket or slightly more than that.
				} else {
					// Incremental scans add to the stored total. Any other non-range, non-full
					// scan type overwrites the total, which may lower it.
					if (scanType.isIncremental()) {
						computedSize += existingSize;
					}
					// if we keep an instance alive while creating new instances for each update, these instances often
					// compute a value or orders of magnitude lower than the number of items scanned at a given moment
					// in time. In this scenario, we would also like to reduce the number of stored items, to not report
					// incorrect values.
					storeSize.accept(computedSize);
				}
			}
		}
	}

	private RemoteExternalDataRevisions getRemoteArtifactStoreRevisions(List<ArtifactStoreItemData> items,
			EArtifactStoreScanType scanType) throws StorageException, RepositoryException {

		// Warning counts from earlier deferrals are loaded only on full scans.
		Map<String, Integer> previousWarningCounts = loadPreviousWarningCounts(scanType);
		RevisionCollectionResult result = RemoteArtifactStoreRevisionCollector.collectRevisions(
				repositoryInfo,
				commitResolver,
				items,
				getDefaultBranchName(),
				this::isBranchNameIncludedOrDefaultBranch,
				previousWarningCounts);

		getArchiveIndex().recordDeferredPaths(result.deferredArtifacts(),
				result.knownArtifactPathsByRevision().getRevisions(), scanType);

		getArchiveIndex().recordKnownArtifactPaths(result.knownArtifactPathsByRevision(), scanType);

		// This replaces the previous scan's deferred paths instead of merging with them, so
		// loadDeferredArtifactPaths only reflects the latest scan.
		deferredArtifactPathsFromCurrentScan = groupByRevision(result.deferredArtifacts());

		return result.integratedRevisions();
	}

	/**
	 * Loads the warning counts of previously deferred artifacts by artifact path. Only full scans use them; for all
	 * other scan types an empty map is returned.
	 */
	private Map<String, Integer> loadPreviousWarningCounts(EArtifactStoreScanType scanType) throws StorageException {
		if (scanType != EArtifactStoreScanType.FULL_SCAN) {
			return Map.of();
		}
		// Collectors.toMap throws on duplicate keys, so the stored deferred artifacts must have
		// unique artifact paths.
		return getArchiveIndex().loadDeferredArtifacts().stream()
				.collect(Collectors.toMap(DeferredArtifact::artifactPath, DeferredArtifact::warningCount));
	}

	private static ArtifactPathsByRevision groupByRevision(List<DeferredArtifact> deferredArtifacts) {
		ArtifactPathsByRevision paths = new ArtifactPathsByRevision();
		for (DeferredArtifact deferred : deferredArtifacts) {
			paths.add(deferred.revision(), deferred.artifactPath());
		}
		return paths;
	}

	/**
	 * Returns the artifact paths that were deferred in the most recent scan, grouped by revision.
	 */
	public ArtifactPathsByRevision loadDeferredArtifactPaths() {
		return deferredArtifactPathsFromCurrentScan;
	}

	/**
	 * Returns the timestamp before which changes are ignored, or the epoch if no age limit is configured.
	 */
	private long getLowerTimestampBoundaryForChanges() {
		// Example: an age limit of 30 days yields now minus 30 days in epoch milliseconds. Without
		// a limit the result is 0.
		return repositoryInfo.getIgnoreChangesOlderThan()
				.map(age -> DateTimeUtils.now().minus(age))
				.orElse(Instant.EPOCH).toEpochMilli();
	}

	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		try {
			// A null change set is returned for a revision whose archives are not all in the
			// index.
			if (revisionMissingInIndex(revision)) {
				LOGGER.error("Downloading all archives for revision {} failed! Handling as empty upload.", revision);
				return null;
			}
			if (revisionMissingInIndex(parentRevision)) {
				LOGGER.error(
						"Downloading all archives for parent revision {} of revision {} failed! This should never happen, as failed revisions are skipped!",
						parentRevision, revision);
				return null;
			}
			Map<String, byte[]> currentContentHashes = getArchiveIndex().getAllPathsForRevision(revision);
			Map<String, byte[]> parentContentHashes = getArchiveIndex().getAllPathsForRevision(parentRevision);
			return buildChangeSet(revision, currentContentHashes, parentContentHashes);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public boolean supportsSkipping() {
		return true;
	}

	/** Prepares things before we do the client call to list archive artifacts. */
	protected void prepareForItemScan() throws StorageException {
		// override in subclasses
	}

	private ArchiveIndexBase getArchiveIndex() {
		return repositoryInfo.getArchiveIndex();
	}

	protected T getRepositoryInfo() {
		return repositoryInfo;
	}

	private GlobalArchiveContentIndexBase getGlobalArchiveContentIndex() {
		return repositoryInfo.getGlobalArchiveContentIndex();
	}

	@Override
	public boolean shouldInheritForkInformation() {
		return true;
	}

	/**
	 * Builds the {@link RepositoryChangeSet}.
	 */
	private RepositoryChangeSet buildChangeSet(CommitTreeRevision commitTreeRevision,
											   Map<String, byte[]> currentContent, Map<String, byte[]> parentContent)
			throws RepositoryException {
		String revision = commitTreeRevision.getRevision();
		String branchName = commitTreeRevision.getBranchName();

		CommitResolutionResult resolutionResult = commitResolver.resolveCommit(revision, branchName);
		if (resolutionResult instanceof CommitResolutionResult.ContentReady(CommitDescriptor resolvedCommit)) {
			String message = this.getArtifactStoreType() + " import of " + revision;
			RepositoryChangeSet repositoryChangeset = new RepositoryChangeSet(revision,
					resolvedCommit,
					"Melnevo", message, this.getCodePatternSupport(), 0);

			// Paths only in the current revision are adds and paths only in the parent are
			// deletes. Shared paths become edits only when wasUpdated says so.
			for (String path : CollectionUtils.differenceSet(currentContent.keySet(), parentContent.keySet())) {
				repositoryChangeset.addChange(path, ERepositoryChangeType.ADD);
			}
			for (String path : CollectionUtils.differenceSet(parentContent.keySet(), currentContent.keySet())) {
				repositoryChangeset.addChange(path, ERepositoryChangeType.DELETE);
			}
			for (String path : CollectionUtils.intersectionSet(parentContent.keySet(), currentContent.keySet())) {
				byte[] oldHash = parentContent.get(path);
				byte[] newHash = currentContent.get(path);
				if (wasUpdated(path, oldHash, newHash)) {
					repositoryChangeset.addChange(path, ERepositoryChangeType.EDIT);
				}
			}

			return repositoryChangeset;
		} else {
			LOGGER.error(
					"Unable to build change set for revision {} and branch name {} because timestamp was previously unresolved.",
					revision, branchName);
			return null;
		}
	}

	/** Checks if the artifact was updated. */
	private boolean wasUpdated(String path, byte[] oldHash, byte[] newHash) throws RepositoryException {
		try {
			// Identical hashes still count as an edit when the path maps to a report format, so
			// such files are handed over again on every revision in which they appear.
			if (!Arrays.equals(oldHash, newHash)) {
				return true;
			}
			return reportMappingSupport.determineReportFormat(UniformPathCompatibilityUtil.convert(path)).isPresent();
		} catch (SolmeRioException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		try {
			if (revisionMissingInIndex(revision)) {
				LOGGER.error("Downloading all archives for revision {} failed! Handling as empty archive.", revision);
				return Collections.emptySet();
			}

			return getArchiveIndex().getAllPathsForRevision(revision).keySet();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	private boolean revisionMissingInIndex(CommitTreeRevision revision) throws StorageException {
		List<String> archives = getArchiveIndex().getArchivesForRevision(revision);
		try {
			// Archives are checked in parallel batches, and a batch stops at its first missing
			// archive. OR-ing the batch results reports the revision as missing if any archive is
			// missing, and an empty archive list yields false.
			Optional<Boolean> result = parallelTaskExecutor.computeInParallelBatches(archives, batch -> {
				return revisionMissingInIndexBatch(revision, (List<String>) batch);
			}, Collectors.reducing((a, b) -> a || b));
			return result.orElse(false);
		} catch (ExecutionException | InterruptedException e) {
			throw new StorageException(e);
		}
	}

	private boolean revisionMissingInIndexBatch(CommitTreeRevision revision, List<String> archiveBatch)
			throws StorageException, RepositoryException {
		for (String archive : archiveBatch) {
			if (!ensureArchiveInIndex(archive, revision)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ensures that the archive data for the given revision and archive name is in our archive index.
	 *
	 * @param archive The name of the archive file.
	 * @return Whether the archive was successfully in the archive index.
	 */
	private boolean ensureArchiveInIndex(String archive, CommitTreeRevision revision)
			throws StorageException, RepositoryException {
		// The failed check comes before the processed check, so an archive marked failed never
		// counts as present, even if it was processed before.
		if (getArchiveIndex().isArchiveFailed(archive)) {
			return false;
		}

		if (getArchiveIndex().isArchiveProcessed(archive)) {
			return true;
		}

		return downloadAndStoreArchive(archive, revision, true);
	}

	private boolean downloadAndStoreArchive(String archive, CommitTreeRevision revision,
			boolean shouldCleanupArchiveIndexOnFailure) throws StorageException, RepositoryNeedsRescheduleException {
		List<String> successfullyAddedPaths = new ArrayList<>();
		try {
			String prefix = repositoryInfo.determineFilePrefix(archive).orElse("");

			AtomicInteger containedEntries = new AtomicInteger(0);

			profilingMonitor.startProfiling("Download and store artifact");
			client.get()
					.forEachEntryInArchive(repositoryInfo.getRepositoryOrBucketName(), archive,
							(archiveInputStream, archiveEntry) -> processAndStoreArchiveEntry(revision,
									archiveInputStream, archiveEntry, prefix, archive, containedEntries,
									successfullyAddedPaths)
					);
			// The archive is marked processed only after every entry has been read. If the client
			// call fails partway, the catch block records it as failed instead.
			getArchiveIndex().setArchiveProcessed(archive, containedEntries.get());

			profilingMonitor.stopProfiling("Download and store artifact");
			return true;
		} catch (RepositoryException | ProjectConfigurationException e) {
			LOGGER.error("Downloading of {} failed: {} Will retry at next invocation in a few minutes.", archive,
					e.getMessage(), e);

			// On re-download, the list is cleared, so setArchiveFailed gets no paths, and content
			// that an earlier successful import stored for the revision stays in place.
			if (!shouldCleanupArchiveIndexOnFailure) {
				successfullyAddedPaths.clear();
			}

			getArchiveIndex().setArchiveFailed(archive, revision, successfullyAddedPaths);
			// The archive is marked failed before the reschedule, so ensureArchiveInIndex returns
			// false for it until that mark is cleared.
			throw new RepositoryNeedsRescheduleException(e);
		}
	}

	private void processAndStoreArchiveEntry(CommitTreeRevision revision, ArchiveInputStream<?> archiveInputStream,
			ArchiveEntry archiveEntry, String prefix, String archiveName, AtomicInteger containedEntries,
			List<String> successfullyAddedPaths)
			throws IOException, StorageException {
		String path = UniformPathUtils.cleanPath(UniformPathUtils.concatenate(prefix, archiveEntry.getName()));
		if (!isIncluded(path)) {
			return;
		}
		try {
			byte[] content = FileSystemUtils.readStreamBinary(archiveInputStream);
			// Content too large for LZ4 compression is skipped and does not count toward the entry
			// count.
			if (!LZ4Utils.isCompressibleSize(content.length)) {
				logFileTooBigWarning(archiveName, path);
				return;
			}
			containedEntries.incrementAndGet();
			profilingMonitor.startProfiling("compress and store artifact in index");
			getArchiveIndex().setContent(revision, path, content, getGlobalArchiveContentIndex());
			profilingMonitor.stopProfiling("compress and store artifact in index");
		} catch (OutOfMemoryError e) {
			// we might run out of memory here as we now load the whole file content into main memory
			logFileTooBigWarning(archiveName, path);
		}
		successfullyAddedPaths.add(path);
	}

	private static void logFileTooBigWarning(String archiveName, String path) {
		LOGGER.warn("File '{}' from zip file '{}' is too big to be handled by Melnevo, skipping.", path, archiveName);
	}

	@Override
	public IStreamWithException<byte[], RepositoryException> getContent(List<String> paths,
																		CommitTreeRevision revision) throws RepositoryException {
		// Paths are fetched from the index in fixed windows of five. Missing archives are
		// downloaded again through reDownloadMissingContent.
		return IStreamWithException
				.of(IStreamSource.ofIterable(paths, RepositoryException.class))
				.gather(Gatherers.windowFixed(PROCESSED_ARTIFACTS_PER_BATCH))
				.map(batch -> {
					try {
						return getArchiveIndex().getContent(revision, batch, getGlobalArchiveContentIndex(),
								archive -> this.reDownloadMissingContent(revision, archive));
					} catch (StorageException e) {
						throw new RepositoryException(e);
					}
				})
				.flatMapStream(Collection::stream);
	}

	private void reDownloadMissingContent(CommitTreeRevision revision, String archive)
			throws StorageException, RepositoryException {
		try {
			downloadAndStoreArchive(archive, revision, false);
		} catch (RepositoryNeedsRescheduleException e) {
			// If the archive is marked failed, the data is treated as missing on the server. The
			// resolved commit's timestamp is decremented once by cloneWithDecrementedTimestamp and
			// then once more in the rollback map, so the rollback lands two milliseconds before
			// the commit.
			if (getArchiveIndex().isArchiveFailed(archive)) {
				String branchName = revision.getBranchName();
				Optional<CommitDescriptor> resolvedCommit =
						commitResolver.resolveCommit(revision.getRevision(), branchName).resolvedCommit();
				if (resolvedCommit.isEmpty()) {
					LOGGER.error(
							"Detected archive missing on server: {}. Cannot perform automatic rollback to this commit, since timestamp resolution failed. Please trigger a rollback manually, so the change retriever can pick this up.",
							archive);
					// Without a resolved timestamp there is no rollback target, so the original
					// reschedule is passed on.
					throw e;
				}
				CommitDescriptor rollbackTarget = resolvedCommit.get()
						.cloneWithDecrementedTimestamp();

				String logMessage = "Detected archive missing on server: " + archive
						+ ". Performing rollback to "
						+ rollbackTarget + ".";
				LOGGER.error(logMessage, e);
				throw new RepositoryNeedsRollbackException(logMessage,
						Map.of(branchName, rollbackTarget.getTimestamp() - 1));
			} else {
				throw e;
			}
		}
	}

	@Override
	protected byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		return super.getContent(path, revision);
	}

	@Override
	public void close() throws RepositoryException {
		try {
			commitResolver.close();
		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public CommitInformation getCommitInformation(CommitTreeRevision revision,
												  List<CommitTreeRevision> parentRevisions) {
		return new CommitInformation("Melnevo", null,
				this.getArtifactStoreType() + " import of " + revision.getRevision());
	}

	@Override
	public boolean isCodeRepository() {
		return false;
	}

	private record TimestampCollision(CommitTreeRevision revisionBasedNode, CommitTreeRevision timestampBasedParentNode) {}

	public static class RemoteExternalDataRevisions {

		/** Map that contains all full path keys for each revision. */
		private final SetMap<ArtifactStoreRevision, String> pathsByRevision = new SetMap<>();

		/** Map that contains the size of all artifacts for a given commit in bytes. */
		private final Map<ArtifactStoreRevision, Long> sizeByRevision = new HashMap<>();

		/**
		 * Inserts an {@link ArtifactStoreRevision} and its path information into the collections. This method can
		 * be used for tests to set up the {@link ArtifactStoreRepositoryConnectionBase} easier.
		 */
		@VisibleForTesting
		public void insertRevisionAndPath(ArtifactStoreRevision artifactStoreRevision, String fullPath, long size) {
			pathsByRevision.add(artifactStoreRevision, fullPath);
			// Sizes accumulate per revision, so adding the same path twice counts its size twice,
			// while the path set holds it only once.
			sizeByRevision.compute(artifactStoreRevision,
					(revision, oldSize) -> oldSize == null ? size : size + oldSize);
		}

		/**
		 * Paths and sizes move to the new revision and merge with anything it already holds. An
		 * unknown old revision leaves both maps unchanged.
		 */
		void replaceRevision(ArtifactStoreRevision oldRevision, ArtifactStoreRevision newRevision) {
			Set<String> paths = pathsByRevision.getCollection(oldRevision);
			Long size = sizeByRevision.remove(oldRevision);
			pathsByRevision.removeCollection(oldRevision);

			if (paths != null) {
				for (String path : paths) {
					pathsByRevision.add(newRevision, path);
				}
			}
			if (size != null) {
				sizeByRevision.merge(newRevision, size, Long::sum);
			}
		}

		void addPathToRevision(ArtifactStoreRevision revision, String fullPath, long size) {
			pathsByRevision.add(revision, fullPath);
			sizeByRevision.compute(revision, (r, oldSize) -> oldSize == null ? size : size + oldSize);
		}

		Set<ArtifactStoreRevision> getRevisions() {
			return pathsByRevision.getKeys();
		}

		Set<String> getArchivePathsForRevision(ArtifactStoreRevision revision) {
			return pathsByRevision.getCollection(revision);
		}

		/**
		 * Removes revisions that are outside the specified time range (start and end). Always keeps at least one
		 * revision on the default branch, even if it is outside the time range.
		 */
		private void pruneRevisions(String defaultBranch, long startTimestamp, long endTimestamp) {
			ArtifactStoreRevision latestDefaultBranchRevisionBeforeOrAtStart = null;

			/*
			 * The sort and shallow copy of the revisions is needed, so that the iteration order is guaranteed to be
			 * the same and that we can remove entries from the original collection while iterating. The order
			 * is needed because we want to visit the newest default branch revisions last so that removing all
			 * default branch revisions that are before the start can work reliably: We process all revisions before
			 * the start time that are not on the default branch (which are guaranteed to be invalid) and keep only the
			 * latest valid default branch revision outside the time range.
			 */
			ArrayList<Entry<ArtifactStoreRevision, Set<String>>> entries =
					new ArrayList<>(pathsByRevision.entrySet());
			// Sorting by key orders first by timestamp and then by branch name (see compareTo),
			// which gives the ascending timestamp order the loop depends on.
			entries.sort(Entry.comparingByKey());

			for (Entry<ArtifactStoreRevision, Set<String>> revisionAndPathsEntry : entries) {
				ArtifactStoreRevision revision = revisionAndPathsEntry.getKey();
				// Revisions after the end timestamp are dropped on every branch, including the
				// default branch, so the kept default-branch revision always lies at or before the
				// end.
				if (revision.getTimestamp() > endTimestamp) {
					pathsByRevision.removeCollection(revision);
				} else if (revision.getBranchName().equals(defaultBranch)) {
					if (revision.getTimestamp() > startTimestamp) {
						continue;
					}

					// Entries are sorted by timestamp, so each later default-branch revision at or
					// before the start replaces the one kept so far, and only the newest one
					// survives. Example: with start 100 and default-branch revisions at 50 and 80,
					// the one at 50 is removed and the one at 80 is kept.
					if (latestDefaultBranchRevisionBeforeOrAtStart == null) {
						latestDefaultBranchRevisionBeforeOrAtStart = revision;
					} else if (latestDefaultBranchRevisionBeforeOrAtStart.getTimestamp() < revision.getTimestamp()) {
						pathsByRevision.removeCollection(latestDefaultBranchRevisionBeforeOrAtStart);
						latestDefaultBranchRevisionBeforeOrAtStart = revision;
					}
				} else if (revision.getTimestamp() < startTimestamp) {
					pathsByRevision.removeCollection(revision);
				}
			}
		}

		/**
		 * Removes any revisions that do not contain at least one ZIP file for each of the specified
		 * required patterns.
		 */
		@VisibleForTesting
		void discardRevisionsMissingRequiredZipFiles(List<Pattern> requiredZipFilePatterns) {
			if (requiredZipFilePatterns.isEmpty()) {
				return;
			}
			for (Entry<ArtifactStoreRevision, Set<String>> revisionAndPathsEntry : new ArrayList<>(
					pathsByRevision.entrySet())) {
				if (!atLeastOnePathMatchesEachPattern(revisionAndPathsEntry.getValue(), requiredZipFilePatterns)) {
					pathsByRevision.removeCollection(revisionAndPathsEntry.getKey());
				}
			}
		}

		private static boolean atLeastOnePathMatchesEachPattern(Set<String> zipFilePaths,
																List<Pattern> requiredZipFilePatterns) {
			return requiredZipFilePatterns.stream()
					.allMatch(pattern -> atLeastOnePathMatchesPattern(zipFilePaths, pattern));
		}

		private static boolean atLeastOnePathMatchesPattern(Set<String> zipFilePaths, Pattern pattern) {
			// The find call matches a pattern anywhere in a path, not just against the whole path.
			return zipFilePaths.stream().map(pattern::matcher).anyMatch(Matcher::find);
		}

		private String getRevisionDump() {
			StringBuilder builder = new StringBuilder();
			for (ArtifactStoreRevision revision : CollectionUtils.sort(pathsByRevision.getKeys())) {
				builder.append(revision.toString());
				for (String path : CollectionUtils.sort(pathsByRevision.getCollection(revision))) {
					builder.append("\n\t").append(path);
				}
				// Each revision block ends with a newline followed by a tab.
				builder.append("\n\t");
			}

			return builder.toString();
		}
	}

	/** {@link CommitTreeRevision} for an artifact store revision / commit. */
	@VisibleForTesting
	public static class ArtifactStoreRevision extends CommitTreeRevision implements Comparable<ArtifactStoreRevision> {

		private static final long serialVersionUID = 1L;

		private final long timestamp;

		ArtifactStoreRevision(String revision, CommitDescriptor commit) {
			this(revision, commit.getBranchName(), commit.getTimestamp());
		}

		@VisibleForTesting
		public ArtifactStoreRevision(String revision, String branchName, long timestamp) {
			super(revision, branchName);
			this.timestamp = timestamp;
		}

		/** Returns the {@link CommitDescriptor} for this revision. */
		public CommitDescriptor getCommitDescriptor() {
			// The descriptor is rebuilt from the branch and timestamp only, so the revision name
			// is not part of it.
			return new CommitDescriptor(getBranchName(), timestamp);
		}

		/** Returns the timestamp in milliseconds since the epoch. */
		public long getTimestamp() {
			return timestamp;
		}

		@Override
		public String toString() {
			return super.toString() + ", " + timestamp;
		}

		@Override
		public int compareTo(@NonNull ArtifactStoreRevision o) {
			// Revisions with the same timestamp and branch compare as equal, regardless of their
			// revision names.
			return Comparator.comparing(ArtifactStoreRevision::getTimestamp)
					.thenComparing(CommitTreeRevision::getBranchName)
					.compare(this, o);
		}

	}

}
