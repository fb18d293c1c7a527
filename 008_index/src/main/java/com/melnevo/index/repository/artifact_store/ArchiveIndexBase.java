package com.melnevo.index.repository.artifact_store;

import com.google.common.primitives.Longs;
import com.melnevo.core.analysis.trigger.ArtifactPathsByRevision;
import com.melnevo.core.committree.CommitTreeRevision;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.rollback.IBranchTimestampRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.ResultListCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.SetMapCollector;
import org.solmerio.lib.commons.function.ConsumerWithTwoExceptions;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * An index that stores information about which archives were found for a revision.
 */
public abstract class ArchiveIndexBase extends ProjectIndexWithDynamicNameBase implements IBranchTimestampRollbackableIndex {

	/** Partition that stores the archives known for each revision. */
	private static final String REVISION_TO_ARCHIVE_PARTITION = "revision-to-archive";

	/** Partition that stores whether an archive was already processed. */
	private static final String ARCHIVE_PROCESSED_PARTITION = "archive-processed";

	/** Partition that stores the path in the artifact store to the content hash of the content stored in this path. */
	private static final String PATH_PARTITION = "path";

	/** Partition that stores a timestamp per revision. */
	private static final String REVISION_TO_TIMESTAMP_PARTITION = "revision-to-timestamp";

	/** Partition that stores paths that could not be associated to a commit at scan time so they can be retried later. */
	private static final String DEFERRED_PATHS_PARTITION = "deferred-paths-by-revision";

	/** Partition that stores the last known set of artifact store paths for each revision (for trigger decisions). */
	private static final String KNOWN_ARTIFACT_PATHS_PARTITION = "known-artifact-paths";

	/**
	 * Partition that stores scan state metadata like the last full-scan timestamp. Always contains a very small amount
	 * of data, so only GETs/PUTs are used.
	 */
	private static final String SCAN_STATE_PARTITION = "scan-state";

	/** Partition that stores various measures about the size of the content in the artifact store */
	private static final String CONTENT_SIZES_PARTITION = "content-sizes";

	/** Separates the revision and path in a path store key. */
	private static final byte[] PATH_SEPARATOR = new byte[] { 1 };

	/** Marks an archive as having been successfully processed (all entries extracted). */
	private static final byte[] ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE = new byte[] { 0 };

	/**
	 * A failed archive's first byte holds this offset plus the failure count, which keeps it
	 * distinct from the success marker 0; the first failure stores 101, the third stores 103.
	 */
	private static final byte ARCHIVE_FAILED_COUNT_OFFSET = 100;

	/**
	 * The marker key for the timestamp of the last <b>full</b> scan. The timestamp is the start time of the scan, not the
	 * end.
	 */
	protected static final String LAST_FULL_SCAN_TIMESTAMP_KEY = "###last-full-scan###";

	/**
	 * The marker key for the timestamp of the last <b>any</b> scan. The timestamp is the start time of the scan, not the
	 * end.
	 */
	private static final String LAST_SCAN_TIMESTAMP_KEY = "###last-scan###";

	/**
	 * The three size keys share one partition; each holds a long as 8 big-endian bytes.
	 */
	private static final String TOTAL_ARTIFACT_STORE_CONTENT_SIZE_KEY = "###total-artifact-store-content-size###";

	private static final String ANALYZED_ARTIFACT_STORE_CONTENT_SIZE_KEY = "###analyzed-artifact-store-content-size###";

	private static final String GARBAGE_ARTIFACT_STORE_CONTENT_SIZE_KEY = "###garbage-artifact-store-content-size###";

	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the lock guarding the known artifact paths partition. */
	private static final String KNOWN_ARTIFACTS_LOCK_NAME = "known-artifacts";

	/** Name of the lock guarding the deferred paths partition. */
	private static final String DEFERRED_PATHS_LOCK_NAME = "deferred-paths";

	/** Stores the archives found in the artifact store for each revision */
	private final ConvenientStore revisionToArchiveStore;

	/** Stores whether the archive names found in the artifact store are already processed */
	private final ConvenientStore archiveProcessedStore;

	/** Associates an artifact store path in a commit with the content stored at it in content-hash-indexed storage. */
	private final ConvenientStore pathStore;

	/** Revision to timestamp. */
	private final ConvenientStore revisionToTimestampStore;

	/** Partition that stores artifact paths whose revision could not be resolved at scan time, keyed by revision. */
	private final ConvenientStore deferredPathsStore;

	/** Partition that stores the last known artifact store path set per revision. */
	private final ConvenientStore knownArtifactPathsStore;

	/** Partition that stores the scan state (e.g. last-full-scan timestamp). */
	protected final ConvenientStore scanStateStore;

	/** Partition that stores information measures about the size of the content in the artifact store. */
	private final ConvenientStore contentSizeStore;

	/**
	 * Every partition wraps the same backing store under its own name, so keys in different
	 * partitions never collide.
	 */
	protected ArchiveIndexBase(IStore store) {
		super(store);
		revisionToArchiveStore = partition(store, REVISION_TO_ARCHIVE_PARTITION);
		archiveProcessedStore = partition(store, ARCHIVE_PROCESSED_PARTITION);
		pathStore = partition(store, PATH_PARTITION);
		revisionToTimestampStore = partition(store, REVISION_TO_TIMESTAMP_PARTITION);
		deferredPathsStore = partition(store, DEFERRED_PATHS_PARTITION);
		knownArtifactPathsStore = partition(store, KNOWN_ARTIFACT_PATHS_PARTITION);
		scanStateStore = partition(store, SCAN_STATE_PARTITION);
		contentSizeStore = partition(store, CONTENT_SIZES_PARTITION);
	}

	private static ConvenientStore partition(IStore store, String name) {
		return new ConvenientStore(new DelegatingPartitionStore(store, name), false);
	}

	public void removeArchivesForRevision(CommitTreeRevision revision) throws StorageException {
		revisionToArchiveStore.remove(revision.toStorageKey());
	}

	public void storeTotalArtifactStoreSize(long size) throws StorageException {
		contentSizeStore.putWithString(TOTAL_ARTIFACT_STORE_CONTENT_SIZE_KEY, Longs.toByteArray(size));
	}

	public void storeAnalyzedArtifactStoreSize(long analyzedContentSize) throws StorageException {
		contentSizeStore.putWithString(ANALYZED_ARTIFACT_STORE_CONTENT_SIZE_KEY, Longs.toByteArray(analyzedContentSize));
	}

	public void storeGarbageSize(long garbageSize) throws StorageException {
		contentSizeStore.putWithString(GARBAGE_ARTIFACT_STORE_CONTENT_SIZE_KEY, Longs.toByteArray(garbageSize));
	}

	public @Nullable Long getTotalArtifactStoreSize() throws StorageException {
		return readContentSize(TOTAL_ARTIFACT_STORE_CONTENT_SIZE_KEY);
	}

	public @Nullable Long getAnalyzedArtifactStoreSize() throws StorageException {
		return readContentSize(ANALYZED_ARTIFACT_STORE_CONTENT_SIZE_KEY);
	}

	public @Nullable Long getGarbageArtifactStoreContentSize() throws StorageException {
		return readContentSize(GARBAGE_ARTIFACT_STORE_CONTENT_SIZE_KEY);
	}

	/**
	 * Null means the size was never stored, which is not the same as a stored size of zero.
	 */
	private @Nullable Long readContentSize(String key) throws StorageException {
		byte[] storeSize = contentSizeStore.getWithString(key);
		if (storeSize == null) {
			return null;
		}
		return Longs.fromByteArray(storeSize);
	}

	/**
	 * Updates the list of archives for a revision based on what was found in the artifact store. The {@code scanType}
	 * controls how new archives are merged with the existing set:
	 * <ul>
	 * <li>{@link EArtifactStoreScanType#FULL_SCAN}: {@code archives} replaces the existing set entirely.
	 * <li>{@link EArtifactStoreScanType#INCREMENTAL_ADDITIVE_SCAN}: {@code archives} is merged into the existing set.
	 *     Archives that disappear are <em>not</em> treated as deletions.
	 * <li>{@link EArtifactStoreScanType#INCREMENTAL_SCAN}: {@code archives} replaces the existing set entirely. Filenames
	 *     that disappeared are treated as deletions.
	 * </ul>
	 *
	 * @return whether this was the first time these archives were associated with <code>revision</code> or they were
	 * known before and are not disappearing (considered as change to this archive).
	 */
	public boolean updateArchivesForRevision(CommitTreeRevision revision, Collection<String> archives,
		EArtifactStoreScanType scanType) throws StorageException {
		byte[] key = revision.toStorageKey();

		// Both lists are kept sorted so the serialized value does not depend on the order in which
		// a scan lists archives.
		ArrayList<String> newArchives = CollectionUtils.sort(archives);
		List<String> knownArchives = CollectionUtils.emptyIfNull(StorageUtils.deserializeStringList(revisionToArchiveStore.get(key)));

		if (archivesAdded(newArchives, knownArchives)) {
			// Partial scans keep archives they did not see; only full and incremental scans
			// replace the stored set.
			if (scanType.isPartialScan()) {
				HashSet<String> mergedArchives = CollectionUtils.unionSet(knownArchives, newArchives);
				revisionToArchiveStore.put(key, StorageUtils.serialize(CollectionUtils.sort(mergedArchives)));
			} else {
				revisionToArchiveStore.put(key, StorageUtils.serialize(newArchives));
			}
			return true;
		}
		// With an additive scan, seeing an already known archive again counts as a change, since
		// its content may have been rewritten.
		if (scanType == EArtifactStoreScanType.INCREMENTAL_ADDITIVE_SCAN && existingArchivesUpdated(newArchives, knownArchives)) {
			return true;
		}

		if (scanType.isPartialScan()) {
			return false;
		}

		// At this point, we only have a FULL_SCAN or INCREMENTAL_SCAN where some known archives might
		// have been removed - and some might have been added at the same time (so the number could have
		// stayed the same!). Check with the archiveProcessedStore if the archives that disappeared contained data.
		Set<String> removedArchives = CollectionUtils.differenceSet(knownArchives, newArchives);
		// Same set as before: nothing is written and no change is reported.
		if (removedArchives.isEmpty()) {
			return false;
		}
		revisionToArchiveStore.put(key, StorageUtils.serialize(newArchives));
		// The set is already rewritten, so the removal is recorded even when it is reported as no
		// real change.
		return determineIfRemovalCausesRealChanges(removedArchives);
	}

	private static boolean archivesAdded(List<String> newArchives, List<String> knownArchives) {
		return !CollectionUtils.differenceSet(newArchives, knownArchives).isEmpty();
	}

	private static boolean existingArchivesUpdated(List<String> newArchives, List<String> knownArchives) {
		return !CollectionUtils.intersectionSet(newArchives, knownArchives).isEmpty();
	}

	private boolean determineIfRemovalCausesRealChanges(Set<String> removedArchives) throws StorageException {
		for (byte[] processedInfo : archiveProcessedStore.getWithStrings(new ArrayList<>(removedArchives))) {
			// `processedInfo` is null when we encounter archives that were already deleted before we
			// introduced support for deletion
			if (processedInfo != null && processedInfo[0] == ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE[0]) {
				// A success value is the marker byte followed by a 4-byte entry count, 5 bytes in
				// all; a shorter value has no count.
				if (processedInfo.length < 5) {
					// Entry count not stored (older data) - conservatively treat as a potential change
					return true;
				}
				int entryCount = ByteArrayUtils.byteArrayToInt(Arrays.copyOfRange(processedInfo, 1, 5));
				// If the processed archive contained files, we consider the disappearance of this archive to be a change
				if (entryCount > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/** Returns all archive files known to be related to <code>revision</code> */
	public List<String> getArchivesForRevision(CommitTreeRevision revision) throws StorageException {
		return CollectionUtils.emptyIfNull(StorageUtils.deserializeStringList(revisionToArchiveStore.get(revision.toStorageKey())));
	}

	/**
	 * Returns true if there is a known entry for the specified <code>archiveName</code> and it states that it has been
	 * processed successfully.
	 */
	public boolean isArchiveProcessed(String archiveName) throws StorageException {
		byte[] value = archiveProcessedStore.getWithString(archiveName);
		// Our convention is that the first byte of the value of the store is 0 in the success case.
		// If we start storing more data with an archive entry in here we need to remember to update
		// this method.
		return value != null && value[0] == ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE[0];
	}

	/**
	 * Returns true if there is a known entry for the specified <code>archiveName</code> that was processed at least
	 * {@link #getMaximumRetryCount()} times.
	 */
	public boolean isArchiveFailed(String archiveName) throws StorageException {
		byte[] value = archiveProcessedStore.getWithString(archiveName);
		// Our convention uses the byte with offset of 100 for Unsuccessful Processing.
		return value != null && value[0] >= ARCHIVE_FAILED_COUNT_OFFSET + getMaximumRetryCount();
	}

	/** Returns the maximum number an archive should be re-processed after a failure. */
	protected abstract int getMaximumRetryCount();

	public void setArchiveProcessed(String archiveName, int containedEntries) throws StorageException {
		archiveProcessedStore.putWithString(archiveName, ByteArrayUtils.concat(ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE, ByteArrayUtils.intToByteArray(containedEntries)));
	}

	public void setArchiveFailed(String archiveName, CommitTreeRevision revision,
								 List<String> pathsToCleanUp) throws StorageException {
		byte[] currentValue = archiveProcessedStore.getWithString(archiveName);
		// Make sure not to interpret an error count in `currentValue` (offsetted by `ARCHIVE_FAILED_COUNT_OFFSET`)
		// as a success, which is represented by `ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE`
		if (currentValue == null || currentValue[0] == ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE[0]) {
			currentValue = new byte[] { ARCHIVE_FAILED_COUNT_OFFSET };
		}
		// Values are byte arrays, so the count lives in one byte; a value stored by
		// setArchiveProcessed is replaced above rather than incremented.
		currentValue[0]++;

		archiveProcessedStore.putWithString(archiveName, currentValue);
		// Path entries of the failed archive are dropped so later reads find no hash for them.
		removePathEntries(revision, pathsToCleanUp);
	}

	/** Removes any data stored for <code>revision</code>'s commit. */
	public void removeDataForRevision(CommitTreeRevision revision) throws StorageException {
		// Path keys start with the revision key and separator, so a prefix removal clears every
		// path of this revision.
		pathStore.removeByPrefix(makePathStorePrefix(revision));
		archiveProcessedStore.removeWithStrings(getArchivesForRevision(revision));
	}

	private void removePathEntries(CommitTreeRevision revision, List<String> paths) throws StorageException {
		List<byte[]> keysToRemove = new ArrayList<>();
		for (String path : paths) {
			keysToRemove.add(makePathStoreKey(revision, path));
		}
		pathStore.remove(keysToRemove);
	}

	/**
	 * Stores the <code>content</code> into <code>globalArchiveContentIndex</code> (it will create a content hash
	 * internally) and associates this content hash in <code>pathStore</code> with the artifact at {@code path} linked
	 * to
	 * {@code revision}.
	 */
	public void setContent(CommitTreeRevision revision, String path, byte[] content,
						   GlobalArchiveContentIndexBase globalArchiveContentIndex) throws StorageException {
		byte[] contentHash = globalArchiveContentIndex.setContent(content);

		pathStore.put(makePathStoreKey(revision, path), contentHash);
	}

	/**
	 * Gets the contents of the <code>paths</code> at <code>revision</code>.
	 * <p>
	 * It is guaranteed that the returned list contains one entry per path in <code>paths</code>. However, entries may be
	 * <code>null</code> if the file doesn't exist within the archive.
	 * <p>
	 * Note that the store might claim it contains the content. However, if the client reports to not be able to download
	 * the content over all archives, this method erases this information. As a result the entry is null for this path.
	 * <p>
	 * The <code>redownloadArchiveCallback</code> callback is passed the name of the archive which needs to be
	 * re-downloaded from the source when its content cannot be found.
	 */
	public List<byte @Nullable []> getContent(CommitTreeRevision revision, List<String> paths,
											  GlobalArchiveContentIndexBase globalArchiveContentIndex,
											  ConsumerWithTwoExceptions<String, StorageException, RepositoryException> redownloadArchiveCallback)
		throws StorageException, RepositoryException {
		// Get the content hash from pathStore.  It might be null if the path is not part of the archive
		List<byte[]> pathKeys = CollectionUtils.map(paths, path -> makePathStoreKey(revision, path));
		List<byte @Nullable []> contentHashes = pathStore.get(pathKeys);

		// A missing hash marks every archive of the revision as failed and clears the requested
		// paths.
		handlePossibleNullContentHashes(paths, contentHashes, revision);

		List<byte[]> content = globalArchiveContentIndex.getContent(contentHashes);

		// A redownload runs only when some content is missing and every path had a hash; after it
		// the content is read once more and may still hold nulls.
		if (!content.stream().noneMatch(Objects::isNull) && !contentHashes.stream().anyMatch(Objects::isNull)) {
			List<String> archives = getArchivesForRevision(revision);

			for (String archive : archives) {
				redownloadArchiveCallback.accept(archive);
			}

			// Reload new content after redownloading
			content = globalArchiveContentIndex.getContent(contentHashes);
		}
		return content;
	}

	private void handlePossibleNullContentHashes(List<String> paths, List<byte[]> contentHashes,
												 CommitTreeRevision revision) throws StorageException {
		List<String> pathsWithoutHashes = new ArrayList<>();
		for (int i = 0; i < paths.size(); i++) {
			if (contentHashes.get(i) == null) {
				pathsWithoutHashes.add(paths.get(i));
			}
		}

		if (pathsWithoutHashes.isEmpty()) {
			return;
		}

		LOGGER.error(
				"Tried to retrieve content for paths that were unknown (no content hashes stored). This can happen when an " +
						"artifact in an artifact store (such as Artifactory or S3) is updated after Melnevo has already " +
						"downloaded and evaluated it.\n" +
						"For this commit, external data may be incomplete or out-of-date. However, this is typically resolved " +
						"automatically when the next commit is evaluated.\nThe following paths could not be retrieved: {}",
				pathsWithoutHashes);

		List<String> archives = getArchivesForRevision(revision);
		for (String archive : archives) {
			// All requested paths are cleaned up, not only those without a hash.
			setArchiveFailed(archive, revision, paths);
		}
	}

	/**
	 * Returns all stored artifact paths and their content hashes in <code>revision</code>.
	 */
	public Map<String, byte[]> getAllPathsForRevision(CommitTreeRevision revision) throws StorageException {
		byte[] prefix = makePathStorePrefix(revision);
		Map<String, byte[]> result = new HashMap<>();
		pathStore.scan(prefix, (key, value) -> {
			// The path is the key with the revision-and-separator prefix cut off.
			String path = StringUtils.bytesToString(Arrays.copyOfRange(key, prefix.length, key.length));
			// The scan callback may run on several threads, so writes to the plain HashMap are
			// synchronized.
			synchronized (result) {
				result.put(path, value);
			}
		});
		return result;
	}

	/**
	 * Returns the stored timestamp for <code>revision</code>, if any.
	 */
	public Optional<Long> getTimestampForRevision(String revision) throws StorageException {
		byte[] value = revisionToTimestampStore.getWithString(revision);
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(ByteArrayUtils.byteArrayToLong(value));
	}

	/**
	 * Sets the {@code timestamp} for {@code revision}.
	 */
	public void setTimestampForRevision(String revision, long timestamp) throws StorageException {
		revisionToTimestampStore.putWithString(revision, ByteArrayUtils.longToByteArray(timestamp));
	}

	/**
	 * Makes a key consisting of <code>revision</code> and <code>path</code> for this {@link #pathStore}.
	 */
	private static byte[] makePathStoreKey(CommitTreeRevision revision, String path) {
		// Byte 1 separates revision and path so the revision prefix alone selects all of its
		// paths.
		return ByteArrayUtils.concat(revision.toStorageKey(), PATH_SEPARATOR, StringUtils.stringToBytes(path));
	}

	private static byte[] makePathStorePrefix(CommitTreeRevision revision) {
		return ByteArrayUtils.concat(revision.toStorageKey(), PATH_SEPARATOR);
	}

	/**
	 * Returns the timestamp of the last full scan. The timestamp is the time when the scan started querying the artifact
	 * store.
	 */
	public @NonNull OptionalLong getLastFullScanTimestamp() throws StorageException {
		return getTimestamp(LAST_FULL_SCAN_TIMESTAMP_KEY);
	}

	/**
	 * Returns the timestamp of the last scan (full or incremental). The timestamp is the time when the scan started
	 * querying the artifact store.
	 */
	public @NonNull OptionalLong getLastScanTimestamp() throws StorageException {
		return getTimestamp(LAST_SCAN_TIMESTAMP_KEY);
	}

	private @NonNull OptionalLong getTimestamp(String key) throws StorageException {
		byte[] value = scanStateStore.getWithString(key);
		if (value == null) {
			return OptionalLong.empty();
		}
		long millis = ByteArrayUtils.byteArrayToLong(value);
		return OptionalLong.of(millis);
	}

	/** Sets the given timestamp in the store as the timestamp of the last scan. */
	public void setLastScanTimestamp(@Nullable Long timestamp, boolean isFullScan) throws StorageException {
		setTimestamp(LAST_SCAN_TIMESTAMP_KEY, timestamp);
		if (isFullScan) {
			setTimestamp(LAST_FULL_SCAN_TIMESTAMP_KEY, timestamp);
		}
	}

	private void setTimestamp(String key, @Nullable Long timestamp) throws StorageException {
		if (timestamp == null) {
			scanStateStore.removeWithString(key);
		} else {
			byte[] value = ByteArrayUtils.longToByteArray(timestamp);
			scanStateStore.putWithString(key, value);
		}
	}

	/**
	 * This index is affected by the rollback with the given {@code timestampByBranch}. This resets the last-scan
	 * timestamp to the smallest contained value if it is larger than that, and clears the
	 * {@link #LAST_FULL_SCAN_TIMESTAMP_KEY} so that the next run is a full scan.
	 */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		// Throws if timestampByBranch is empty. A missing last-scan timestamp counts as
		// Long.MAX_VALUE, so the branch minimum is stored; the stored value only ever moves back.
		setLastScanTimestamp(
				Math.min(
						getLastScanTimestamp().orElse(Long.MAX_VALUE),
						Collections.min(timestampByBranch.values())
				),
				false
		);
		ensureFullScanOnNextRun();
	}

	/** Ensures that the next run of the overlying project is a full scan - see {@link #getLastFullScanTimestamp()}. */
	public void ensureFullScanOnNextRun() throws StorageException {
		clearLastFullScanTimestamp();
	}

	private void clearLastFullScanTimestamp() throws StorageException {
		scanStateStore.removeWithString(LAST_FULL_SCAN_TIMESTAMP_KEY);
	}

	/**
	 * Records the known artifact-store paths per revision, mirroring what the scan just uploaded. The {@code scanType}
	 * controls the semantics:
	 * <ul>
	 * <li>{@link EArtifactStoreScanType#FULL_SCAN}: replaces the <em>entire</em> stored set with {@code
	 * artifactPathsByRevision}. This also removes entries for revisions that are no longer present in the scan result
	 * - so stale revisions do not linger in the store forever.
	 * <li>Incremental scans: merges {@code artifactPathsByRevision} into the existing per-revision sets. Additive scans
	 * never remove content, and incremental scans are only allowed when no deletions were observed upstream.
	 * </ul>
	 */
	public void recordKnownArtifactPaths(ArtifactPathsByRevision artifactPathsByRevision,
										 EArtifactStoreScanType scanType) throws StorageException {
		runLocked(KNOWN_ARTIFACTS_LOCK_NAME, () -> {
			if (scanType == EArtifactStoreScanType.FULL_SCAN) {
				replaceKnownArtifactPathsLocked(artifactPathsByRevision);
			} else {
				for (String revision : artifactPathsByRevision.getRevisions()) {
					addToKnownArtifactPathsLocked(revision, artifactPathsByRevision.getPathsForRevision(revision));
				}
			}
		});
	}

	private void replaceKnownArtifactPathsLocked(ArtifactPathsByRevision newPathsByRevision) throws StorageException {
		SetMap<String, String> existingByRevision = loadAllKnownArtifactPathsLocked();
		Set<String> revisionsToRemove = new HashSet<>(existingByRevision.getKeys());
		PairList<String, byte[]> toWrite = new PairList<>();
		for (String revision : newPathsByRevision.getRevisions()) {
			// Every revision still in the scan is kept; the ones left over are deleted below.
			revisionsToRemove.remove(revision);
			Set<String> newPaths = newPathsByRevision.getPathsForRevision(revision);
			// An unchanged set is not rewritten; a revision with no stored set yields an empty
			// collection to compare against.
			if (newPaths.equals(existingByRevision.getCollection(revision))) {
				continue;
			}
			toWrite.add(revision, StorageUtils.serialize(new HashSet<>(newPaths)));
		}
		if (!toWrite.isEmpty()) {
			knownArtifactPathsStore.putWithStrings(toWrite);
		}
		if (!revisionsToRemove.isEmpty()) {
			knownArtifactPathsStore.removeWithStrings(new ArrayList<>(revisionsToRemove));
		}
	}

	private SetMap<String, String> loadAllKnownArtifactPathsLocked() throws StorageException {
		SetMap<String, String> result = new SetMap<>();
		// The scan may call back from several threads; storage errors are kept and rethrown after
		// the scan.
		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				result.addAll(StringUtils.bytesToString(key),
						StorageUtils.<HashSet<String>>deserialize(value));
			}
		};
		knownArtifactPathsStore.scan("", callback);
		callback.throwCaughtException();
		return result;
	}

	private void addToKnownArtifactPathsLocked(String revision, Set<String> artifactPaths) throws StorageException {
		if (artifactPaths.isEmpty()) {
			return;
		}
		Set<String> existing = readKnownArtifactPathsLocked(revision);
		// Skips the write when nothing new would be added.
		if (existing.containsAll(artifactPaths)) {
			return;
		}
		existing.addAll(artifactPaths);
		knownArtifactPathsStore.putWithString(revision, StorageUtils.serialize(new HashSet<>(existing)));
	}

	/** Returns the set of known artifact store paths for {@code revision}, or an empty set if none are recorded. */
	public Set<String> getKnownArtifactPaths(String revision) throws StorageException {
		return computeLocked(KNOWN_ARTIFACTS_LOCK_NAME, () -> readKnownArtifactPathsLocked(revision));
	}

	private Set<String> readKnownArtifactPathsLocked(String revision) throws StorageException {
		byte[] data = knownArtifactPathsStore.getWithString(revision);
		if (data == null) {
			return new HashSet<>();
		}
		return StorageUtils.<HashSet<String>>deserialize(data);
	}

	/**
	 * Records paths whose commit revision could not be resolved at scan time. The {@code scanType} controls the
	 * semantics:
	 * <ul>
	 * <li>{@link EArtifactStoreScanType#FULL_SCAN}: replaces ALL deferred paths.
	 * <li>Incremental scans: removes deferred paths for revisions in {@code touchedRevisions} first, then writes the new
	 *     paths. Deletions won't leave entries behind. The entry is simply removed and is
	 *     re-added only if still unresolved.
	 * </ul>
	 * Passing an empty list with a {@link EArtifactStoreScanType#FULL_SCAN} store will clear all deferred paths
	 */
	public void recordDeferredPaths(List<DeferredArtifact> deferredPaths, Set<String> touchedRevisions,
									EArtifactStoreScanType scanType)
			throws StorageException {
		runLocked(DEFERRED_PATHS_LOCK_NAME, () -> {
			SetMap<String, DeferredArtifact> deferredPathsByRevision = deferredPaths.stream()
					.collect(SetMapCollector.groupingBy(DeferredArtifact::revision));

			if (scanType == EArtifactStoreScanType.FULL_SCAN) {
				replaceAllDeferredPathsLocked(deferredPathsByRevision);
			} else {
				updateDeferredPathsForTouchedRevisionsLocked(touchedRevisions, deferredPathsByRevision);
			}
		});
	}

	private void replaceAllDeferredPathsLocked(SetMap<String, DeferredArtifact> deferredPathsByRevision)
			throws StorageException {
		// An empty prefix matches every key, so all deferred paths are removed.
		deferredPathsStore.removeByPrefix("");
		writeDeferredPathsLocked(deferredPathsByRevision);
	}

	private void updateDeferredPathsForTouchedRevisionsLocked(Set<String> touchedRevisions,
															  SetMap<String, DeferredArtifact> deferredPathsByRevision)
			throws StorageException {
		// Touched revisions are cleared before the write, so one whose paths all resolved ends up
		// with no entry.
		deferredPathsStore.removeWithStrings(new ArrayList<>(touchedRevisions));
		writeDeferredPathsLocked(deferredPathsByRevision);
	}

	private void writeDeferredPathsLocked(SetMap<String, DeferredArtifact> deferredPathsByRevision)
			throws StorageException {
		if (deferredPathsByRevision.isEmpty()) {
			return;
		}

		PairList<String, byte[]> deferredPathsToWrite = new PairList<>();
		for (Map.Entry<String, Set<DeferredArtifact>> entry : deferredPathsByRevision.entrySet()) {
			deferredPathsToWrite.add(entry.getKey(),
					StorageUtils.serialize(new ArrayList<>(entry.getValue())));
		}
		deferredPathsStore.putWithStrings(deferredPathsToWrite);
	}

	/** Deletes all deferred paths - test convenience */
	@TestOnly
	public void clearDeferredPaths() throws StorageException {
		runLocked(DEFERRED_PATHS_LOCK_NAME, () -> replaceAllDeferredPathsLocked(new SetMap<>()));
	}

	/**
	 * Loads all deferred artifacts across all revisions.
	 */
	public List<DeferredArtifact> loadDeferredArtifacts() throws StorageException {
		return computeLocked(DEFERRED_PATHS_LOCK_NAME, () -> {
			ResultListCallback<ArrayList<DeferredArtifact>> callback = new ResultListCallback<>();
			deferredPathsStore.scan("", callback);
			return callback.getResultOrThrowException().stream()
					.flatMap(Collection::stream)
					.toList();
		});
	}
}
