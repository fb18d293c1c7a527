package com.melnevo.index.repository.artifact_store;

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
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.ConsumerWithTwoExceptions;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores the mapping from revisions to archives, from archives to file paths and from file paths to content hashes.
 * See {@link GlobalArchiveContentIndexBase} for the content hash to content mapping.
 */
public abstract class ArchiveIndexBase extends ProjectIndexWithDynamicNameBase implements IRollbackableIndex {

	/** Key prefix for archives stored for a revision. */
	private static final byte[] REVISION_TO_ARCHIVE_KEY_PREFIX = { 0x01 };

	/** Key prefix for archive processed status. */
	private static final byte[] ARCHIVE_PROCESSED_KEY_PREFIX = { 0x02 };

	/**
	 * Indicates a successfully processed archive. The value in the full
	 * {@link ArchiveIndexBase#ARCHIVE_PROCESSED_KEY_PREFIX} is the count of entries found in the archive, split into two array entries, first a byte with this static value, followed by an integer representing the found entries.
	 */
	private static final byte[] ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE = { 0x02 };

	/** The start count for archive download failures. */
	private static final byte ARCHIVE_FAILED_COUNT_OFFSET = 0x64; //100

	/** Key prefix for file paths in an archive. */
	private static final byte[] PATH_KEY_PREFIX = { 0x03 };

	/** Key prefix for the timestamp stored for a revision. */
	private static final byte[] REVISION_TO_TIMESTAMP_KEY_PREFIX = { 0x04 };

	/**
	 * The key used for storing debugging info in readable format for users. The content must be written as String to
	 * the store, so it should then be easily readable for users.
	 */
	private static final byte[] DEBUG_INFO_KEY = { 0x05 };

	/**
	 * The key used for storing the last full scan timestamp.
	 */
	private static final String LAST_FULL_SCAN_TIMESTAMP_KEY_PREFIX = "###last-full-scan###";

	/**
	 * The key used for storing the last scan timestamp.
	 */
	private static final String LAST_SCAN_TIMESTAMP_KEY_PREFIX = "###last-scan###";

	/**
	 * The key used for storing information about the items found during an item scan.
	 */
	private static final String LAST_SCAN_CACHED_ITEMS_KEY = "###items###";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Creates an index which manipulates and accesses data in the given store.
	 */
	protected ArchiveIndexBase(IStore store) {
		super(store);
	}

	/** Returns the debug info for this index */
	public String getStoredDebugInfo() throws StorageException {
		return StringUtils.emptyIfNull(StringUtils.bytesToString(store.get(DEBUG_INFO_KEY)));
	}

	/** Stores the debug info for this index */
	public void storeDebugInfo(@NonNull String info) throws StorageException {
		store.put(DEBUG_INFO_KEY, StringUtils.stringToBytes(info));
	}

	/** Removes all archives associated with a revision. */
	public void removeArchivesForRevision(CommitTreeRevision revision) throws StorageException {
		store.remove(makeRevisionToArchivesKey(revision));
	}

	/**
	 * Stores the archives associated with a revision.
	 *
	 * @return Whether the list of archives differ from the previously stored list.
	 */
	public boolean updateArchivesForRevision(CommitTreeRevision revision, Collection<String> archives,
			EArtifactStoreScanType scanType) throws StorageException {
		byte[] key = makeRevisionToArchivesKey(revision);

		List<String> newArchives = CollectionUtils.sort(archives);

		List<String> knownArchives = CollectionUtils
				.emptyIfNull(StorageUtils.deserializeStringList(store.get(key)));
		// Newly added archives always count as a change. An additive scan merges them with the
		// known list instead of replacing it.
		if (!CollectionUtils.differenceSet(newArchives, knownArchives).isEmpty()) {
			if (scanType == EArtifactStoreScanType.INCREMENTAL_ADDITIVE_SCAN) {
				HashSet<String> mergedArchives = CollectionUtils.unionSet(knownArchives, newArchives);
				store.put(key, StorageUtils.serialize(CollectionUtils.sort(mergedArchives)));
			} else {
				store.put(key, StorageUtils.serialize(newArchives));
			}
			return true;
		}

		// An additive scan that sees archives again that are already known also reports a change,
		// even though nothing is stored.
		if (scanType == EArtifactStoreScanType.INCREMENTAL_ADDITIVE_SCAN
				&& !CollectionUtils.intersectionSet(newArchives, knownArchives).isEmpty()) {
			return true;
		}

		// At this point no archive was added; only archives that were removed can still change the
		// result.
		Set<String> removedArchives = CollectionUtils.differenceSet(knownArchives, newArchives);
		if (removedArchives.isEmpty()) {
			return false;
		}

		store.put(key, StorageUtils.serialize(newArchives));

		// The shortened list is already stored at this point, even when no removed archive had
		// content.
		return determineIfRemovalCausesRealChanges(removedArchives);
	}

	/**
	 * Returns true if any of the archives were successfully downloaded and contained content paths. If a removed
	 * archive is for example downloaded during a scan and contains no contents, then why would the result change if we
	 * report it as "no content changes" and not evaluate it.
	 */
	private boolean determineIfRemovalCausesRealChanges(Set<String> removedArchives) throws StorageException {
		boolean foundRealChanges = false;
		for (byte[] processedInfo : store.get(CollectionUtils.map(removedArchives,
				ArchiveIndexBase::makeArchiveProcessedKey))) {
			// value is unset or archive not successfully processed -> nothing lost
			if (processedInfo == null || processedInfo[0] != ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE[0]) {
				continue;
			}

			// archive was successfully processed, but it failed to store the entry count length
			if (processedInfo.length < 5) {
				return true;
			}
			int entryCount = ByteArrayUtils.byteArrayToInt(Arrays.copyOfRange(processedInfo, 1, 5));

			// successful archive was found, but without entries -> nothing lost
			if (entryCount > 0) {
				foundRealChanges = true;
				break;
			}
		}
		return foundRealChanges;
	}

	/** Returns all archives associated with a specific revision. */
	public List<String> getArchivesForRevision(CommitTreeRevision revision) throws StorageException {
		return CollectionUtils
				.emptyIfNull(StorageUtils.deserializeStringList(store.get(makeRevisionToArchivesKey(revision))));
	}

	/** Returns whether a specific archive was successfully processed. */
	public boolean isArchiveProcessed(String archiveName) throws StorageException {
		byte[] value = store.get(makeArchiveProcessedKey(archiveName));
		return value != null && value[0] == ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE[0];
	}

	/** Returns whether processing this archive has repeatedly failed. */
	public boolean isArchiveFailed(String archiveName) throws StorageException {
		byte[] value = store.get(makeArchiveProcessedKey(archiveName));
		// For a non-negative retry count, a success value (0x02) is always below the threshold.
		return value != null && value[0] >= (ARCHIVE_FAILED_COUNT_OFFSET + getMaximumRetryCount());
	}

	/** Returns the maximum number of retries for an archive before marking it as failed. */
	protected abstract int getMaximumRetryCount();

	/** Marks an archive as successfully processed. */
	public void setArchiveProcessed(String archiveName, int containedEntries) throws StorageException {
		// The layout is one 0x02 status byte followed by the 4-byte entry count, five bytes in
		// all.
		store.put(makeArchiveProcessedKey(archiveName), ByteArrayUtils.concat(ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE,
				ByteArrayUtils.intToByteArray(containedEntries)));
	}

	/**
	 * Marks an archive as unsuccessfully processed.
	 */
	public void setArchiveFailed(String archiveName, CommitTreeRevision revision, List<String> pathsToCleanUp)
			throws StorageException {
		byte[] currentValue = store.get(makeArchiveProcessedKey(archiveName));

		// The first byte holds the state. Success (0x02) or a missing entry restarts the count at
		// 100, so any value of 100 or more is a failure counter.
		if (currentValue == null || currentValue[0] == ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE[0]) {
			currentValue = new byte[] { ARCHIVE_FAILED_COUNT_OFFSET };
		}
		// This increments in place, so the first failure stores 101. isArchiveFailed reports
		// failure once the byte reaches 100 plus the maximum retry count.
		currentValue[0]++;
		store.put(makeArchiveProcessedKey(archiveName), currentValue);

		// so subsequent attempts will get the latest content
		removePathEntries(revision, pathsToCleanUp);
	}

	/**
	 * Removes all information about content paths of files stored for a revision.
	 */
	public void removeDataForRevision(CommitTreeRevision revision) throws StorageException {
		// The empty path yields the prefix of every path key of this revision.
		store.removeByPrefix(makePathKey(revision, StringUtils.EMPTY_STRING));
		store.remove(CollectionUtils.map(getArchivesForRevision(revision),
				ArchiveIndexBase::makeArchiveProcessedKey));
	}

	/**
	 * Removes all path entries associated with a specific revision.
	 */
	private void removePathEntries(CommitTreeRevision revision, List<String> paths) throws StorageException {
		List<byte[]> keysToRemove = new ArrayList<>();
		for (String path : paths) {
			keysToRemove.add(makePathKey(revision, path));
		}
		store.remove(keysToRemove);
	}

	/**
	 * Sets the content for a specific revision and path.
	 * Uses the provided {@link GlobalArchiveContentIndexBase} to store the content.
	 */
	public void setContent(CommitTreeRevision revision, String path, byte[] content,
			GlobalArchiveContentIndexBase globalArchiveContentIndex) throws StorageException {
		byte[] contentHash = globalArchiveContentIndex.setContent(content);
		store.put(makePathKey(revision, path), contentHash);
	}

	/**
	 * Retrieves the content for multiple paths of specific artifact store entries.
	 */
	public List<byte @Nullable []> getContent(CommitTreeRevision revision, List<String> paths,
			GlobalArchiveContentIndexBase globalArchiveContentIndex,
			ConsumerWithTwoExceptions<String, StorageException, RepositoryException> redownloadArchiveCallback)
			throws StorageException, RepositoryException {
		List<byte[]> pathKeys = CollectionUtils.map(paths, path -> makePathKey(revision, path));
		List<byte @Nullable []> contentHashes = store.get(pathKeys);

		// A missing hash marks every archive of the revision as failed and drops all requested
		// path entries, not only the missing ones.
		handlePossibleNullContentHashes(paths, contentHashes, revision);

		List<byte[]> content = globalArchiveContentIndex.getContent(contentHashes);

		// This calls every archive's redownload callback and then reads the content a second time.
		if (!content.stream().noneMatch(Objects::isNull) && !contentHashes.stream().anyMatch(Objects::isNull)) {
			List<String> archives = getArchivesForRevision(revision);
			for (String archive : archives) {
				redownloadArchiveCallback.accept(archive);
			}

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
				"Tried to retrieve content for paths that were unknown (no content hashes stored). "
						+ "This can happen when an artifact in an artifact store (such as Artifactory or S3) is updated after Melnevo has already downloaded and evaluated it.\n"
						+ "For this commit, external data may be incomplete or out-of-date. However, this is typically resolved automatically when the next commit is evaluated.\n"
						+ "The following paths could not be retrieved: {}",
				pathsWithoutHashes);

		List<String> archives = getArchivesForRevision(revision);
		for (String archive : archives) {
			// The full path list is passed in, so the next attempt stores fresh hashes for all of
			// these paths.
			setArchiveFailed(archive, revision, paths);
		}
	}

	/**
	 * Retrieves all paths and their content hashes for a specific revision.
	 */
	public Map<String, byte[]> getAllPathsForRevision(CommitTreeRevision revision) throws StorageException {
		byte[] prefix = makePathKey(revision, StringUtils.EMPTY_STRING);
		Map<String, byte[]> result = new HashMap<>();
		store.scan(prefix, (key, value) -> {
			// The path is everything after the prefix; values are content hashes, not content.
			String path = StringUtils.bytesToString(Arrays.copyOfRange(key, prefix.length, key.length));
			// The scan callback may run concurrently, so the shared map is guarded.
			synchronized (result) {
				result.put(path, value);
			}
		});
		return result;
	}

	/**
	 * Retrieves the timestamp for a specific revision.
	 */
	public Optional<Long> getTimestampForRevision(String revision) throws StorageException {
		byte[] value = store.get(makeRevisionToTimestampKey(revision));
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(ByteArrayUtils.byteArrayToLong(value));
	}

	/**
	 * Sets the timestamp for a specific revision.
	 */
	public void setTimestampForRevision(String revision, long timestamp) throws StorageException {
		store.put(makeRevisionToTimestampKey(revision), ByteArrayUtils.longToByteArray(timestamp));
	}

	/**
	 * Creates a byte array key for revision-to-archives mapping.
	 */
	private static byte[] makeRevisionToArchivesKey(CommitTreeRevision revision) {
		return ByteArrayUtils.concat(REVISION_TO_ARCHIVE_KEY_PREFIX, revision.toStorageKey());
	}

	/**
	 * Creates a byte array key for tracking archive processing status.
	 */
	private static byte[] makeArchiveProcessedKey(String archiveName) {
		return ByteArrayUtils.concat(ARCHIVE_PROCESSED_KEY_PREFIX, StringUtils.stringToBytes(archiveName));
	}

	/**
	 * Creates a byte array key for revision-specific file content entries.
	 */
	private static byte[] makePathKey(CommitTreeRevision revision, String path) {
		// The prefix byte is repeated after the revision key, which separates the revision part
		// from the path part.
		return ByteArrayUtils.concat(PATH_KEY_PREFIX, revision.toStorageKey(), PATH_KEY_PREFIX,
				StringUtils.stringToBytes(path));
	}

	/**
	 * Creates a byte array key for revision-to-timestamp mapping.
	 */
	private static byte[] makeRevisionToTimestampKey(String revision) {
		return ByteArrayUtils.concat(REVISION_TO_TIMESTAMP_KEY_PREFIX, StringUtils.stringToBytes(revision));
	}

	/**
	 * Retrieves the revision of the last full scan stored in the store, or empty if no such timestamps are set. In case
	 * the last run was a full load or refresh this will be identical to {@link #getLastScanTimestamp()}.
	 */
	public @NonNull OptionalLong getLastFullScanTimestamp() throws StorageException {
		return getTimestamp(LAST_FULL_SCAN_TIMESTAMP_KEY_PREFIX);
	}

	/**
	 * Retrieves the revision of the last scan stored in the store, or empty if no such timestamps are set. This can also
	 * be a full scan run type. To get the timestamp for the last full scan use {@link #getLastFullScanTimestamp()}.
	 */
	public @NonNull OptionalLong getLastScanTimestamp() throws StorageException {
		return getTimestamp(LAST_SCAN_TIMESTAMP_KEY_PREFIX);
	}

	private @NonNull OptionalLong getTimestamp(String key) throws StorageException {
		byte[] value = store.getWithString(key);
		if (value == null) {
			return OptionalLong.empty();
		}

		long millis = ByteArrayUtils.byteArrayToLong(value);

		return OptionalLong.of(millis);
	}

	/**
	 * Sets or removes the timestamps for the most recent scan, and the most recent full scan, if applicable.
	 *
	 * @param timestamp  the timestamp to set (in ms), or null to remove the timestamp
	 * @param isFullScan if true, also update the last full scan timestamp
	 */
	public void setLastScanTimestamp(@Nullable Long timestamp, boolean isFullScan) throws StorageException {
		setTimestamp(LAST_SCAN_TIMESTAMP_KEY_PREFIX, timestamp);
		if (isFullScan) {
			setTimestamp(LAST_FULL_SCAN_TIMESTAMP_KEY_PREFIX, timestamp);
		}
	}

	private void setTimestamp(String key, @Nullable Long timestamp) throws StorageException {
		if (timestamp == null) {
			store.removeWithString(key);
		} else {
			byte[] value = ByteArrayUtils.longToByteArray(timestamp);
			store.putWithString(key, value);
		}
	}

	/** Adjusts the stored last scan timestamp to the last commit before the rollback. */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		// Adjust last scan timestamp if rollback is earlier
		setLastScanTimestamp(
				Math.min(getLastScanTimestamp().orElse(Long.MAX_VALUE),
						Collections.min(timestampByBranch.values())),
				false);

		// Subclasses that cap full scans in time return false here, so their full-scan range is
		// kept.
		if (shouldResetFullScanTimestampOnRollback()) {
			resetLastFullScanTimestamp();
		}
	}

	/**
	 * Reset the timestamp for the most recent full scan, if applicable. The timestamp for the most recent scan remains
	 * unmodified.
	 */
	public void resetLastFullScanTimestamp() throws StorageException {
		store.removeWithString(LAST_FULL_SCAN_TIMESTAMP_KEY_PREFIX);
	}

	/**
	 * Whether the last full scan timestamp should be reset as part of a rollback. If this repositories
	 * full scan with incremental scan mode uses some top limit, we must not reset the last full scan
	 * timestamp. Otherwise, each full scan run is using the full timerange instead of the limited time range.
	 */
	protected boolean shouldResetFullScanTimestampOnRollback() {
		return true;
	}

	/**
	 * Stores the cached items of the scan
	 */
	public void storeItemQueryResultData(SimpleArtifactStoreClientBase.ItemQueryResultData itemQueryResultData)
			throws StorageException {
		store.putWithString(LAST_SCAN_CACHED_ITEMS_KEY, itemQueryResultData.toByteArray());
	}

	/**
	 * Returns the cached items of the scan. If no items for this scan have been stored (yet), this function may return
	 * empty.
	 */
	public Optional<SimpleArtifactStoreClientBase.ItemQueryResultData> getItemQueryResultData() throws StorageException {
		return Optional.ofNullable(SimpleArtifactStoreClientBase.ItemQueryResultData
				.fromByteArray(store.getWithString(LAST_SCAN_CACHED_ITEMS_KEY)));
	}
}
