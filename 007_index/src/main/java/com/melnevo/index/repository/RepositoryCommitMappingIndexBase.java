package com.melnevo.index.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class to define a mapping between domain entities (such as code ownership ids or melnevo issue ids) and
 * commits.
 */
public abstract class RepositoryCommitMappingIndexBase extends IndexBase {

	/** The key prefix for the commit mappings. */
	private static final byte[] COMMIT_KEY_PREFIX = { 'c' };

	/** The key prefix for the ID mappings. */
	public static final byte[] ID_KEY_PREFIX = { 'i' };

	/** Constructor. */
	protected RepositoryCommitMappingIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Adds values for a given set of commits. This automatically takes care of adding the opposite-direction mapping.
	 */
	protected void addValues(SetMap<CommitDescriptor, String> commitsToIds) throws StorageException {
		// Both directions go into one batch, so they are written by a single put call.
		PairList<byte[], byte[]> values = new PairList<>();
		addIdsToCommits(commitsToIds, values);
		addCommitsToIds(commitsToIds, values);

		store.put(values);
	}

	/** Stores all commits mapped to given id. */
	private void addCommitsToIds(SetMap<CommitDescriptor, String> commitsToIds, PairList<byte[], byte[]> values)
			throws StorageException {
		SetMap<String, CommitDescriptor> idsToCommits = commitsToIds.invert();

		UnmodifiableSet<String> newIds = idsToCommits.getKeys();
		// Existing commits are read before the put, so the new commits are merged with them
		// instead of overwriting them.
		SetMap<String, CommitDescriptor> existingMappings = getCommitsForIds(newIds);

		for (String id : newIds) {
			Set<CommitDescriptor> commitsForId = new HashSet<>(idsToCommits.getCollection(id));
			if (existingMappings.containsCollection(id)) {
				commitsForId.addAll(existingMappings.getCollection(id));
			}

			// The commits are sorted before serializing, so the stored list is the same no matter
			// what order the sets had.
			values.add(makeIdKey(id), StorageUtils.serialize(CollectionUtils.sort(commitsForId)));
		}
	}

	/** Stores all ids mapped to given commit. */
	private void addIdsToCommits(SetMap<CommitDescriptor, String> commitsToIds,
			PairList<byte[], byte[]> values) throws StorageException {
		// Relies on getIdsForCommits returning one entry per commit in the same order as getKeys.
		List<List<String>> existingIdsForCommit = getIdsForCommits(commitsToIds.getKeys());

		CollectionUtils.forEachWithException(commitsToIds.getKeys(), existingIdsForCommit, (commit, existingIds) -> {
			Set<String> allIds = new HashSet<>();
			// A null means no ids are stored yet for this commit.
			if (existingIds != null) {
				allIds.addAll(existingIds);
			}
			allIds.addAll(commitsToIds.getCollection(commit));

			values.add(makeCommitKey(commit), StorageUtils.serialize(CollectionUtils.sort(allIds)));
		});
	}

	/** Creates a commit key. */
	private static byte[] makeCommitKey(CommitDescriptor commit) {
		return ByteArrayUtils.concat(COMMIT_KEY_PREFIX, commit.toBranchTimestampKey());
	}

	/** Creates an id key. */
	private static byte[] makeIdKey(String id) {
		return ByteArrayUtils.concat(ID_KEY_PREFIX, StringUtils.stringToBytes(id));
	}

	/**
	 * Extracts ID from a store key of the id index and returns them.
	 */
	public static Set<String> extractIssueIdsFromStoreKeys(List<StorageKey> storeKeys) {
		// Null keys and keys without the 'i' prefix are dropped, and the prefix is stripped from
		// the rest.
		return new HashSet<>(CollectionUtils.filterAndMap(
				storeKeys,
				storeKey -> storeKey != null && ByteArrayUtils.isPrefix(ID_KEY_PREFIX, storeKey.getKey()),
				storeKey -> StringUtils.bytesToString(
						ByteArrayUtils.removePrefix(ID_KEY_PREFIX, storeKey.getKey()))));
	}

	/** Gets all commits for the given id. */
	protected List<CommitDescriptor> getCommitsForId(String id) throws StorageException {
		byte[] value = this.store.get(makeIdKey(id));
		if (value == null) {
			return Collections.emptyList();
		}
		return StorageUtils.deserialize(value);
	}

	/** Gets all commits for the given ids. */
	protected SetMap<String, CommitDescriptor> getCommitsForIds(Collection<String> ids)
			throws StorageException {
		List<String> orderedIds = new ArrayList<>(ids);
		List<byte[]> keys = CollectionUtils.map(orderedIds, RepositoryCommitMappingIndexBase::makeIdKey);
		List<byte[]> values = store.get(keys);
		SetMap<String, CommitDescriptor> result = new SetMap<>();
		for (int i = 0; i < values.size(); i++) {

			// StorageUtils.deserialize must return null for a missing value here, because a null
			// list is treated as an absent entry.
			List<CommitDescriptor> commits = StorageUtils.deserialize(values.get(i));
			if (commits != null) {
				result.addAll(orderedIds.get(i), commits);
			} else {
				// We still put the key for the given id, to let the caller know there was a request for this.
				result.addAll(orderedIds.get(i), new ArrayList<>());
			}
		}

		return result;
	}

	/** Gets all ids for given commit. */
	protected List<String> getIdsForCommit(CommitDescriptor commit) throws StorageException {
		// Returns null when nothing is stored for the commit.
		return getIdsForCommits(Collections.singletonList(commit)).get(0);
	}

	/** Gets all ids for the given commits in the same order. */
	protected List<List<String>> getIdsForCommits(Collection<CommitDescriptor> commits)
			throws StorageException {
		List<byte[]> keys = CollectionUtils.map(commits, RepositoryCommitMappingIndexBase::makeCommitKey);
		List<List<String>> result = new ArrayList<>();
		for (byte[] value : store.get(keys)) {
			result.add(StorageUtils.deserialize(value));
		}
		return result;
	}

}
