package com.melnevo.index.testgap.trend;

import com.google.common.collect.Iterables;
import com.melnevo.index.testgap.MethodLocation;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Stores per commit a map from partition name to all newly covered methods in the specified
 * partition.
 */
@Index(name = NewlyCoveredMethodsIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.COMMIT_ISOLATED,
		EStorageOption.ABBREVIATE_STRINGS}, valueClasses = MethodLocation.class)
public class NewlyCoveredMethodsIndex extends IndexBase implements IRollbackableIndex, IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "newly-covered-methods";

	public NewlyCoveredMethodsIndex(IStore store) {
		super(store);
	}

	/** Stores a new list of methods that were covered for the first time. */
	@VisibleForTesting
	void storeMethodsAsNewlyCovered(CommitDescriptor commit, String partition,
			List<MethodLocation> newlyCoveredMethods, ENewlyCoveredType newlyCoveredType) throws StorageException {
		storeMethodsAsNewlyCovered(commit, Collections.singletonMap(partition, newlyCoveredMethods), newlyCoveredType);
	}

	/** Stores a list of methods that are newly covered by the commit and the specified partition. */
	public void storeMethodsAsNewlyCovered(CommitDescriptor commit,
			Map<String, List<MethodLocation>> newlyCoveredMethodsByPartition, ENewlyCoveredType newlyCoveredType)
			throws StorageException {
		// The lock per commit makes the read-modify-write below atomic, so concurrent stores for
		// one commit do not lose each other's methods.
		Lock lock = store.obtainLock(commit.toString());
		try {
			lock.lock();

			byte[] serializedKey = serializeKey(commit, newlyCoveredType);
			// A missing value deserializes to an empty map, so the first store for a commit starts
			// fresh; new methods are merged into what is already stored.
			SetMap<String, MethodLocation> originalValue = deserializeSingleValue(store.get(serializedKey));
			for (Map.Entry<String, List<MethodLocation>> entry : newlyCoveredMethodsByPartition.entrySet()) {
				for (MethodLocation location : entry.getValue()) {
					originalValue.add(entry.getKey(), location);
				}
			}
			store.put(serializedKey, serialize(originalValue));
		} finally {
			lock.unlock();
		}
	}

	/** Serializes the key from a {@link CommitDescriptor}. */
	private byte[] serializeKey(CommitDescriptor key, ENewlyCoveredType newlyCoveredType) throws StorageException {
		// Key layout is 1 type byte, a 4-byte branch id and an 8-byte timestamp, 13 bytes in all.
		// The type byte comes first, so keys of each type form their own range.
		return ByteArrayUtils.concat(new byte[] {newlyCoveredType.prefix},
				ByteArrayUtils.intToByteArray(store.getAbbreviator().abbreviate(key.getBranchName())),
				ByteArrayUtils.longToByteArray(key.getTimestamp()));
	}

	/**
	 * Returns all {@link MethodLocation}s which are newly covered for the given commit in the given
	 * partitions.
	 */
	public @NonNull Set<MethodLocation> getNewlyCoveredMethodLocations(CommitDescriptor commit,
			List<String> partitions, ENewlyCoveredType newlyCoveredType) throws StorageException {
		SetMap<String, MethodLocation> result = deserializeSingleValue(
				store.get(serializeKey(commit, newlyCoveredType)));

		Set<MethodLocation> locations = new HashSet<>();
		for (String partition : partitions) {
			// Partitions not present for the commit add nothing.
			locations.addAll(result.getCollectionOrEmpty(partition));
		}

		return locations;
	}

	/**
	 * Returns a map of the commit to the all newly coveredMethodLocations for this commit in the given
	 * partitions.
	 */
	public SetMap<CommitDescriptor, MethodLocation> getNewlyCoveredMethodLocations(List<CommitDescriptor> commits,
			List<String> partitions, ENewlyCoveredType newlyCoveredType) throws StorageException {
		List<byte @NonNull []> keys = CollectionUtils.mapWithException(commits,
				commit -> serializeKey(commit, newlyCoveredType));

		List<SetMap<String, MethodLocation>> result = deserialize(store.get(keys));

		SetMap<CommitDescriptor, MethodLocation> methodsByCommit = new SetMap<>();
		// Pairs each commit with the value at the same position, relying on store.get returning
		// results in key order.
		CollectionUtils.forEachWithException(commits, result, (commit, methods) -> {
			for (String partition : partitions) {
				methodsByCommit.addAll(commit, methods.getCollectionOrEmpty(partition));
			}
		});

		return methodsByCommit;
	}

	/**
	 * Returns the uniform paths of all files that contain newly covered methods in any of the given
	 * commits.
	 */
	public <T extends CommitDescriptor> @NonNull Set<String> getUniformPathsWithNewlyCoveredMethodsInCommits(List<T> commits,
			ENewlyCoveredType newlyCoveredType) throws StorageException {
		List<byte[]> keys = CollectionUtils.mapWithException(commits,
				commit -> serializeKey(commit, newlyCoveredType));
		List<SetMap<String, MethodLocation>> result = deserialize(store.get(keys));
		Set<String> uniformPaths = new HashSet<>();
		for (SetMap<String, MethodLocation> entries : result) {
			uniformPaths.addAll(CollectionUtils.map(entries.getValues(), MethodLocation::getUniformPath));
		}
		return uniformPaths;
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		List<byte[]> toDelete = new ArrayList<>();
		store.setAllowRangeQueries(true);
		for (Map.Entry<String, Long> branchAndTimestamp : timestampByBranch.entrySet()) {
			String branch = branchAndTimestamp.getKey();
			long timestamp = branchAndTimestamp.getValue();
			// Scans from just after the kept timestamp to the branch's latest key. Each type
			// prefix is its own key range, so both types must be scanned separately.
			byte[] beginKey = serializeKey(new CommitDescriptor(branch, timestamp + 1), ENewlyCoveredType.EXECUTED);
			byte[] endKey = serializeKey(CommitDescriptor.latestOnBranch(branch), ENewlyCoveredType.EXECUTED);
			store.scanKeys(beginKey, endKey, new KeyCollectingCallback(toDelete));

			beginKey = serializeKey(new CommitDescriptor(branch, timestamp + 1),
					ENewlyCoveredType.EXECUTED_AFTER_CHANGE);
			endKey = serializeKey(CommitDescriptor.latestOnBranch(branch), ENewlyCoveredType.EXECUTED_AFTER_CHANGE);
			store.scanKeys(beginKey, endKey, new KeyCollectingCallback(toDelete));
		}
		// Keys are only collected during the scans and removed together afterwards.
		store.remove(toDelete);
	}

	@VisibleForTesting
	List<CommitDescriptor> getAllKeys() throws StorageException {
		List<CommitDescriptor> result = new ArrayList<>();

		store.setAllowRangeQueries(true);

		@ThreadSafe
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				result.add(deserializeKey(key));
			}
		};
		// Scanning from an empty start key covers every key in the index.
		store.scanKeys(new byte[0], callback);

		// Exceptions raised inside the callback are caught there and rethrown here.
		callback.throwCaughtException();

		return result;
	}

	/** Given a byte array, returns the corresponding {@link CommitDescriptor}. */
	private CommitDescriptor deserializeKey(byte[] serializedKey) throws StorageException {
		// The offsets follow serializeKey: skip the 1-byte type prefix, read the branch id at byte
		// 1 and the timestamp at byte 5.
		return new CommitDescriptor(
				store.getAbbreviator().unabbreviate(ByteArrayUtils.getIntFromByteArray(serializedKey, 1)),
				ByteArrayUtils.getLongFromByteArray(serializedKey, 5));
	}

	/**
	 * Layout:
	 * <pre>
	 *   [method location count 32bit]
	 *   ([uniform path id 32bit][region offset start 32bit][region offset end 32bit][partition-list size 32bit]([partition id 32bit])*)*
	 * </pre>
	 *
	 * @param partitionToMethodLocations map of partition name to list of newly covered methods in this
	 *                                   partition for a commit
	 */
	private byte[] serialize(SetMap<String, MethodLocation> partitionToMethodLocations) throws StorageException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		// Inverting the map writes each method once with all of its partitions, instead of once
		// per partition.
		SetMap<MethodLocation, String> methodLocationToPartitions = partitionToMethodLocations.invert();
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		outputStream.writeBytes(ByteArrayUtils.intToByteArray(methodLocationToPartitions.getKeys().size()));

		for (Map.Entry<MethodLocation, Set<String>> entry : methodLocationToPartitions) {
			MethodLocation methodLocation = entry.getKey();
			outputStream
					.writeBytes(ByteArrayUtils.intToByteArray(abbreviator.abbreviate(methodLocation.getUniformPath())));
			outputStream.writeBytes(ByteArrayUtils.intToByteArray(methodLocation.getRegion().getStart()));
			outputStream.writeBytes(ByteArrayUtils.intToByteArray(methodLocation.getRegion().getEnd()));

			Set<String> partitions = entry.getValue();
			outputStream.writeBytes(ByteArrayUtils.intToByteArray(partitions.size()));

			for (String partition : partitions) {
				outputStream.writeBytes(ByteArrayUtils.intToByteArray(abbreviator.abbreviate(partition)));
			}
		}
		return outputStream.toByteArray();
	}

	private SetMap<String, MethodLocation> deserializeSingleValue(byte[] data) throws StorageException {
		return Iterables.getOnlyElement(deserialize(Collections.singletonList(data)));
	}

	/** Reads the serialized format and deserializes it to a list of partition-to-method-location maps. */
	private List<SetMap<String, MethodLocation>> deserialize(List<byte[]> dataList) throws StorageException {
		// A first pass only collects the string ids from all values, so they can be resolved in a
		// single batch lookup.
		Set<Integer> stringIds = new HashSet<>();
		for (byte[] data : dataList) {
			if (data == null) {
				continue;
			}
			int offset = 0;
			int locationCount = ByteArrayUtils.getIntFromByteArray(data, offset);
			offset += 4;
			for (int i = 0; i < locationCount; i++) {
				stringIds.add(ByteArrayUtils.getIntFromByteArray(data, offset)); // file ID
				// Region start and end are skipped here; only the ids are needed in this pass.
				offset += 12; // file ID + region start + region end

				int partitionCount = ByteArrayUtils.getIntFromByteArray(data, offset);
				offset += 4;

				for (int b = 0; b < partitionCount; b++) {
					stringIds.add(ByteArrayUtils.getIntFromByteArray(data, offset));
					offset += 4;
				}
			}
		}

		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		Map<Integer, String> unabbreviationMap = abbreviator.buildUnabbreviationMap(stringIds);

		return CollectionUtils.mapWithException(dataList,
				data -> deserializeSingleValueWithLookup(data, unabbreviationMap));
	}

	private SetMap<String, MethodLocation> deserializeSingleValueWithLookup(byte[] data,
			Map<Integer, String> unabbreviationMap) {
		SetMap<String, MethodLocation> result = new SetMap<>();

		// A missing key gives an empty map rather than null, so callers need not check.
		if (data == null) {
			return result;
		}

		int offset = 0;
		int locationCount = ByteArrayUtils.getIntFromByteArray(data, offset);
		offset += 4;

		for (int i = 0; i < locationCount; i++) {
			MethodLocation methodLocation = new MethodLocation(
					unabbreviationMap.get(ByteArrayUtils.getIntFromByteArray(data, offset)),
					new OffsetBasedRegion(ByteArrayUtils.getIntFromByteArray(data,
							offset + 4), ByteArrayUtils.getIntFromByteArray(data, offset + 8)));

			// Advances past the path id and both region offsets, 3 times 4 bytes, to reach the
			// partition count.
			offset += 12;

			int partitionCount = ByteArrayUtils.getIntFromByteArray(data, offset);
			offset += 4;

			for (int b = 0; b < partitionCount; b++) {
				result.add(unabbreviationMap.get(ByteArrayUtils.getIntFromByteArray(data, offset)), methodLocation);
				offset += 4;
			}
		}

		return result;
	}

	/**
	 * Enum defining the types of stored newly covered method locations. A method is
	 * newly covered either if it was covered for the first time at commit, or if it
	 * was already covered before but changed in commit.
	 */
	public enum ENewlyCoveredType {
		/** The key for newly covered methods (this was covered by tests for the first time). */
		EXECUTED((byte) 0),
		/** The key for newly covered methods (this was changed and covered by tests for the first time). */
		EXECUTED_AFTER_CHANGE((byte) 1);

		/** The prefix used as the first byte of the serialized key. */
		private final byte prefix;

		ENewlyCoveredType(byte prefix) {
			this.prefix = prefix;
		}
	}
}
