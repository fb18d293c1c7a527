package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.repository.ERepositoryChangeType;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.RepositoryChangeSet;
import com.melnevo.index.repository.RepositoryNeedsRescheduleException;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.base.RepositoryConnectionBase;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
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
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Generic repository connection for any Artifact Store. This class handles accessing, downloading, processing,
 * and analyzing artifacts stored in remote storage systems and integrating them into Melnevo's commit tree structure.
 * <p>
 * The connection manages the workflow of:
 * <ol>
 * <li>Discovering and filtering artifacts based on configuration patterns</li>
 * <li>Resolving revisions and timestamps of artifacts</li>
 * <li>Downloading archives using streaming</li>
 * <li>Processing archive contents and storing them in a local index</li>
 * <li>Building the commit tree structure by computing differences between consecutive revisions</li>
 * </ol>
 * <p>
 * Key features include:
 * <ul>
 * <li><strong>Incremental updates:</strong> Archives already processed are not downloaded again</li>
 * <li><strong>Fault tolerance:</strong> Failed downloads are retried and can trigger rollbacks</li>
 * <li><strong>Branch support:</strong> Extracts and manages multiple branches from artifact paths</li>
 * <li><strong>Multi-repository support:</strong> Can filter artifacts belonging to different logical repositories</li>
 * </ul>
 *
 * @param <T> concrete implementation type of {@link ArtifactStoreRepositoryInfoBase}
 * @param <S> concrete implementation type of {@link SimpleArtifactStoreClientBase}
 * @implSpec Implementing subclasses must provide concrete implementations of
 * {@link #createClient(ArtifactStoreRepositoryInfoBase)} and {@link #getArtifactStoreType()}.
 * <p>
 * The actual repository arguments are defined in {@link ArtifactStoreRepositoryInfoBase}.
 * @see RepositoryConnectionBase
 * @see ArtifactStoreRepositoryInfoBase
 * @see SimpleArtifactStoreClientBase
 * @see IArtifactStoreTimestampResolver
 */
public abstract class ArtifactStoreRepositoryConnectionBase<T extends ArtifactStoreRepositoryInfoBase, S extends SimpleArtifactStoreClientBase<T>>
		extends RepositoryConnectionBase {

	/**
	 * Number of paths whose content is fetched from the index in one batch.
	 */
	private static final int PROCESSED_ARTIFACTS_PER_BATCH = 5;

	/** Logger to use for this class. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The repository configuration. */
	private final T repositoryInfo;

	/**
	 * Strategy for resolving timestamps from artifact metadata or paths.
	 */
	private final IArtifactStoreTimestampResolver timestampResolver;

	private final ReportMappingSupport reportMappingSupport;

	/** Start and end timestamps used to filter artifacts. */
	private final long startTimestamp;
	private final long endTimestamp;

	protected final IProfilingMonitor profilingMonitor;

	/**
	 * Creates a new repository connection.
	 *
	 * @param connectorBaseParameterStep the builder step containing connector configuration
	 * @throws RepositoryException if there's an error during repository and commit tree initialization
	 */
	protected ArtifactStoreRepositoryConnectionBase(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
													T repositoryInfo, IProfilingMonitor profilingMonitor,
													ReportMappingSupport reportMappingSupport) throws RepositoryException {
		super(connectorBaseParameterStep);
		this.repositoryInfo = repositoryInfo;
		this.reportMappingSupport = reportMappingSupport;
		this.timestampResolver = repositoryInfo.createTimestampResolver();

		// Both bounds are fixed once at construction and used by every expansion to prune
		// revisions.
		startTimestamp = getInstantForStartDateOrRevision(connectorBaseParameterStep.getStartDateOrRevision(),
				connectorBaseParameterStep.getMinimalStartTimestamp()).toEpochMilli();
		endTimestamp = getInstantForEndDateOrRevision(connectorBaseParameterStep.getEndDateOrRevision()).toEpochMilli();
		this.profilingMonitor = profilingMonitor;
	}

	/** {@inheritDoc} */
	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		// Resolution always uses the default branch, whatever branch the revision came from.
		return timestampResolver.resolveTimestamp(revision, getDefaultBranchName()).map(CommitDescriptor::getTimestamp);
	}

	@Override
	public String getLocationDescription() {
		// A slash is ensured between the URI and the repository or bucket name.
		return StringUtils.ensureEndsWith(repositoryInfo.getExternalCredentials().uri, "/")
				+ repositoryInfo.getRepositoryOrBucketName();
	}

	/**
	 * Creates an artifact store client specific to the concrete storage system.
	 * The client is responsible for communicating with the external storage.
	 *
	 * @param repositoryInfo the repository configuration
	 * @return a concrete client implementation
	 * @throws ProjectConfigurationException if the client cannot be created with the given configuration
	 */
	protected abstract S createClient(T repositoryInfo) throws ProjectConfigurationException;

	/**
	 * Returns the name of the concrete artifact store system.
	 * Used in the commit messages of imported revisions.
	 *
	 * @return the artifact store type name
	 */
	protected abstract String getArtifactStoreType();

	/**
	 * Expands the commit tree by:
	 * <ol>
	 * <li>Fetching artifact metadata from the remote store</li>
	 * <li>Filtering artifacts based on configuration (revisions, paths)</li>
	 * <li>Grouping artifacts by revision and branch</li>
	 * <li>Building the commit tree structure with proper parent-child relationships</li>
	 * </ol>
	 *
	 * @param commitTree the commit tree to expand with new revisions
	 * @return information about whether the tree is fully expanded
	 * @throws RepositoryException          if artifacts cannot be fetched or processed
	 * @throws RescheduleRequestedException if scheduling-related issues occur
	 */
	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree)
			throws RepositoryException, RescheduleRequestedException {
		try {
			profilingMonitor.startProfiling("Remote list artifacts");
			SimpleArtifactStoreClientBase.ItemQueryResultData items = createClient(repositoryInfo)
					.findItems(repositoryInfo, getPollingIntervalSeconds());
			List<SimpleArtifactStoreClientBase.ItemData> itemList = items.results;
			LOGGER.info("Fetched {} items.", itemList.size());
			// Excluded archives are removed before grouping, so they never appear in the debug
			// output or in any revision.
			itemList.removeIf(repositoryInfo.getZipExcludePredicate());
			profilingMonitor.stopProfiling("Remote list artifacts");

			if (itemList.isEmpty()) {
				LOGGER.warn("The provided search patterns did not match any items in the artifact store");
			}

			// The debug output collects one line per item and per excluded revision. It is stored
			// with the archive index after the tree update.
			StringWriter debugInfoWriter = new StringWriter();
			PrintWriter debugWriter = new PrintWriter(debugInfoWriter);
			profilingMonitor.startProfiling("Integrate into commit tree");
			RemoteExternalDataRevisions remoteRevisions = getRemoteArtifactStoreRevisions(
					itemList,
					debugWriter
			);
			LOGGER.debug("RemoteArtifactStoreRevisions before pruning revisions:\n{}",
					remoteRevisions::getRevisionDump);
			remoteRevisions
					.pruneRevisions(getDefaultBranchName(), startTimestamp, endTimestamp);
			remoteRevisions
					.discardRevisionsMissingRequiredZipFiles(
							repositoryInfo.getRequiredZipFilePatterns(), debugWriter);
			LOGGER.debug("RemoteArtifactStoreRevisions after pruning revisions:\n{}",
					remoteRevisions::getRevisionDump);

			// Changes older than the lower boundary are handed to the updater. With no day limit,
			// the boundary is the epoch, so no changes are left out on that account.
			Set<ICommitTreeNode> addedNodes = new ArtifactStoreCommitTreeUpdater<>(
					commitTree,
					getArchiveIndex(),
					repositoryInfo.getBranchAnalysisStateIndex(),
					getLowerTimestampBoundaryForChanges()
			).updateCommitTree(remoteRevisions, items.getScanType());
			profilingMonitor.stopProfiling("Integrate into commit tree");

			// Closing flushes the print writer before the text is stored.
			debugWriter.close();
			repositoryInfo.getArchiveIndex().storeDebugInfo(debugInfoWriter.toString());

			// One call always reports the tree as fully expanded, since every listed item is
			// processed in a single pass.
			return CommitTreeExpansionResult.builder()
					.withFullyExpanded(true)
					.withPerformedActualWork(true)
					.withAddedNodes(addedNodes)
					.build();
		} catch (ProjectConfigurationException e) {
			// Every configuration error from client creation is reported as an invalid URI.
			throw new RepositoryException("Invalid URI provided: " + e.getMessage(), e);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Groups the given items by revision, filtering them based on path patterns, repository and branch.
	 */
	private RemoteExternalDataRevisions getRemoteArtifactStoreRevisions(List<SimpleArtifactStoreClientBase.ItemData> items,
																		PrintWriter debugWriter)
			throws RepositoryException {
		List<String> unmatchedPaths = new ArrayList<>();
		RemoteExternalDataRevisions remoteRevisions = new RemoteExternalDataRevisions();

		SetMap<CommitDescriptor, String> knownSimpleNamesByCommit = new SetMap<>();

		// Newest first, so that with duplicate filtering the first, and therefore newest, archive
		// per commit and name wins. Older ones are discarded.
		List<SimpleArtifactStoreClientBase.ItemData> itemsNewestFirst = CollectionUtils.sort(items, Comparator.comparingLong(SimpleArtifactStoreClientBase.ItemData::getCreationTimestamp).reversed());

		for (SimpleArtifactStoreClientBase.ItemData item : itemsNewestFirst) {
			String fullPath = item.getFullPath();

			// With a configured path suffix, every path must start with it. Otherwise the item is
			// ignored before any branch or timestamp work is done.
			if (repositoryInfo.hasPathSuffix() && !fullPath.startsWith(repositoryInfo.getPathSuffix())) {
				unmatchedPaths.add(fullPath);
				debugWriter.println(fullPath + " -> unmatched, hence ignored");
				continue;
			}

			Optional<String> branchName = getBranchName(fullPath);
			// A missing branch does not drop the item. The resolver is then called with a null
			// branch and decides by itself.
			if (branchName.isEmpty()) {
				debugWriter.println(fullPath + " -> failed to extract branch name");
			}

			Optional<String> repository = repositoryInfo.determineRepository(fullPath);
			// Items for which no repository can be determined are kept. Only items that belong to
			// a different repository are ignored.
			if (repository.isPresent() && !repository.get().equals(repositoryInfo.getForeignRepositoryIdentifier())) {
				unmatchedPaths.add(fullPath);
				debugWriter.println(fullPath + " -> unmatched, hence ignored");
				continue;
			}

			Optional<Pair<String, CommitDescriptor>> revisionAndTimestamp = timestampResolver.resolveRevisionAndTimestamp(item, branchName.orElse(null));
			if (revisionAndTimestamp.isEmpty()) {
				unmatchedPaths.add(fullPath);
				debugWriter.println(fullPath + " -> failed to extract revision and timestamp");
				continue;
			}
			String revision = revisionAndTimestamp.get().getFirst();
			CommitDescriptor commit = revisionAndTimestamp.get().getSecond();
			// The set-map add returns false when this name is already known for the commit. In
			// that case the older archive is dropped.
			if (repositoryInfo.isFilterDuplicateArchivesPerRevision() && !knownSimpleNamesByCommit.add(commit, determineNameForDuplicationFiltering(item))) {
				debugWriter.println(fullPath + " -> discarded due to newer archive for " + commit + "/" + determineNameForDuplicationFiltering(item));
				continue;
			}

			ArtifactStoreRevision artifactStoreRevision = new ArtifactStoreRevision(revision, commit);
			remoteRevisions.insertRevisionAndPath(artifactStoreRevision, fullPath);
			debugWriter.println(fullPath + " -> inserted as " + commit + "/" + revision);
		}

		if (!unmatchedPaths.isEmpty()) {
			LOGGER.warn("Unable to match paths: {}",
					() -> StringUtils.truncateWithThreeDots(StringUtils.concat(unmatchedPaths, ", "), 2000));
		}

		return remoteRevisions;
	}


	private String determineNameForDuplicationFiltering(SimpleArtifactStoreClientBase.ItemData item) throws RepositoryException {
		// The "#NONE#" marker groups all archives without a file prefix. For example, an archive
		// named "a.zip" with no prefix yields "#NONE#:a.zip".
		return repositoryInfo.determineFilePrefix(item.getFullPath()).orElse("#NONE#") + ":" + item.name;
	}

	/**
	 * Attempts to extract the branch name from the artifact path.
	 * If branch extraction fails or the branch is not included, returns {@link Optional#empty()}.
	 */
	private Optional<String> getBranchName(String fullPath) throws RepositoryException {
		String branchName;
		try {
			branchName = repositoryInfo.determineBranchName(fullPath, getDefaultBranchName());
		} catch (ExtractionFailedException e) {
			LOGGER.trace("Failed to determine branch. Continuing without branch.", e);
			return Optional.empty();
		}

		// Only include if this or default branch.
		if (!isBranchNameIncludedOrDefaultBranch(branchName)) {
			return Optional.empty();
		}
		return Optional.of(branchName);
	}

	private long getLowerTimestampBoundaryForChanges() {
		// Example: a limit of 30 days gives the time 30 days before now in epoch milliseconds.
		// With no limit the result is 0.
		return repositoryInfo.getIgnoreChangesOlderThanDays()
				.map(days -> DateTimeUtils.now().minus(Duration.ofDays(days)))
				.orElse(Instant.EPOCH)
				.toEpochMilli();
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		try {
			// All archives of the revision are ensured before its paths are read. A revision with
			// any failed archive becomes a null change set.
			if (revisionMissingInIndex(revision)) {
				LOGGER.error("Downloading all archives for revision {} failed! Handling as empty upload.", revision);
				return null;
			}
			// The parent is checked as well, since its path hashes are the baseline for the diff.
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

	/** {@inheritDoc} */
	@Override
	public boolean supportsSkipping() {
		return true;
	}

	private ArchiveIndexBase getArchiveIndex() {
		return repositoryInfo.getArchiveIndex();
	}

	private GlobalArchiveContentIndexBase getGlobalArchiveContentIndex() {
		return repositoryInfo.getGlobalArchiveContentIndex();
	}

	/** {@inheritDoc} */
	@Override
	public boolean shouldInheritForkInformation() {
		return true;
	}

	/**
	 * Creates a {@link RepositoryChangeSet} for the given commit tree revision by comparing the currentContent and
	 * parentContent and determining which files were changed in between.
	 * <p>
	 * The timestamp of the change set is determined by the timestampResolver.
	 *
	 * @return null if the timestamp of the revision could not be resolved, because then we skip it.
	 */
	private RepositoryChangeSet buildChangeSet(
			CommitTreeRevision commitTreeRevision,
			Map<String, byte[]> currentContent,
			Map<String, byte[]> parentContent) throws RepositoryException {

		String revision = commitTreeRevision.getRevision();
		String branchName = commitTreeRevision.getBranchName();
		// The timestamp is resolved again here rather than taken from the commit tree. An empty
		// result skips the revision by returning null.
		Optional<CommitDescriptor> resolvedCommit = timestampResolver.resolveTimestamp(revision, branchName);
		if (resolvedCommit.isEmpty()) {
			// This shouldn't happen since we already found the timestamp on creating the commit tree
			LOGGER.error(
					"Unable to build change set for revision {} and branch name {} because timestamp was previously unresolved.",
					revision, branchName
			);
			return null;
		}

		String message = getArtifactStoreType() + " import of " + revision;

		RepositoryChangeSet repositoryChangeset = new RepositoryChangeSet(
				revision,
				resolvedCommit.get(),
				"Melnevo",
				message,
				getCodePatternSupport(),
				0L
		);

		// Paths only in the current revision are adds, and paths only in the parent are deletes.
		// Shared paths are edits only when wasUpdated says so.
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
	}

	private boolean wasUpdated(String path, byte[] oldHash, byte[] newHash) throws RepositoryException {
		try {
			// Arrays.equals compares hash content, not array identity.
			if (!Arrays.equals(oldHash, newHash)) {
				return true;
			}

			// Report files containing coverage or test executions count as edited even if unchanged.
			Optional<EReportFormat> reportFormat = reportMappingSupport
					.determineReportFormat(UniformPathCompatibilityUtil.convert(path));
			// Coverage and test-execution reports are reported as edits even with an identical
			// hash, so that they are processed again for each revision.
			return reportFormat.filter(r -> r.containsCoverage() || r.containsTestExecutions()).isPresent();
		} catch (SolmeRioException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		try {
			// A revision with a failed archive is crawled as having no files at all.
			if (revisionMissingInIndex(revision)) {
				LOGGER.error("Downloading all archives for revision {} failed! Handling as empty archive.", revision);
				return Collections.emptySet();
			}
			return getArchiveIndex().getAllPathsForRevision(revision).keySet();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Checks that all archives contained in the given revision are present in the local index. This ensures that
	 * all the artifacts for a given revision are processed (downloaded, extracted, stored) in the index from remote
	 * storage before any change analysis can be performed on that revision.
	 */
	private boolean revisionMissingInIndex(CommitTreeRevision revision) throws StorageException, RepositoryException {
		// Stops at the first archive that is failed or fails to download. Archives after it in the
		// list are not touched in that call.
		List<String> archives = getArchiveIndex().getArchivesForRevision(revision);
		for (String archive : archives) {
			if (!ensureArchiveInIndex(archive, revision)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false if the given archive is known to be failed. Otherwise ensures that the archive is processed and
	 * returns
	 * the result of the processing.
	 */
	private boolean ensureArchiveInIndex(String archive, CommitTreeRevision revision)
			throws StorageException, RepositoryException {
		// Archives known to have failed are not downloaded again here. Only the content fallback
		// in reDownloadMissingContent retries them.
		if (getArchiveIndex().isArchiveFailed(archive)) {
			return false;
		}
		if (getArchiveIndex().isArchiveProcessed(archive)) {
			return true;
		}
		// Archives are downloaded lazily, the first time a revision needs them.
		return downloadAndStoreArchive(archive, revision, true);
	}

	/**
	 * Downloads and stores the given archive. Returns whether the operation was successful.
	 */
	private boolean downloadAndStoreArchive(String archive, CommitTreeRevision revision,
											boolean shouldCleanupArchiveIndexOnFailure)
			throws StorageException, RepositoryNeedsRescheduleException {
		List<String> successfullyAddedPaths = new ArrayList<>();
		try {
			String prefix = repositoryInfo.determineFilePrefix(archive).orElse("");
			AtomicInteger containedEntries = new AtomicInteger(0);

			profilingMonitor.startProfiling("Download and store artifact");
			createClient(repositoryInfo).forEachEntryInArchive(
					repositoryInfo.getRepositoryOrBucketName(),
					archive,
					(archiveInputStream, archiveEntry)
							-> processAndStoreArchiveEntry(revision, archiveInputStream, archiveEntry, prefix, archive,
							containedEntries, successfullyAddedPaths));
			getArchiveIndex().setArchiveProcessed(archive, containedEntries.get());
			profilingMonitor.stopProfiling("Download and store artifact");
			return true;
		} catch (RepositoryException | ProjectConfigurationException e) {
			LOGGER.error("Downloading of {} failed: {} Will retry at next invocation in a few minutes.", archive,
					e.getMessage(), e);
			// On a re-download the failure is recorded without the paths stored in this attempt.
			// The initial download passes its collected paths on, so that setArchiveFailed can use
			// them.
			if (!shouldCleanupArchiveIndexOnFailure) {
				successfullyAddedPaths.clear();
			}
			getArchiveIndex().setArchiveFailed(archive, revision, successfullyAddedPaths);
			// Every download failure ends in a reschedule, so a failed archive is retried at the
			// next invocation.
			throw new RepositoryNeedsRescheduleException(e);
		}
	}

	/**
	 * Processes and stores the given entry.
	 */
	// Files too big to be handled are skipped, also when reading or storing them runs out of memory
	private void processAndStoreArchiveEntry(CommitTreeRevision revision,
											 ArchiveInputStream<?> archiveInputStream,
											 ArchiveEntry archiveEntry, String prefix,
											 String archiveName, AtomicInteger containedEntries,
											 List<String> successfullyAddedPaths) throws IOException, StorageException {
		// Entries are placed under the archive's file prefix. Without a prefix, the entry name
		// alone is cleaned into the path.
		String path = UniformPathUtils.cleanPath(UniformPathUtils.concatenate(prefix, archiveEntry.getName()));
		if (!isIncluded(path)) {
			return;
		}

		try {
			byte[] content = FileSystemUtils.readStreamBinary(archiveInputStream);
			// The whole entry is read into memory before the size check. That is why reading a
			// huge entry can hit the OutOfMemoryError handled below.
			if (!LZ4Utils.isCompressibleSize(content.length)) {
				logFileTooBigWarning(archiveName, path);
				return;
			}

			// Counts only entries that are actually stored; this count is what setArchiveProcessed
			// records for the archive.
			containedEntries.incrementAndGet();
			profilingMonitor.startProfiling("compress and store artifact in index");
			getArchiveIndex().setContent(revision, path, content, getGlobalArchiveContentIndex());
			profilingMonitor.stopProfiling("compress and store artifact in index");
		} catch (OutOfMemoryError e) {
			logFileTooBigWarning(archiveName, path);
		}
		// Also reached for included entries skipped as too big or after running out of memory.
		// Only entries rejected by isIncluded stay off this list.
		successfullyAddedPaths.add(path);
	}

	private static void logFileTooBigWarning(String archiveName, String path) {
		LOGGER.warn("File '{}' from zip file '{}' is too big to be handled by Melnevo, skipping.", path, archiveName);
	}

	/**
	 * Fetches the contents of the given paths from the local index in batches in low-level streaming mode.
	 * Archives missing in the local index are downloaded again.
	 */
	@Override
	public IStreamWithException<byte[], RepositoryException> getContent(List<String> paths,
																		CommitTreeRevision revision) throws RepositoryException {
		// Paths are looked up from the index five at a time. The batches are then flattened back
		// into one stream, in the same order as the given paths.
		IStreamWithException<List<String>, RepositoryException> pathBatches = IStreamWithException
				.of(IStreamSource.ofIterable(paths, RepositoryException.class))
				.batch(PROCESSED_ARTIFACTS_PER_BATCH);

		return pathBatches.map(batch -> {
			try {
				return getArchiveIndex()
						.getContent(revision, batch, getGlobalArchiveContentIndex(),
								archive -> reDownloadMissingContent(revision, archive));
			} catch (StorageException e) {
				throw new RepositoryException(e);
			}
		}).flatMap(batch -> IStreamWithException.of(IStreamSource.ofIterable(batch, RepositoryException.class)));
	}

	/**
	 * This method is called as a fallback when an archive is missing in the local index. It downloads the archive
	 * again; if the archive is failed afterwards, a rollback to just before the revision is requested.
	 */
	private void reDownloadMissingContent(CommitTreeRevision revision, String archive)
			throws StorageException, RepositoryException {
		try {
			// Passing false records the failure without the paths stored during this attempt.
			downloadAndStoreArchive(archive, revision, false);
		} catch (RepositoryNeedsRescheduleException e) {
			if (getArchiveIndex().isArchiveFailed(archive)) {
				String branchName = revision.getBranchName();
				Optional<CommitDescriptor> commitDescriptor = timestampResolver
						.resolveTimestamp(revision.getRevision(), branchName);
				if (commitDescriptor.isEmpty()) {
					// This should never happen since we have found the timestamp earlier on while
					// building the commit tree.
					LOGGER.error(
							"Detected archive missing on server: {}. Cannot perform automatic rollback to this commit,"
									+ " since timestamp resolution failed. Please trigger a rollback manually, so the"
									+ " change retriever can pick this up.",
							archive);
					throw e;
				}

				// the rollback is requested to a point before the current commit
				CommitDescriptor rollbackTarget = commitDescriptor.get().cloneWithDecrementedTimestamp();
				String logMessage = "Detected archive missing on server: " + archive + ". Performing rollback to "
						+ rollbackTarget + ".";
				LOGGER.error(logMessage, e);
				// The rollback point is one millisecond below the already decremented target,
				// which keeps it strictly before the revision whose archive is missing.
				throw new RepositoryNeedsRollbackException(logMessage,
						Map.of(branchName, rollbackTarget.getTimestamp() - 1));
			} else {
				throw e;
			}
		}
	}

	/**
	 * Delegates to the base implementation.
	 */
	@Override
	protected byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		return super.getContent(path, revision);
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws RepositoryException {
		try {
			// Wraps any failure from closing the resolver, including unchecked ones, as a
			// repository error.
			timestampResolver.close();
		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
														  List<CommitTreeRevision> parentRevisions) {
		// Author and message match the values used when building change sets.
		return new Pair<>("Melnevo", getArtifactStoreType() + " import of " + revision.getRevision());
	}

	/** {@inheritDoc} */
	@Override
	public String getEmail(CommitTreeRevision revision, List<CommitTreeRevision> parentRevisions) {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCodeRepository() {
		return false;
	}

	/**
	 * Wrapper around the data returned by the concrete artifact store clients, mapping revisions to archive paths.
	 */
	public static class RemoteExternalDataRevisions {

		private final SetMap<ArtifactStoreRevision, String> pathsByRevision = new SetMap<>();

		/**
		 * Add a revision and path to this instance.
		 */
		@VisibleForTesting
		public void insertRevisionAndPath(ArtifactStoreRevision artifactStoreRevision, String fullPath) {
			pathsByRevision.add(artifactStoreRevision, fullPath);
		}

		Set<ArtifactStoreRevision> getRevisions() {
			return pathsByRevision.getKeys();
		}

		Set<String> getArchivePathsForRevision(ArtifactStoreRevision revision) {
			return pathsByRevision.getCollection(revision);
		}

		/**
		 * Removes all revisions that are outside the allowed range (after endTimestamp or before startTimestamp).
		 * <p>
		 * If there is a most recent default-branch revision on or before the startTimestamp, that revision will be
		 * kept.
		 */
		private void pruneRevisions(String defaultBranch, long startTimestamp, long endTimestamp) {
			ArtifactStoreRevision latestDefaultBranchRevisionBeforeOrAtStart = null;

			// Sort the revisions, so we can determine the most recent default-branch
			// revision at or before the start timestamp. The entries are copied, as revisions are removed while
			// iterating.
			ArrayList<Map.Entry<ArtifactStoreRevision, Set<String>>> entries = new ArrayList<>(pathsByRevision.entrySet());
			// Ascending by timestamp, then branch. This order ensures that each later
			// default-branch revision at or before the start replaces the one kept so far.
			entries.sort(Map.Entry.comparingByKey());

			for (Map.Entry<ArtifactStoreRevision, Set<String>> revisionAndPathsEntry : entries) {
				ArtifactStoreRevision revision = revisionAndPathsEntry.getKey();
				// Example with start 100 and end 200: default-branch revisions at 50, 80 and 120
				// keep 80 and 120. Other branches keep only revisions from 100 to 200.
				if (revision.getTimestamp() > endTimestamp) {
					pathsByRevision.removeCollection(revision);
				} else if (revision.getBranchName().equals(defaultBranch)) {
					if (revision.getTimestamp() > startTimestamp) {
						// after start timestamp, do not use as default-branch revision before startTimestamp
						continue;
					}

					if (latestDefaultBranchRevisionBeforeOrAtStart == null) {
						latestDefaultBranchRevisionBeforeOrAtStart = revision;
					} else if (latestDefaultBranchRevisionBeforeOrAtStart.getTimestamp() < revision.getTimestamp()) {
						// latest seen default-branch revision, discard previous one
						pathsByRevision.removeCollection(latestDefaultBranchRevisionBeforeOrAtStart);
						latestDefaultBranchRevisionBeforeOrAtStart = revision;
					}
				} else if (revision.getTimestamp() < startTimestamp) {
					// remove non-default-branch revisions before startTimestamp
					pathsByRevision.removeCollection(revision);
				}
			}
		}

		/**
		 * Removes all revisions for which not all required ZIP files are present in
		 * their respective {@link ArtifactStoreRevision}.
		 */
		@VisibleForTesting
		void discardRevisionsMissingRequiredZipFiles(List<Pattern> requiredZipFilePatterns, PrintWriter debugWriter) {
			// An empty pattern list keeps every revision.
			if (requiredZipFilePatterns.isEmpty()) {
				return;
			}

			List<Map.Entry<ArtifactStoreRevision, Set<String>>> entries = new ArrayList<>(pathsByRevision.entrySet());
			for (Map.Entry<ArtifactStoreRevision, Set<String>> revisionAndPathsEntry : entries) {
				if (!atLeastOnePathMatchesEachPattern(revisionAndPathsEntry.getValue(), requiredZipFilePatterns)) {
					ArtifactStoreRevision revision = revisionAndPathsEntry.getKey();
					debugWriter.println(
							"Excluding revision " + revision + " as not all required ZIP files are present.");
					pathsByRevision.removeCollection(revision);
				}
			}
		}

		/**
		 * Returns whether at least one path matches each required ZIP pattern.
		 */
		private static boolean atLeastOnePathMatchesEachPattern(Set<String> zipFilePaths,
																List<Pattern> requiredZipFilePatterns) {
			// Every pattern must match at least one path, and one path may satisfy several
			// patterns.
			return requiredZipFilePatterns.stream()
					.allMatch(pattern -> atLeastOnePathMatchesPattern(zipFilePaths, pattern));
		}

		/**
		 * Returns whether at least one path matches the required ZIP pattern.
		 */
		private static boolean atLeastOnePathMatchesPattern(Set<String> zipFilePaths, Pattern pattern) {
			// find accepts a match anywhere in the path. A pattern therefore needs anchors to
			// match the whole path.
			return zipFilePaths.stream().map(pattern::matcher).anyMatch(Matcher::find);
		}

		/**
		 * Returns a textual dump of all revisions and their paths, used for debug logging.
		 */
		private String getRevisionDump() {
			StringBuilder builder = new StringBuilder();
			for (ArtifactStoreRevision revision : CollectionUtils.sort(pathsByRevision.getKeys())) {
				builder.append(revision.toString());
				for (String path : CollectionUtils.sort(pathsByRevision.getCollection(revision))) {
					builder.append("\n\t").append(path);
				}
				builder.append("\n\t");
			}
			return builder.toString();
		}
	}

	/**
	 * A commit tree revision with an additional timestamp.
	 */
	@VisibleForTesting
	public static class ArtifactStoreRevision extends CommitTreeRevision implements Comparable<ArtifactStoreRevision> {

		private static final long serialVersionUID = 1L;

		private final long timestamp;

		private ArtifactStoreRevision(String revision, CommitDescriptor commit) {
			this(revision, commit.getBranchName(), commit.getTimestamp());
		}

		@VisibleForTesting
		public ArtifactStoreRevision(String revision, String branchName, long timestamp) {
			super(revision, branchName);
			this.timestamp = timestamp;
		}

		public long getTimestamp() {
			return timestamp;
		}

		@Override
		public String toString() {
			return super.toString() + ", " + timestamp;
		}

		/**
		 * Compare by timestamp, then branch name.
		 */
		@Override
		public int compareTo(@NonNull ArtifactStoreRevision other) {
			// The revision string is not compared. Two revisions with the same timestamp and
			// branch therefore compare as equal.
			return Comparator.comparing(ArtifactStoreRevision::getTimestamp)
					.thenComparing((Function<ArtifactStoreRevision, String>) CommitTreeRevision::getBranchName)
					.compare(this, other);
		}
	}

}
