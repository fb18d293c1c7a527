package com.melnevo.index.precommit;

import com.google.common.base.Preconditions;
import com.melnevo.core.precommit.PreCommitUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;

/**
 * An index for persisting the currently active pre-commit requests, keyed by their pre-commit branch commit.
 */
@NullMarked
@Index(name = ActivePreCommitRequestsIndex.INDEX_NAME, valueClasses = { PreCommitRequest.class }, options = {
		EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ActivePreCommitRequestsIndex extends IndexBase implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "active-precommit-requests";

	// Two zero bytes end the branch name, so one branch's prefix does not match a longer branch
	// name that starts with it.
	private static final byte[] SEPARATOR = { 0, 0 };

	/** Serializes a commit descriptor as a key for storing in the store. */
	private static byte[] serializeKey(CommitDescriptor commit) {
		// A key is the branch bytes, the separator, then the 8-byte timestamp; for a branch of 5
		// bytes the key is 15 bytes long.
		return ByteArrayUtils.concat(serializeBranchKeyPrefix(commit.getBranchName()),
				ByteArrayUtils.longToByteArray(commit.getTimestamp()));
	}

	/** Serializes a branch name as a key for storing in the store. */
	private static byte[] serializeBranchKeyPrefix(String branch) {
		return ByteArrayUtils.concat(StringUtils.stringToBytes(branch), SEPARATOR);
	}

	/** Serializes a user name as a key for storing in the store. */
	private static byte[] serializeUserKeyPrefix(String user) {
		// These user keys carry no separator or timestamp, yet they are decoded by deserializeKey,
		// which assumes both are present.
		return StringUtils.stringToBytes("__precommit__" + user);
	}

	/**
	 * Deserializes a commit descriptor from a key in the store.
	 * 
	 * @see #serializeKey(CommitDescriptor)
	 */
	private static CommitDescriptor deserializeKey(byte[] key) {
		// The timestamp is read from the last 8 bytes, and the branch from what is left after
		// removing the separator before them.
		long timestamp = ByteArrayUtils.getLongFromByteArray(key, key.length - 8);
		String branch = StringUtils.bytesToString(key, 0, key.length - 8 - SEPARATOR.length);
		return new CommitDescriptor(branch, timestamp);
	}

	/** Creates a new {@link ActivePreCommitRequestsIndex}. */
	public ActivePreCommitRequestsIndex(IStore store) {
		super(store);
	}

	/** Returns the list of pre-commit branch commits that have a stored pre-commit request. */
	public List<CommitDescriptor> getPreCommitCommits() throws StorageException {
		// Keys are sorted again after listing, using the natural order of commit descriptors, not
		// the byte order of the store.
		Comparator<CommitDescriptor> oldestCommitsFirst = Comparator.naturalOrder();

		return StorageUtils.listKeys(store).stream()
				.map(ActivePreCommitRequestsIndex::deserializeKey)
				.sorted(oldestCommitsFirst).toList();
	}

	/** Stores the request for the pre-commit commit to the index. */
	public void addRequest(CommitDescriptor commit, PreCommitRequest request) throws StorageException {
		Preconditions.checkArgument(PreCommitUtils.isPreCommitBranch(commit));
		store.put(serializeKey(commit), StorageUtils.serialize(request));
	}

	/**
	 * Retrieves the request of the pre-commit commit from the index. If no request is stored for the commit (e.g.
	 * because it was rolled back), the result optional is empty.
	 */
	public Optional<PreCommitRequest> getRequest(CommitDescriptor commit) throws StorageException {
		Preconditions.checkArgument(PreCommitUtils.isPreCommitBranch(commit));
		byte[] serializedRequest = store.get(serializeKey(commit));
		if (serializedRequest == null) {
			return Optional.empty();
		}
		return Optional.of((PreCommitRequest) StorageUtils.deserialize(serializedRequest));
	}

	/** Deletes the requests of the commit's branch up to the given commit. */
	public void rollForward(CommitDescriptor commit) throws StorageException {
		Preconditions.checkArgument(PreCommitUtils.isPreCommitBranch(commit));
		// Deletes this branch's keys from timestamp 0 up to the key of the given commit, as the
		// range bounds of deleteRange define.
		StorageUtils.deleteRange(store, serializeKey(commit.cloneWithTimestamp(0)), serializeKey(commit));
	}

	/** Rolls forward beyond the given commit. */
	public void rollForwardBeyond(CommitDescriptor commit) throws StorageException {
		Preconditions.checkArgument(PreCommitUtils.isPreCommitBranch(commit));
		// The prefix end key of the commit's key makes the upper bound lie past that commit, so
		// the given commit is deleted as well.
		StorageUtils.deleteRange(store, serializeKey(commit.cloneWithTimestamp(0)),
				StorageUtils.generatePrefixEndKey(serializeKey(commit)));
	}

	/** Completely deletes a pre-commit branch and the associated requests. */
	public void deleteRequestsForBranch(String branch) throws StorageException {
		// The separator in the prefix limits removal to exactly this branch name.
		store.removeByPrefix(serializeBranchKeyPrefix(branch));
	}

	/** Returns all pre-commit branches used by the given user. */
	public Set<String> getPreCommitBranchesForUser(String user) throws StorageException {
		List<byte[]> keys = StorageUtils.listKeysStartingWith(serializeUserKeyPrefix(user), store);
		return keys.stream()
				.map(ActivePreCommitRequestsIndex::deserializeKey)
				.map(CommitDescriptor::getBranchName)
				.collect(Collectors.toSet());
	}
}
