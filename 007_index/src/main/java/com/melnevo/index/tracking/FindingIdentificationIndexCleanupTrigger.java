/*
 * Removes from the finding identification index every entry whose finding ids no longer appear in
 * any commit of the tracked-findings-by-id index or in the branch-agnostic blacklist. execute
 * reads the dry-run flag from the job descriptor and opens the project storage. runCleanup first
 * builds the complete set of live ids, then scans the identification index once, sorting each
 * entry into a deletion, a shrunk replacement or a kept entry while summing byte counts. Finally
 * it logs those counts and either persists the changes or stops. The scan reads the live id set,
 * so that set must be complete before the scan starts.
 */
package com.melnevo.index.tracking;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.index.blacklisting.BranchAgnosticFindingBlacklistIndex;
import com.melnevo.index.tracking.index.FindingIdentificationIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Cleaning of {@link FindingIdentificationIndex}.
 * <p>
 * This cleanup trigger should detect all finding ids which are not contained in
 * {@link TrackedFindingsByIdIndex} or {@link BranchAgnosticFindingBlacklistIndex}
 * (meaning the finding ids are not used in any branch) and removes them from
 * the {@link FindingIdentificationIndex}.
 */
public class FindingIdentificationIndexCleanupTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * If this is transmitted as a parameter, the cleanup will not apply any changes, just
	 * compute the potential savings.
	 */
	public static final String DRY_RUN = "dry-run";

	/**
	 * Executes the cleanup for the {@link #jobDescriptor project specified in the job descriptor}.
	 *
	 * @implSpec If the {@link #DRY_RUN} parameter is transmitted,
	 * the cleanup will not apply any changes.
	 */
	@Override
	public void execute() throws Exception {

		LOGGER.warn("Running finding identification index cleanup for project " + jobDescriptor.getPublicProjectId());

		// Dry-run mode needs the parameter to equal exactly "dry-run"; any other value, including
		// null, lets the cleanup write its changes.
		boolean dryRun = DRY_RUN.equals(jobDescriptor.getParameter());

		CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(jobDescriptor.getInternalProjectId());

		runCleanup(projectStorageSystem, dryRun);
	}

	@VisibleForTesting
	static void runCleanup(ProjectStorageSystem projectStorageSystem, boolean dryRun)
			throws StorageException {
		// Tracked ids form the base set; blacklist ids are merged in next, so an id referenced
		// only by a blacklist entry still counts as live.
		Set<ByteArrayWrapper> allFindingIds = extractAllFindingIdsFromTrackedFindingByIdIndex(projectStorageSystem);

		allFindingIds.addAll(extractAllFindingIdsFromBlacklistIndex(projectStorageSystem));

		// Collects both criterion keys and min-hash keys to remove; the byte adders are filled
		// during the scan and read only when logging.
		List<byte[]> keysToDelete = new ArrayList<>();
		// Holds only criterion keys whose id set shrank but stayed non-empty, each paired with its
		// remaining ids.
		PairList<byte[], Set<ByteArrayWrapper>> replacementValues = new PairList<>();
		LongAdder criterionBytesRemoved = new LongAdder();
		LongAdder minHashBytesRemoved = new LongAdder();
		LongAdder retainedSize = new LongAdder();

		FindingIdentificationIndex findingIdentificationIndex = projectStorageSystem
				.openProjectIndex(FindingIdentificationIndex.class, null);

		determineReplacementsAndDeletions(findingIdentificationIndex, allFindingIds, keysToDelete,
				criterionBytesRemoved, replacementValues, retainedSize, minHashBytesRemoved);

		logAndApplyResults(keysToDelete, replacementValues, criterionBytesRemoved, minHashBytesRemoved,
				retainedSize, findingIdentificationIndex, dryRun);
	}

	private static @NonNull
	Set<ByteArrayWrapper> extractAllFindingIdsFromTrackedFindingByIdIndex(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		// Keys of this layer are read as hex strings of finding ids; each key from every commit is
		// decoded back to raw bytes, and the shared HashSet is only written inside a synchronized
		// block.
		IBranchingLayer findingsByIdStorageLayer = projectStorageSystem.openBranchingLayer(TrackedFindingsByIdIndex.class);

		Set<ByteArrayWrapper> allFindingIds = new HashSet<>();
		findingsByIdStorageLayer.scanAllKeysInAllCommits(key -> {
			synchronized (allFindingIds) {
				allFindingIds.add(new ByteArrayWrapper(StringUtils.decodeFromHex(StringUtils.bytesToString(key))));
			}
		});

		// Every decoded id must be exactly 16 bytes (a 32-character hex key); otherwise the job
		// stops with up to ten samples before anything is deleted.
		List<ByteArrayWrapper> nonFindingIds = CollectionUtils.filter(allFindingIds, id -> id.getLength() != 16);
		if (!nonFindingIds.isEmpty()) {
			throw new AssertionError("Stopped execution as non-finding ids were extracted from the code (which " +
					"should not be possible). Samples: \n" + nonFindingIds.stream().limit(10).map(id ->
							id.toString() + " (" + StringUtils.bytesToString(id.getBytes()) + ")")
					.collect(Collectors.joining("\n")));
		}

		LOGGER.warn("Found " + allFindingIds.size() + " finding ids in the index.");
		return allFindingIds;
	}

	private static @NonNull
	Set<ByteArrayWrapper> extractAllFindingIdsFromBlacklistIndex(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		BranchAgnosticFindingBlacklistIndex blacklistIndex = projectStorageSystem.openProjectIndex(
				BranchAgnosticFindingBlacklistIndex.class, null);
		// Blacklist finding ids are hex strings decoded the same way, but without the length
		// check.
		return CollectionUtils.mapToSet(blacklistIndex.getAllExistingBlacklistInfos(),
				info -> new ByteArrayWrapper(StringUtils.decodeFromHex(info.getFindingId())));
	}

	private static void determineReplacementsAndDeletions(FindingIdentificationIndex findingIdentificationIndex,
														  Set<ByteArrayWrapper> allFindingIds,
														  List<byte[]> keysToDelete,
														  LongAdder criterionBytesRemoved,
														  PairList<byte[], Set<ByteArrayWrapper>> replacementValues,
														  LongAdder retainedSize, LongAdder minHashBytesRemoved)
			throws StorageException {
		// listContents feeds two callbacks: one receives a criterion key with its finding ids, the
		// other a finding id with its min hash.
		findingIdentificationIndex.listContents((criterionKey, findingIds) -> {
					Set<ByteArrayWrapper> filtered = CollectionUtils.filterToSet(findingIds, allFindingIds::contains);
					// No live id remains, so the whole criterion key goes; e.g. a 20-byte key
					// holding 3 ids counts 20 + 3 * 16 = 68 removed bytes.
					if (filtered.isEmpty()) {
						synchronized (keysToDelete) {
							keysToDelete.add(criterionKey);
						}
						criterionBytesRemoved.add(criterionKey.length + findingIds.size() * 16L);
					} else if (filtered.size() < findingIds.size()) {
						synchronized (replacementValues) {
							replacementValues.add(criterionKey, filtered);
						}
						criterionBytesRemoved.add((findingIds.size() - filtered.size()) * 16L);
						retainedSize.add(criterionKey.length + filtered.size() * 16L);
					} else {
						retainedSize.add(criterionKey.length + filtered.size() * 16L);
					}
				}, (findingIdKey, minHash) -> {
					// The min-hash entry of a dead id is deleted under the byte form of the
					// wrapper's string, not the raw id bytes.
					if (!allFindingIds.contains(findingIdKey)) {
						synchronized (keysToDelete) {
							keysToDelete.add(StringUtils.stringToBytes(findingIdKey.toString()));
						}
						minHashBytesRemoved.add(findingIdKey.getLength() + minHash.length);
					} else {
						retainedSize.add(findingIdKey.getLength() + minHash.length);
					}
				}
		);
	}

	private static void logAndApplyResults(List<byte[]> keysToDelete,
										   PairList<byte[], Set<ByteArrayWrapper>> replacementValues,
										   LongAdder criterionBytesRemoved, LongAdder minHashBytesRemoved,
										   LongAdder retainedSize,
										   FindingIdentificationIndex findingIdentificationIndex, boolean dryRun)
			throws StorageException {
		LOGGER.warn("Found " + keysToDelete.size() + " keys that could be deleted from the finding identification " +
				"index and " + replacementValues.size() + " keys that can be reduced in size.");
		LOGGER.warn("Expected size savings: " + criterionBytesRemoved + " bytes in criterion keys/values and " +
				minHashBytesRemoved + " bytes in min hash keys/values.");
		LOGGER.warn("Retained key/value size: " + retainedSize + " bytes");

		// A dry run stops after logging; otherwise replacements and deletions are handed to the
		// index together in one call.
		if (dryRun) {
			LOGGER.warn("This is just a dry run, so nothing is applied.");
		} else {
			findingIdentificationIndex.persistCleanupResults(replacementValues, keysToDelete);
		}
	}
}
