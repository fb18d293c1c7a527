/*
 * Reads, writes and lists archives in an S3 bucket through one IS3Client, and on each findItems
 * call chooses between a full listing of the configured key prefixes and an incremental check of
 * single keys recorded in the S3ArchiveIndex. The pending keys and the force flag are read under
 * the index's incremental-scan lock. A full scan may reuse cached results that are young enough;
 * otherwise it lists, filters by name pattern and stores the result. An incremental scan fetches
 * metadata per key, counts and drops keys not found, asks for a reschedule when any key was
 * missed, and appends found items to the stored results. Uploads, deletes, branch extraction and
 * connection checks wrap single client calls and turn S3Exception into RepositoryException or
 * ProjectConfigurationException.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.external.input.IOutgoingExternalAnalysisArchive;
import com.melnevo.index.repository.artifact_store.EArtifactStoreScanType;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.index.s3.CredentialsProcess;
import com.melnevo.index.s3.IS3Client;
import com.melnevo.index.s3.S3ClientFactory;
import com.melnevo.index.s3.S3Exception;
import com.melnevo.index.s3.S3ObjectMetadata;
import com.melnevo.index.s3.S3ObjectSummary;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.function.BiConsumerWithTwoExceptions;
import org.solmerio.lib.commons.string.StringUtils;

public class S3ArtifactStore extends SimpleArtifactStoreClientBase<S3RepositoryInfo> {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String ZIP_MIME_TYPE = "application/zip";

	/**
	 * Threshold passed to getKeysWithCountAbove when choosing which repeatedly missed keys are
	 * dropped from the incremental pending set.
	 */
	private static final int MAX_ENTRY_MISS_COUNT = 1;

	/**
	 * Added to the current time in the RescheduleRequestedException thrown after an incremental
	 * scan missed at least one key.
	 */
	private static final Duration RESCHEDULE_DELAY = Duration.ofMinutes(1);

	/**
	 * Used for every S3 call in this class; set once by the private constructor.
	 */
	protected final IS3Client s3;

	/**
	 * An unparsable URI raises URISyntaxException here, which createS3ArtifactStore turns into
	 * ProjectConfigurationException.
	 */
	protected S3ArtifactStore(String baseUri, String username, String password) throws URISyntaxException {
		this(S3ClientFactory.createWithCredentials(baseUri, username, password));
	}

	private S3ArtifactStore(IS3Client s3) {
		this.s3 = s3;
	}

	/** Create an instance of {@link S3ArtifactStore} for the given credentials. */
	public static @NonNull S3ArtifactStore createS3ArtifactStore(@NonNull ExternalCredentials credentials,
			@Nullable CredentialsProcess credentialsProcess) throws ProjectConfigurationException {
		// When a credentials process is given it takes precedence, and only the URI of the
		// credentials is passed to the factory, not username or password.
		if (credentialsProcess != null) {
			return new S3ArtifactStore(S3ClientFactory.createWithCredentialsProcess(credentials.uri, credentialsProcess));
		} else {
			try {
				return new S3ArtifactStore(credentials.uri, credentials.username, credentials.password);
			} catch (URISyntaxException e) {
				throw new ProjectConfigurationException(e);
			}
		}
	}

	/** Iterates over each entry in the archive and calls the callback method. */
	@Override
	public void forEachEntryInArchive(String bucketName, String fullPath,
			BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> consumer)
			throws RepositoryException, StorageException {
		// The object's stream goes to the base-class archive iteration; I/O and S3 failures both
		// become RepositoryException, while a StorageException passes through unchanged.
		try {
			InputStream stream = s3.getObjectContent(bucketName, fullPath);
			forEachEntryInArchiveStream(fullPath, stream, consumer);
		} catch (IOException | S3Exception e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * An empty pending-key set or a set force flag leads to a full scan, otherwise only the
	 * pending keys are checked; for example pending {"a/b.zip"} with the flag unset scans
	 * incrementally. The keys and the flag are read in two separate lock sections, and
	 * StorageException from the index becomes RepositoryException.
	 */
	@Override
	public ItemQueryResultData findItems(S3RepositoryInfo info, int maxCacheAgeSeconds)
			throws RepositoryException, RescheduleRequestedException {
		try {
			Set<String> keysToScan = readKeysToScan(info.getArchiveIndex());
			boolean forceFullScan = info.getArchiveIndex().computeWithIncrementalScanLock(S3ArchiveIndex.LockedIncrementalScanIndex::isForceFullScan);
			if (keysToScan.isEmpty() || forceFullScan) {
				return findItemsFullScan(info, maxCacheAgeSeconds, forceFullScan);
			} else {
				return findItemsIncrementally(info, keysToScan);
			}
		} catch (StorageException e) {
			throw new RepositoryException("There was a problem accessing the storage system", e);
		}
	}

	/** Reads keys that need to be scanned incrementally from the given index. */
	private static Set<String> readKeysToScan(S3ArchiveIndex index) throws StorageException {
		return index.computeWithIncrementalScanLock(S3ArchiveIndex.LockedIncrementalScanIndex::getKeysToScanIncrementally);
	}

	/**
	 * Scans the artifact store for items. To avoid unnecessary scanning, a cache is used and updated if a certain
	 * time has elapsed since the last scan.
	 */
	private ItemQueryResultData findItemsFullScan(S3RepositoryInfo info, long maxCacheAgeSeconds, boolean forceFullScan)
			throws RepositoryException, StorageException {
		LOGGER.info("Starting full scan for {}.", info::getTargetAsStringForLogging);

		// With no recorded full scan the timestamp defaults to epoch 0, so the cache window ends
		// in 1970 and a real scan always follows.
		Instant previousLastScan = Instant.ofEpochMilli(info.getArchiveIndex().getLastFullScanTimestamp().orElse(0L));
		Instant now = Instant.now();
		// Cached results are reused only when not forced and now is before last full scan plus max
		// age; e.g. last scan 10:00, max age 300 s, now 10:04 returns the cache. If nothing is
		// cached, a real scan runs even inside the window.
		if (!forceFullScan && now.isBefore(previousLastScan.plus(Duration.ofSeconds(maxCacheAgeSeconds)))) {
			Optional<ItemQueryResultData> oldResults = info.getArchiveIndex().getItemQueryResultData();
			if (oldResults.isPresent()) {
				LOGGER.info("Full scan was skipped; using cached results for {}.", info::getTargetAsStringForLogging);
				LOGGER.debug("Cached results: \n{}", () -> oldResults.get().stream()
						.map(ItemData::toString).collect(Collectors.joining("\n")));
				return oldResults.get();
			}
		}
		// The timestamp is written and the force flag cleared before listing, so a listing that
		// fails afterwards leaves both changes in place.
		setLastScanTimestamp(now, info, true);

		List<ItemData> result = getAvailableObjectSummaries(info).stream()
				.map(S3ArtifactStore::createItemData)
				.toList();
		ItemQueryResultData itemData = filterItemData(info.getIncludedKeyPatterns(), result);
		itemData.setScanType(EArtifactStoreScanType.FULL_SCAN);
		// The stored data replaces earlier results; it is what later full-scan calls reuse as
		// cache and what incremental scans append to.
		info.getArchiveIndex().storeItemQueryResultData(itemData);

		// The logged count is the number of listed objects before the name-pattern filter.
		LOGGER.info("Full scan completed. Found {} items for {}.", result::size, info::getTargetAsStringForLogging);
		LOGGER.debug("Items found: \n{}",
				() -> result.stream().map(ItemData::toString).collect(Collectors.joining("\n")));

		return itemData;
	}

	/**
	 * The item path is the key without its last segment and the name is the text after the last
	 * '/', so key "proj/main/build.zip" gives name "build.zip"; the date is the object's
	 * last-modified time as an ISO-8601 Instant string.
	 */
	private static ItemData createItemData(S3ObjectSummary objectSummary) {
		String lastModifiedDate = objectSummary.lastModified().toInstant().toString();
		String fullObjectPath = objectSummary.key();
		String itemPath = UniformPathUtils.removeLastSegments(fullObjectPath, 1);
		String itemName = StringUtils.getLastPart(fullObjectPath, "/");
		return new ItemData(itemPath, itemName, lastModifiedDate);
	}

	/**
	 * Both scan kinds clear the force-full-scan flag under the incremental-scan lock; the boolean
	 * only tells the index which timestamp to update.
	 */
	private static void setLastScanTimestamp(Instant newScanTimestamp, S3RepositoryInfo info, boolean isFullScan)
			throws RepositoryException {
		try {
			info.getArchiveIndex().setLastScanTimestamp(newScanTimestamp.toEpochMilli(), isFullScan);
			info.getArchiveIndex().runWithIncrementalScanLock(index -> index.setForceFullScan(false));
		} catch (StorageException e) {
			throw new RepositoryException("Couldn't update last scan timestamp.", e);
		}
	}

	/**
	 * Order matters: any missed key makes the missed-entry step throw RescheduleRequestedException
	 * before handleFoundEntries runs, so in that run found keys stay pending and their items are
	 * not appended to the stored results.
	 */
	private ItemQueryResultData findItemsIncrementally(S3RepositoryInfo info, Set<String> keysToScan)
			throws RepositoryException, StorageException, RescheduleRequestedException {
		LOGGER.info("Starting incremental scan with {} key(s) for {}: {}", keysToScan::size,
				info::getTargetAsStringForLogging,
				() -> CollectionUtils.sort(keysToScan));
		LOGGER.debug("Requested keys for incremental scan: \n{}", () -> String.join("\n", keysToScan));
		setLastScanTimestamp(DateTimeUtils.now(), info, false);

		IncrementalScanResult scanResult = performIncrementalScan(keysToScan, info);

		storeMissedEntriesAndRescheduleIfNeeded(info.getArchiveIndex(), scanResult.missedEntries(), info);

		return handleFoundEntries(info, scanResult.foundEntries(), scanResult.data());
	}

	private static void storeMissedEntriesAndRescheduleIfNeeded(S3ArchiveIndex archiveIndex,
			Set<String> missedEntries, S3RepositoryInfo info)
			throws StorageException, RescheduleRequestedException {
		// Counting and dropping happen inside one lock section; the reschedule decision is taken
		// after the lock is released.
		archiveIndex.runWithIncrementalScanLock(lockedIndex -> incrementMissedEntriesAndDiscardEntriesWithTooManyMisses(missedEntries, lockedIndex, info));
		rescheduleIfMissingEntriesArePresent(missedEntries, info);
	}

	private static void incrementMissedEntriesAndDiscardEntriesWithTooManyMisses(Set<String> missedEntries,
			S3ArchiveIndex.LockedIncrementalScanIndex lockedIndex, S3RepositoryInfo info)
			throws StorageException {
		LOGGER.info("Missed {} entries for {}: \n{}", missedEntries::size, info::getTargetAsStringForLogging,
				() -> String.join("\n", missedEntries));
		// Counts are updated before the threshold check, so the current miss already counts toward
		// removal.
		lockedIndex.incrementAndStoreMissedCounts(missedEntries);
		removeEntriesWithTooManyMisses(lockedIndex, info);
	}

	private static void rescheduleIfMissingEntriesArePresent(Set<String> missedEntries, S3RepositoryInfo info)
			throws RescheduleRequestedException {
		// Every missed key counts here, including keys just dropped for too many misses, because
		// the same set is checked.
		if (!missedEntries.isEmpty()) {
			LOGGER.warn("Found {} entries that were missed in {}. Rescheduling after {} second(s).", missedEntries::size,
					info::getTargetAsStringForLogging, RESCHEDULE_DELAY::toSeconds);

			throw new RescheduleRequestedException(DateTimeUtils.now().plus(RESCHEDULE_DELAY));
		}
	}

	private static ItemQueryResultData handleFoundEntries(S3RepositoryInfo info, Set<String> foundEntries,
			List<ItemData> foundData)
			throws StorageException {
		// Found keys leave the pending set so later calls do not check them again; once the set is
		// empty the next findItems does a full scan.
		info.getArchiveIndex().runWithIncrementalScanLock(archiveIndex -> archiveIndex.removeKeysToScanIncrementally(foundEntries));

		ItemQueryResultData itemData = filterItemData(info.getIncludedKeyPatterns(), foundData);
		itemData.setScanType(EArtifactStoreScanType.INCREMENTAL_ADDITIVE_SCAN);

		// The stored data gets this run's filtered items appended, starting from an empty list if
		// nothing was stored, while the caller receives only this run's items marked as an
		// additive scan.
		ItemQueryResultData fullData = getOldData(info.getArchiveIndex());
		fullData.results.addAll(itemData.results);
		info.getArchiveIndex().storeItemQueryResultData(fullData);

		return itemData;
	}

	private static ItemQueryResultData getOldData(S3ArchiveIndex archiveIndex) throws StorageException {
		return archiveIndex.getItemQueryResultData().orElse(new ItemQueryResultData(new ArrayList<>()));
	}

	/** Removes entries from the index, which were missed more than {@value MAX_ENTRY_MISS_COUNT} times. */
	private static void removeEntriesWithTooManyMisses(S3ArchiveIndex.LockedIncrementalScanIndex index,
			S3RepositoryInfo info) throws StorageException {
		CounterSet<String> countedMisses = index.getMissedEntryCounts();
		// Keys are selected from the counts after this run's increments, so the current miss is
		// already included.
		Set<String> entriesWithTooManyMisses = countedMisses.getKeysWithCountAbove(MAX_ENTRY_MISS_COUNT);
		if (!entriesWithTooManyMisses.isEmpty()) {
			LOGGER.warn(
					"Removing {} key(s) for {} because they were not found {} times: \n{}", entriesWithTooManyMisses::size,
					info::getTargetAsStringForLogging, () -> MAX_ENTRY_MISS_COUNT, () -> String.join("\n", entriesWithTooManyMisses));
			index.removeKeysToScanIncrementally(entriesWithTooManyMisses);
		}
	}

	/** Retrieves metadata for the keys to scan and records which of them were found and which were missed. */
	private IncrementalScanResult performIncrementalScan(Set<String> keysToScan, S3RepositoryInfo info) {
		List<ItemData> result = new ArrayList<>();
		Set<String> foundEntries = new HashSet<>();

		// Each pending key costs one getLastModified request; no listing is done.
		for (String s3Key : keysToScan) {
			retrieveKeyMetaData(s3Key, info).ifPresent(data -> {
				result.add(data);
				foundEntries.add(s3Key);
			});
		}
		// Missed keys are the requested keys minus the found ones; e.g. requested {a,b,c} with b
		// failing gives found {a,c} and missed {b}.
		return new IncrementalScanResult(result, foundEntries,
				keysToScan.stream().filter(Predicate.not(foundEntries::contains)).collect(Collectors.toSet()));
	}

	private record IncrementalScanResult(List<ItemData> data, Set<String> foundEntries, Set<String> missedEntries) {
	}

	/** Retrieve metadata for the file with the given key from S3. */
	private Optional<ItemData> retrieveKeyMetaData(String s3Key, S3RepositoryInfo info) {
		try {
			String lastModifiedDate = s3.getLastModified(info.getRepositoryOrBucketName(), s3Key).toInstant().toString();
			String itemPath = UniformPathUtils.removeLastSegments(s3Key, 1);
			String itemName = StringUtils.getLastPart(s3Key, "/");
			return Optional.of(new ItemData(itemPath, itemName, lastModifiedDate));
		} catch (S3Exception e) {
			// Not-found and every other S3 error both return empty, so either one counts as a miss
			// for this key.
			if (e.isNotFoundError()) {
				LOGGER.info(
						"Ignoring key '{}' for incremental scan of {}, as it was removed from S3. "
								+ "The removal will be taken into account during the next full scan.", () -> s3Key,
						info::getTargetAsStringForLogging);
			} else {
				LOGGER.atError().withThrowable(e).log(
						"Couldn't retrieve metadata for key '{}' from S3 {} during incremental scan. "
								+ "Continuing incremental retrieval, the missing key will be picked up during the next full scan.",
						() -> s3Key, info::getTargetAsStringForLogging);
			}
			return Optional.empty();
		}
	}

	private static @NonNull ItemQueryResultData filterItemData(List<String> includedKeyPatterns, List<ItemData> result) {
		// An empty list also counts as all blank, since allMatch on an empty stream is true, and
		// then nothing is filtered. Otherwise an item stays if its name, not its path, fully
		// matches any converted Ant pattern, e.g. "*.zip" keeps "build.zip".
		if (includedKeyPatterns.stream().allMatch(String::isBlank)) {
			return new ItemQueryResultData(result);
		} else {
			List<Pattern> compiledNameSearchPatterns = CollectionUtils.map(includedKeyPatterns, pattern -> AntPatternUtils.convertPattern(pattern, false));
			return new ItemQueryResultData(
					CollectionUtils.filter(result,
							item -> compiledNameSearchPatterns.stream().anyMatch(
									pattern -> pattern.matcher(item.name).matches())));
		}
	}

	/**
	 * The archive stream is uploaded under its target path with the zip content type and its
	 * declared size.
	 */
	@Override
	public void putArchive(String bucketName, IOutgoingExternalAnalysisArchive archive) throws RepositoryException {
		LOGGER.traceEntry("Uploading archive '{}' with {} byte(s) to bucket '{}'.", archive.getTargetPath(),
				archive.getDataSize(), bucketName);
		try {
			s3.putObject(bucketName, archive.getTargetPath(), archive.getDataStream(),
					new S3ObjectMetadata(ZIP_MIME_TYPE, archive.getDataSize()));
			LOGGER.traceExit("Successfully uploaded archive '{}' to bucket '" + bucketName + "'.", archive.getTargetPath());
		} catch (S3Exception e) {
			throw LOGGER.throwing(Level.TRACE, new RepositoryException(e));
		}
	}

	@Override
	public void deleteArchive(String repositoryOrBucketName, String path) throws RepositoryException {
		LOGGER.traceEntry(repositoryOrBucketName, path);
		try {
			s3.deleteObject(repositoryOrBucketName, path);
		} catch (S3Exception e) {
			throw LOGGER.throwing(Level.TRACE, new RepositoryException(e));
		}
		// Reached only when the delete succeeded; a failure leaves through the catch block.
		LOGGER.traceExit("Bucket '%s': deleted archive '%s'.".formatted(repositoryOrBucketName, path));
	}

	@Override
	public Set<String> fetchBranches(S3RepositoryInfo info) throws RepositoryException, ProjectConfigurationException {
		// The pattern is compiled on each call and must match the whole key; group 1 becomes the
		// branch, e.g. "builds/([^/]+)/.*" with key "builds/main/x.zip" yields "main". Keys that
		// don't match, or a pattern without groups, add nothing, and repeated branches collapse in
		// the set.
		Pattern compiledBranchExtractionPattern = Pattern.compile(info.getBranchExtractionPattern());
		Set<String> uniqueBranches = new HashSet<>();
		List<S3ObjectSummary> availableObjectSummaries = getAvailableObjectSummaries(info);
		for (S3ObjectSummary objectSummary : availableObjectSummaries) {
			Matcher matcher = compiledBranchExtractionPattern.matcher(objectSummary.key());
			if (matcher.matches() && matcher.groupCount() > 0) {
				uniqueBranches.add(matcher.group(1));
			}
		}
		return uniqueBranches;
	}

	@Override
	public void testConnection(String repositoryOrBucketName, String uploadPathPrefix) throws ProjectConfigurationException {
		try {
			// The prefix is trimmed and given a trailing slash, e.g. " uploads " becomes
			// "uploads/test_write_permission"; an empty object is written and then deleted, and a
			// failure of either call becomes ProjectConfigurationException.
			String testUploadKey = StringUtils.ensureEndsWith(uploadPathPrefix.trim(), "/") + "test_write_permission";
			s3.putObject(repositoryOrBucketName, testUploadKey, "");
			LOGGER.trace("Connection test with bucket '{}' and test upload key '{}' was successful.",
					repositoryOrBucketName, testUploadKey);
			s3.deleteObject(repositoryOrBucketName, testUploadKey);
		} catch (S3Exception exception) {
			throw new ProjectConfigurationException(exception);
		}
	}

	/** Lists the objects under all configured key prefixes, or the whole bucket if no prefix is configured. */
	private UnmodifiableList<S3ObjectSummary> getAvailableObjectSummaries(S3RepositoryInfo info) throws RepositoryException {
		List<String> keyPrefixes = info.getKeyPrefixes();
		// With no configured prefix the empty prefix is used, which lists the whole bucket.
		if (keyPrefixes.isEmpty()) {
			keyPrefixes = List.of("");
		}

		return getAvailableObjectSummariesForKeyPrefixes(info, keyPrefixes);
	}

	private @NonNull UnmodifiableList<S3ObjectSummary> getAvailableObjectSummariesForKeyPrefixes(S3RepositoryInfo info,
			List<String> keyPrefixes)
			throws RepositoryException {
		try {
			List<S3ObjectSummary> list = new ArrayList<>();
			// Results from the prefixes are concatenated in order without removing duplicates.
			for (String prefix : keyPrefixes) {
				list.addAll(s3.getAllObjectSummaries(info.getRepositoryOrBucketName(), prefix));
			}

			return CollectionUtils.asUnmodifiable(list);
		} catch (S3Exception e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Validates that the objects in the bucket under the given prefixes can be read.
	 */
	public void validateBucket(String bucketName, List<String> keyPrefixes) throws S3Exception {
		// An empty list validates read access to the whole bucket; otherwise each prefix is
		// trimmed and checked, and the first failing prefix stops the loop with its S3Exception.
		if (keyPrefixes.isEmpty()) {
			s3.validateRead(bucketName, "");
		} else {
			for (String keyPrefix : keyPrefixes) {
				s3.validateRead(bucketName, keyPrefix.trim());
			}
		}
	}

	/**
	 * Validates the credentials used to connect to the S3 server.
	 */
	public void validateCredentials() throws S3Exception {
		s3.validateCredentials();
	}
}
