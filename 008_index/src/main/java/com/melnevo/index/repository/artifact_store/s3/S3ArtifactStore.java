/*
 * Lists, reads, uploads and deletes objects in S3 buckets for one repository and decides, on each
 * findItems call, whether to run a full bucket listing, a per-key incremental scan or a listing of
 * date directories. The decision and its results are kept in the repository's archive index, which
 * stores the last full-scan timestamp, the forced-full-scan flag, the keys still waiting for an
 * incremental scan, per-key miss counts, cached results and pending time-range data. Index fields
 * tied to incremental scanning are read and written inside the index's lock callbacks. Each scan
 * records its timestamp first, then queries S3, turns object data into item records, applies the
 * repository's include/exclude key patterns and stores the filtered result back into the index.
 * Missing keys and HTTP 429 listing errors end a scan with a reschedule request instead of a
 * result.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.external.input.external_storage.IOutgoingExternalStorageFile;
import com.melnevo.index.repository.artifact_store.ArtifactStoreItemData;
import com.melnevo.index.repository.artifact_store.ItemQueryResultData;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageConstants;
import com.melnevo.index.repository.artifact_store.s3.S3ArchiveIndex.LockedIncrementalScanIndex;
import com.melnevo.index.s3.CredentialsProcess;
import com.melnevo.index.s3.IS3Client;
import com.melnevo.index.s3.IS3ClientFactory;
import com.melnevo.index.s3.S3Exception;
import com.melnevo.index.s3.S3ObjectSummary;
import com.melnevo.index.s3.S3UriParser;

import jakarta.enterprise.inject.spi.CDI;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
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
import org.solmerio.engine.core.cancel.RateLimitedAccessException;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.function.BiConsumerWithTwoExceptions;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** {@link SimpleArtifactStoreClientBase} implementation for S3. */
public class S3ArtifactStore extends SimpleArtifactStoreClientBase<S3RepositoryInfo> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Mime type of the container format used to bundle S3 archives. */
	private static final String ZIP_MIME_TYPE = "application/zip";

	/**
	 * How often an entry may be missed during incremental scans. Entries missed more often are removed from the keys
	 * to scan incrementally.
	 */
	private static final int MAX_ENTRY_MISS_COUNT = 1;

	/**
	 * How long to wait before trying again when some of the entries requested for an incremental scan were missed.
	 */
	private static final Duration RESCHEDULE_DELAY = Duration.ofMinutes(1);

	/**
	 * One client serves every operation of this store; subclasses reach it directly.
	 */
	protected final IS3Client s3;

	/**
	 * Outside subclasses, instances come from createS3ArtifactStore.
	 */
	protected S3ArtifactStore(IS3Client s3) {
		this.s3 = s3;
	}

	/**
	 * A non-null credentials process takes precedence, and the account's username and password are
	 * then unused; otherwise the client is built from URI, username and password, and a malformed
	 * URI becomes a ProjectConfigurationException.
	 */
	public static @NonNull S3ArtifactStore createS3ArtifactStore(
			@NonNull ExternalAccount credentials,
			@Nullable CredentialsProcess credentialsProcess
	) throws ProjectConfigurationException {
		// The factory is looked up in the CDI container, so a container must be active when this
		// runs.
		IS3ClientFactory clientFactory = CDI.current().select(IS3ClientFactory.class).get();
		if (credentialsProcess != null) {
			var s3Client = clientFactory.createWithCredentialsProcess(credentials.uri, credentialsProcess);
			return new S3ArtifactStore(s3Client);
		}
		try {
			IS3Client s3Client = createClientWithCredentials(clientFactory, credentials.uri, credentials.username,
					credentials.password);
			return new S3ArtifactStore(s3Client);
		} catch (URISyntaxException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	@Override
	public void forEachEntryInArchive(String bucketName, String fullPath,
			BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> consumer)
			throws RepositoryException, StorageException {
		try {
			// The object's content stream is handed to the base class, which calls the consumer
			// once per archive entry; I/O and S3 failures become RepositoryException, while the
			// consumer's StorageException passes through.
			forEachEntryInArchiveStream(fullPath, s3.getObjectContent(bucketName, fullPath), consumer);
		} catch (IOException | S3Exception e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Order of choices: forced flag set or no full scan in the last day gives a full scan; else
	 * pending keys give an incremental scan; else external storage gives a time-range scan; else a
	 * full scan that may return cached data. Example: last full scan 3 hours ago, no pending keys,
	 * not external storage, maxCacheAge 6 hours, so the cached full-scan result is returned.
	 */
	@Override
	public ItemQueryResultData findItems(S3RepositoryInfo info, Duration maxCacheAge)
			throws RepositoryException, RescheduleRequestedException {
		try {
			boolean forceFullScan = info.getArchiveIndex()
					.computeWithIncrementalScanLock(LockedIncrementalScanIndex::isForceFullScan);

			// A missing full-scan timestamp counts as epoch 0 here, so it forces a full scan; the
			// time-range branch below is reached only when a timestamp was present at this check.
			if (forceFullScan || !wasLastFullScanPerformedWithin(info, Duration.ofDays(1))) {
				return findItemsFullScan(info, maxCacheAge);
			}

			Set<String> keysToScan = readKeysToScan(info.getArchiveIndex());
			if (!keysToScan.isEmpty()) {
				return findItemsIncrementally(info, keysToScan);
			}

			if (info.isExternalStorage()) {
				return findItemsTimeRangeScan(info, determineDatesSinceLastFullScan(info));
			}
			return findItemsFullScan(info, maxCacheAge);
		} catch (StorageException e) {
			throw new RepositoryException("There was a problem accessing the storage system", e);
		}
	}

	@Override
	public void notifyItemsProcessedWithoutRescheduling(S3RepositoryInfo info) throws StorageException {
		// Clears the forced full-scan flag once the caller reports that the items were processed
		// without a reschedule.
		info.getArchiveIndex().runWithIncrementalScanLock(LockedIncrementalScanIndex::disableForcedFullScan);
	}

	private static Set<String> readKeysToScan(S3ArchiveIndex index) throws StorageException {
		return index.computeWithIncrementalScanLock(LockedIncrementalScanIndex::getKeysToScanIncrementally);
	}

	/**
	 * True only while now is strictly before the last full scan plus the duration. Example: last
	 * full scan at 10:00, duration one day: 09:59 the next day gives true, 10:00 gives false.
	 */
	private static boolean wasLastFullScanPerformedWithin(S3RepositoryInfo info, Duration duration) throws StorageException {
		Instant lastFullScan = Instant.ofEpochMilli(info.getArchiveIndex().getLastFullScanTimestamp().orElse(0L));
		return DateTimeUtils.now().isBefore(lastFullScan.plus(duration));
	}

	/**
	 * Formats every day from the day of the last full scan through today inclusive. Example: last
	 * full scan late on day D and today D+2 gives three directory names, for D, D+1 and D+2.
	 */
	private static List<String> determineDatesSinceLastFullScan(S3RepositoryInfo info) throws StorageException {
		// Truncating an Instant to days uses UTC day boundaries, for today and for the last full
		// scan alike.
		Instant today = DateTimeUtils.now().truncatedTo(ChronoUnit.DAYS);
		List<String> result = new ArrayList<>();
		// Throws NoSuchElementException when the index holds no full-scan timestamp.
		Instant lastFullScan = Instant.ofEpochMilli(info.getArchiveIndex().getLastFullScanTimestamp().orElseThrow());
		Instant dateToAdd = lastFullScan.truncatedTo(ChronoUnit.DAYS);
		while (!dateToAdd.isAfter(today)) {
			result.add(DateTimeUtils.formatTimestamp(dateToAdd.toEpochMilli(),
					ExternalStorageConstants.DATE_DIRECTORY_FORMATTER));
			dateToAdd = dateToAdd.plus(Duration.ofDays(1));
		}
		return result;
	}

	/** Retrieves all items for one repository from S3. */
	private ItemQueryResultData findItemsFullScan(S3RepositoryInfo info, Duration maxCacheAge)
			throws RepositoryException, StorageException, RescheduleRequestedException {
		// The start time is captured before listing, so only pending entries recorded up to this
		// moment are cleared after the scan.
		Instant fullScanStarted = DateTimeUtils.now();
		LOGGER.info("Starting full scan for {} at {}.", info::getTargetAsStringForLogging, () -> fullScanStarted);
		Optional<ItemQueryResultData> oldResults = info.getArchiveIndex().getItemQueryResultData();
		// Cached data is reused only when both the timestamp is recent enough and results exist;
		// the timestamp is then left unchanged.
		if (wasLastFullScanPerformedWithin(info, maxCacheAge) && oldResults.isPresent()) {
			LOGGER.info("Full scan was skipped; using cached results for {}.", info::getTargetAsStringForLogging);
			LOGGER.debug("Cached results: \n{}",
					() -> oldResults.get().stream().map(ArtifactStoreItemData::toString).collect(Collectors.joining("\n")));
			return oldResults.get();
		}
		// The timestamp is written before listing, so a listing that fails or requests a
		// reschedule still counts as a recent full scan for later time checks.
		setLastScanTimestamp(DateTimeUtils.now(), info, true);

		// Previous results let the client use already known paths while listing; with no previous
		// results a plain listing of each prefix is done.
		List<ArtifactStoreItemData> result = getAvailableObjectSummariesAndRescheduleIfNecessary(info,
				oldResults.orElse(null)).stream()
				.map(S3ArtifactStore::createItemData)
				.toList();
		// Only the pattern-filtered items are stored and returned, while the log below counts the
		// unfiltered list.
		ItemQueryResultData itemData = ItemQueryResultData.forFullScanWithAllKeys(
				info.getKeyIncludeExcludePatterns().filterArtifacts(result));

		// we used the pending list to detect new keys, now we no longer need it
		info.getArchiveIndex().storeItemQueryResultDataFullScan(itemData);
		info.getArchiveIndex().clearPendingUpTo(fullScanStarted.toEpochMilli());

		logScanResult("full scan", info, result);
		return itemData;
	}

	/**
	 * Splits the object key into the item path (the key without its last segment) and the item
	 * name after the last "/"; for key "a/b/c.zip" the name is "c.zip".
	 */
	private static @NonNull ArtifactStoreItemData createItemData(S3ObjectSummary objectSummary) {
		String lastModifiedDate = objectSummary.lastModified().toString();
		String fullObjectPath = objectSummary.key();
		String itemPath = UniformPathUtils.removeLastSegments(fullObjectPath, 1);
		String itemName = StringUtils.getLastPart(fullObjectPath, "/");
		long contentSize = objectSummary.size();
		return new ArtifactStoreItemData(itemPath, itemName, lastModifiedDate, contentSize);
	}

	/**
	 * Stores the timestamp in the index as full or non-full scan and turns a storage failure into
	 * RepositoryException.
	 */
	private static void setLastScanTimestamp(Instant newScanTimestamp, S3RepositoryInfo info, boolean isFullScan)
			throws RepositoryException {
		try {
			info.getArchiveIndex().setLastScanTimestamp(newScanTimestamp.toEpochMilli(), isFullScan);
		} catch (StorageException e) {
			throw new RepositoryException("Couldn't update last scan timestamp.", e);
		}
	}

	/**
	 * Incrementally performs a scan of the requested keys and merges the results with the previously determined full
	 * scan results.
	 */
	private ItemQueryResultData findItemsIncrementally(S3RepositoryInfo info, Set<String> keysToScan)
			throws RepositoryException, StorageException, RescheduleRequestedException {
		LOGGER.info("Starting incremental scan with {} key(s) for {}: {}", keysToScan::size,
				info::getTargetAsStringForLogging, () -> CollectionUtils.sort(keysToScan));
		LOGGER.debug("Requested keys for incremental scan: \n{}", () -> String.join("\n", keysToScan));

		// A non-full scan timestamp, so the daily full-scan check in findItems is unaffected.
		setLastScanTimestamp(DateTimeUtils.now(), info, false);

		IncrementalScanResult scanResult = performIncrementalScan(keysToScan, info);

		// Missed keys are handled first: if any key is missed, the reschedule exception skips the
		// next step, so found keys stay in the pending set and are queried again on the retry.
		storeMissedEntriesAndRescheduleIfNeeded(info.getArchiveIndex(), scanResult.missedEntries(), info);
		return handleFoundIncrementalEntries(info, scanResult.foundEntries(), scanResult.data());
	}

	private static void storeMissedEntriesAndRescheduleIfNeeded(S3ArchiveIndex archiveIndex, Set<String> missedEntries,
			S3RepositoryInfo info) throws StorageException, RescheduleRequestedException {
		archiveIndex.runWithIncrementalScanLock(lockedIndex ->
				incrementMissedEntriesAndDiscardEntriesWithTooManyMisses(missedEntries, lockedIndex, info));

		rescheduleIfMissingEntriesArePresent(missedEntries, info);
	}

	/**
	 * Counts are raised before pruning, so a key that reaches the limit in this scan is removed in
	 * the same scan.
	 */
	private static void incrementMissedEntriesAndDiscardEntriesWithTooManyMisses(Set<String> missedEntries,
			LockedIncrementalScanIndex lockedIndex, S3RepositoryInfo info) throws StorageException {
		LOGGER.info("Missed {} entries for {}: \n{}", missedEntries::size, info::getTargetAsStringForLogging,
				() -> String.join("\n", missedEntries));
		lockedIndex.incrementAndStoreMissedCounts(missedEntries);
		removeEntriesWithTooManyMisses(lockedIndex, info);
	}

	private static void rescheduleIfMissingEntriesArePresent(Set<String> missedEntries, S3RepositoryInfo info)
			throws RescheduleRequestedException {
		// Any single missed key is enough to request a new run one minute from now.
		if (!missedEntries.isEmpty()) {
			LOGGER.warn("Found {} entries that were missed in {}. Rescheduling after {} second(s).",
					missedEntries::size,
					info::getTargetAsStringForLogging,
					RESCHEDULE_DELAY::toSeconds);

			throw new RescheduleRequestedException("Waiting for missing incremental scan entries.",
					DateTimeUtils.now().plus(RESCHEDULE_DELAY));
		}
	}

	private static ItemQueryResultData handleFoundIncrementalEntries(S3RepositoryInfo info, Set<String> foundEntries,
			List<ArtifactStoreItemData> foundData) throws StorageException {
		// Only keys actually found leave the pending set; its other keys remain for later scans.
		info.getArchiveIndex()
				.runWithIncrementalScanLock(archiveIndex -> archiveIndex.removeKeysToScanIncrementally(foundEntries));

		// The result is marked as additive, holding only the keys found now and not the whole
		// repository.
		ItemQueryResultData itemData = ItemQueryResultData.forIncrementalAdditiveScanWithAddedKeys(
				info.getKeyIncludeExcludePatterns().filterArtifacts(foundData));
		info.getArchiveIndex().storeItemQueryResultDataIncrementalScan(itemData, DateTimeUtils.now().toEpochMilli());
		return itemData;
	}

	private static void removeEntriesWithTooManyMisses(LockedIncrementalScanIndex index, S3RepositoryInfo info)
			throws StorageException {
		// With MAX_ENTRY_MISS_COUNT of 1, counts start at one per miss, so a key is kept after its
		// first miss and dropped once its count goes above 1.
		CounterSet<String> countedMisses = index.getMissedEntryCounts();
		Set<String> entriesWithTooManyMisses = countedMisses.getKeysWithCountAbove(MAX_ENTRY_MISS_COUNT);
		if (!entriesWithTooManyMisses.isEmpty()) {
			LOGGER.warn("Removing {} key(s) for {} because they were not found {} times: \n{}",
					entriesWithTooManyMisses::size,
					info::getTargetAsStringForLogging,
					() -> MAX_ENTRY_MISS_COUNT,
					() -> String.join("\n", entriesWithTooManyMisses));
			// Only the pending keys are removed here; the stored miss counts are not changed by
			// this method.
			index.removeKeysToScanIncrementally(entriesWithTooManyMisses);
		}
	}

	/**
	 * Requests metadata for the given keys from S3 and returns results and detected uploads.
	 */
	private IncrementalScanResult performIncrementalScan(Set<String> keysToScan, S3RepositoryInfo info) {
		// Missed entries are the requested keys not found, whether S3 reported them as absent or
		// failed in another way.
		List<ArtifactStoreItemData> result = new ArrayList<>();
		Set<String> foundEntries = new HashSet<>();
		// Each key costs two S3 requests, one for the modification time and one for the size.
		for (String s3Key : keysToScan) {
			retrieveKeyMetaData(s3Key, info).ifPresent(data -> {
				result.add(data);
				foundEntries.add(s3Key);
			});
		}
		return new IncrementalScanResult(result, foundEntries,
				keysToScan.stream().filter(Predicate.not(foundEntries::contains)).collect(Collectors.toSet()));
	}

	/**
	 * Retrieve the metadata for a key.
	 *
	 * @return artifact store item if the object was found, otherwise an empty optional
	 */
	private Optional<ArtifactStoreItemData> retrieveKeyMetaData(String s3Key, S3RepositoryInfo info) {
		// Any S3 failure, not only "not found", yields an empty result, so the key is counted as
		// missed by the caller.
		try {
			// The modification time and the size come from separate requests, so they are not read
			// atomically.
			String lastModifiedDate = s3.getLastModified(info.getRepositoryOrBucketName(), s3Key).toString();
			String itemPath = UniformPathUtils.removeLastSegments(s3Key, 1);
			String itemName = StringUtils.getLastPart(s3Key, "/");
			long contentSize = s3.getContentLength(info.getRepositoryOrBucketName(), s3Key);
			return Optional.of(new ArtifactStoreItemData(itemPath, itemName, lastModifiedDate, contentSize));
		} catch (S3Exception e) {
			if (e.isNotFoundError()) {
				LOGGER.info(
						"Ignoring key '{}' for incremental scan of {}, as it was removed from S3." +
								" The removal will be taken into account during the next full scan.",
						() -> s3Key, info::getTargetAsStringForLogging);
			} else {
				LOGGER.atError().withThrowable(e)
						.log("Couldn't retrieve metadata for key '{}' from S3 {} during incremental scan." +
										" Continuing incremental retrieval, the missing key will be picked up during the next full scan.",
								() -> s3Key, info::getTargetAsStringForLogging);
			}
			return Optional.empty();
		}
	}

	/**
	 * Lists every configured prefix joined with every date directory, without earlier results but
	 * with 429 rescheduling, and replaces the pending time-range data in the index.
	 */
	private ItemQueryResultData findItemsTimeRangeScan(S3RepositoryInfo info, List<String> dates)
			throws RepositoryException, StorageException, RescheduleRequestedException {
		LOGGER.info("Starting time-range scan for {}", info.getTargetAsStringForLogging());
		LOGGER.debug("Requested dates for time-range scanning: {}", String.join(", ", dates));
		// Recorded as a non-full scan, so the next time-range scan again starts from the last full
		// scan's day.
		setLastScanTimestamp(DateTimeUtils.now(), info, false);
		List<ArtifactStoreItemData> scanResult = getAvailableObjectSummariesForKeyPrefixes(info,
				addDatesToPrefixes(info, dates), null, true)
				.stream()
				.map(S3ArtifactStore::createItemData)
				.toList();
		ItemQueryResultData timeRangeResult = ItemQueryResultData.forTimeRangeScanWithDateKeys(
				info.getKeyIncludeExcludePatterns().filterArtifacts(scanResult));
		info.getArchiveIndex().replaceTimeRangePending(timeRangeResult);

		logScanResult("time-range scan", info, scanResult);
		return timeRangeResult;
	}

	/**
	 * Prefix-major cross product. Example: prefixes "logs" and "data/" with dates d1 and d2 give
	 * "logs/d1", "logs/d2", "data/d1", "data/d2". With no configured prefixes the list is empty
	 * and nothing is listed.
	 */
	private static List<String> addDatesToPrefixes(S3RepositoryInfo info, List<String> dates) {
		return info.getKeyPrefixes().stream().flatMap(prefix -> dates.stream()
				.map(date -> StringUtils.ensureEndsWith(prefix, "/") + date)).toList();
	}

	private static void logScanResult(String readableScanType, S3RepositoryInfo info,
			List<ArtifactStoreItemData> scanResult) {
		// Reports the size of the unfiltered list, which can exceed the number of items returned.
		LOGGER.info("Finished {}. Found {} {} for {}.", readableScanType, scanResult.size(),
				StringUtils.pluralize("item", scanResult.size()), info.getTargetAsStringForLogging());
		LOGGER.debug("Items found:\n{}",
				scanResult.stream().map(ArtifactStoreItemData::toString).collect(Collectors.joining("\n")));
	}

	/** Puts the file into the S3 object storage. */
	@Override
	public void putFile(String bucketName, IOutgoingExternalStorageFile archive) throws RepositoryException {
		LOGGER.traceEntry("Uploading file '{}' with {} byte(s) to bucket '{}'.", archive.getTargetPath(),
				archive.getContentSizeInBytes(), bucketName);
		try {
			// The stream is uploaded with the declared size and always tagged as a zip archive.
			s3.putObject(bucketName, archive.getTargetPath(), archive.getDataStream(), ZIP_MIME_TYPE,
					archive.getContentSizeInBytes());
			LOGGER.traceExit("Successfully uploaded file '{}' to bucket '" + bucketName + "'.", archive.getTargetPath());
		} catch (S3Exception e) {
			// The wrapped exception is logged at trace level before being thrown.
			throw LOGGER.throwing(Level.TRACE, new RepositoryException(e));
		}
	}

	/** Deletes the given file from the S3 object storage. */
	@Override
	public void deleteFile(String repositoryOrBucketName, String path) throws RepositoryException {
		LOGGER.traceEntry(repositoryOrBucketName, path);
		try {
			// A failure is wrapped and logged at trace level; the exit trace is written only after
			// a successful delete.
			s3.deleteObject(repositoryOrBucketName, path);
		} catch (S3Exception e) {
			throw LOGGER.throwing(Level.TRACE, new RepositoryException(e));
		}
		LOGGER.traceExit("Bucket '%s': deleted archive '%s'.".formatted(repositoryOrBucketName, path));
	}

	@Override
	public Set<String> fetchBranches(S3RepositoryInfo info)
			throws RepositoryException, ProjectConfigurationException {
		// An invalid pattern throws PatternSyntaxException, an unchecked exception.
		Pattern compiledBranchExtractionPattern = Pattern.compile(info.getBranchExtractionPattern());

		Set<String> uniqueBranches = new HashSet<>();
		List<S3ObjectSummary> availableObjectSummaries = getAvailableObjectSummaries(info);
		for (S3ObjectSummary objectSummary : availableObjectSummaries) {
			// The whole key must match, and the first capture group is the branch. Example:
			// pattern "builds/([^/]+)/.*" and key "builds/main/x.zip" give "main"; keys that do
			// not match, or patterns without groups, add nothing.
			Matcher matcher = compiledBranchExtractionPattern.matcher(objectSummary.key());
			if (matcher.matches() && matcher.groupCount() > 0) {
				uniqueBranches.add(matcher.group(1));
			}
		}
		return uniqueBranches;
	}

	@Override
	public void testConnection(String repositoryOrBucketName, String uploadPathPrefix)
			throws ProjectConfigurationException {
		try {
			// The trimmed prefix gets a trailing slash if missing. Example: " uploads " gives
			// "uploads/test_write_permission".
			String testUploadKey =
					StringUtils.ensureEndsWith(uploadPathPrefix.trim(), "/") + "test_write_permission";

			// Writes an empty object and deletes it; a failure in either step is reported as a
			// configuration problem.
			s3.putObject(repositoryOrBucketName, testUploadKey, "");
			LOGGER.trace("Connection test with bucket '{}' and test upload key '{}' was successful.",
					repositoryOrBucketName, testUploadKey);
			s3.deleteObject(repositoryOrBucketName, testUploadKey);
		} catch (S3Exception exception) {
			throw new ProjectConfigurationException(exception);
		}
	}

	private UnmodifiableList<S3ObjectSummary> getAvailableObjectSummaries(S3RepositoryInfo info)
			throws RepositoryException {
		try {
			// Uses plain listing with no rescheduling; the declared reschedule exception is
			// wrapped into RepositoryException.
			return getAvailableObjectSummaries(info, null, false);
		} catch (RescheduleRequestedException e) {
			throw new RepositoryException(e);
		}
	}

	private UnmodifiableList<S3ObjectSummary> getAvailableObjectSummariesAndRescheduleIfNecessary(
			S3RepositoryInfo info, @Nullable ItemQueryResultData previousResults)
			throws RepositoryException, RescheduleRequestedException {
		return getAvailableObjectSummaries(info, previousResults, true);
	}

	private UnmodifiableList<S3ObjectSummary> getAvailableObjectSummaries(S3RepositoryInfo info,
			@Nullable ItemQueryResultData previousResults, boolean shouldReschedule)
			throws RepositoryException, RescheduleRequestedException {
		List<String> keyPrefixes = info.getKeyPrefixes();
		if (keyPrefixes.isEmpty()) {
			// An empty prefix stands for listing the whole bucket.
			keyPrefixes = List.of("");
		}

		return getAvailableObjectSummariesForKeyPrefixes(info, keyPrefixes, previousResults,
				shouldReschedule);
	}

	private @NonNull UnmodifiableList<S3ObjectSummary> getAvailableObjectSummariesForKeyPrefixes(
			S3RepositoryInfo info, List<String> keyPrefixes, @Nullable ItemQueryResultData previousResults,
			boolean shouldReschedule) throws RepositoryException, RescheduleRequestedException {
		try {
			List<S3ObjectSummary> list = new ArrayList<>();
			// One listing per prefix, concatenated, so an object under two overlapping prefixes
			// appears once per prefix.
			for (String prefix : keyPrefixes) {
				if (previousResults != null) {
					list.addAll(
							s3.getAllObjectSummariesOptimizedByKnownPaths(info.getRepositoryOrBucketName(),
									prefix, previousResults));
				} else {
					list.addAll(s3.getAllObjectSummaries(info.getRepositoryOrBucketName(), prefix));
				}
			}
			return CollectionUtils.asUnmodifiable(list);
		} catch (S3Exception e) {
			// Rate limiting is recognized only from "Error code 429" in the exception message, and
			// only when rescheduling is allowed; otherwise every S3 error becomes
			// RepositoryException.
			if (shouldReschedule && e.getMessage().contains("Error code 429")) {
				throw new RateLimitedAccessException(e, DateTimeUtils.now());
			}
			throw new RepositoryException(e);
		}
	}

	public void validateBucket(String bucketName, List<String> keyPrefixes) throws S3Exception {
		// No prefixes means the bucket root is checked; otherwise each prefix is checked after
		// trimming.
		if (keyPrefixes.isEmpty()) {
			s3.validateRead(bucketName, "");
		} else {
			for (String keyPrefix : keyPrefixes) {
				String trimmedPrefix = keyPrefix.trim();
				s3.validateRead(bucketName, trimmedPrefix);
			}
		}
	}

	public void validateCredentials() throws S3Exception {
		s3.validateCredentials();
	}

	/**
	 * Found data, the keys that produced it and the requested keys that yielded nothing.
	 */
	private record IncrementalScanResult(List<ArtifactStoreItemData> data, Set<String> foundEntries,
										 Set<String> missedEntries) {
	}

	protected static IS3Client createClientWithCredentials(
			@NonNull IS3ClientFactory clientFactory, @NonNull String baseUri,
			@NonNull String username, @NonNull String password
	) throws URISyntaxException {
		IExternalAccountProvider externalAccountProvider = null;
		// An account provider is created only when both username and password are non-empty;
		// otherwise null is passed to the factory.
		if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
			// Every requested account gets the captured URI, username and password.
			externalAccountProvider = account -> new ExternalAccount(account, baseUri, username, password);
		}
		try {
			// URI syntax errors propagate to the caller, which turns them into
			// ProjectConfigurationException.
			return clientFactory.createForUri(
					externalAccountProvider, S3UriParser.parseUri(new URI(baseUri)));
		} catch (StorageException e) {
			// A StorageException here becomes an AssertionError, which callers are not expected to
			// catch.
			throw new AssertionError("This should not be possible, as we pass a credential provider without storage access!", e);
		}
	}
}
