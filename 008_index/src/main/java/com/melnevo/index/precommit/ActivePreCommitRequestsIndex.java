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
 * Stores incoming pre-commit requests that have not yet been analyzed as well as away from version control re-uploads.
 */
@NullMarked
@Index(
		name = ActivePreCommitRequestsIndex.INDEX_NAME,
		valueClasses = PreCommitRequest.class,
		options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK}
)
public class ActivePreCommitRequestsIndex extends IndexBase implements IProjectIndex {

	public static final String INDEX_NAME = "active-precommit-requests";

	/** A separator that can be used to delimit a variable length key prefix from the rest of the key. */
	private static final byte[] SEPARATOR = {0, 0};

	/** Serializes the key for the index. */
	private static byte[] serializeKey(CommitDescriptor commit) {
		// Key layout is branch bytes, the two-byte separator, then the eight-byte timestamp. Keys
		// of one branch therefore share a prefix and are ordered by timestamp within it, which the
		// range deletions rely on.
		return ByteArrayUtils.concat(
				serializeBranchKeyPrefix(commit.getBranchName()),
				ByteArrayUtils.longToByteArray(commit.getTimestamp())
		);
	}

	/** Can be used to create a prefix key to use for range deletions or prefix compression. */
	private static byte[] serializeBranchKeyPrefix(String branch) {
		// The separator ends the variable-length branch part, so a prefix for branch "a" does not
		// also match keys of branch "ab".
		return ByteArrayUtils.concat(StringUtils.stringToBytes(branch), SEPARATOR);
	}

	/** Creates the key prefix shared by all pre-commit branches of the given user. */
	private static byte[] serializeUserKeyPrefix(String user) {
		// No separator is appended here, so this prefix matches every branch whose name starts
		// with the user-specific string, including other users whose names extend this one.
		return StringUtils.stringToBytes("__precommit__" + user);
	}

	/** Deserializes the key of the index. */
	private static CommitDescriptor deserializeKey(byte[] key) {
		// The timestamp occupies the last eight bytes of the key. For a 12-byte key, it starts at
		// offset 4 and the branch name covers bytes 0 to 1.
		long timestamp = ByteArrayUtils.getLongFromByteArray(key, key.length - 8);
		// -8 (timestamp bytes) - 2 (separator bytes)
		String branch = StringUtils.bytesToString(key, 0, key.length - 8 - 2);
		return new CommitDescriptor(branch, timestamp);
	}

	public ActivePreCommitRequestsIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns all pre-commit commits. The result is ordered by the natural order of the commit descriptors, i.e.
	 * the oldest commits come first.
	 */
	public List<CommitDescriptor> getPreCommitCommits() throws StorageException {
		// Sorting is needed because store key order is byte order, which groups by branch first
		// rather than ordering by commit.
		Comparator<CommitDescriptor> oldestCommitsFirst = Comparator.naturalOrder();

		return StorageUtils.listKeys(store)
				.stream()
				.map(ActivePreCommitRequestsIndex::deserializeKey)
				.sorted(oldestCommitsFirst)
				.toList();
	}

	/** Adds a pre-commit request. */
	public void addRequest(CommitDescriptor commit, PreCommitRequest request) throws StorageException {
		Preconditions.checkArgument(PreCommitUtils.isPreCommitBranch(commit));
		store.put(serializeKey(commit), StorageUtils.serialize(request));
	}

	/** Returns the pre-commit request for the given commit (if any). */
	public Optional<PreCommitRequest> getRequest(CommitDescriptor commit) throws StorageException {
		Preconditions.checkArgument(PreCommitUtils.isPreCommitBranch(commit));

		// A missing key yields null rather than an exception, which is mapped to an empty result.
		byte[] serializedRequest = store.get(serializeKey(commit));
		if (serializedRequest == null) {
			return Optional.empty();
		}
		return Optional.of(StorageUtils.deserialize(serializedRequest));
	}

	/** Deletes the pre-commit request for the given commit. */
	public void discardRequest(CommitDescriptor commit) throws StorageException {
		Preconditions.checkArgument(PreCommitUtils.isPreCommitBranch(commit));
		store.remove(serializeKey(commit));
	}

	/** Deletes all pre-commit requests before (or equal) to the given pre-commit branch. */
	public void rollForward(CommitDescriptor commit) throws StorageException {
		Preconditions.checkArgument(PreCommitUtils.isPreCommitBranch(commit));

		// important that we include "-infinity" for the start point to capture everything before (but not also before for
		// another branch)

		StorageUtils.deleteRange(
				store,
				serializeKey(commit.cloneWithTimestamp(0)),
				serializeKey(commit)
		);
	}

	/** Deletes all pre-commit requests before the given pre-commit branch. */
	public void rollForwardBeyond(CommitDescriptor commit) throws StorageException {
		Preconditions.checkArgument(PreCommitUtils.isPreCommitBranch(commit));
		byte[] start = serializeKey(commit.cloneWithTimestamp(0));
		// The prefix end key lies past the commit's own key, so the commit itself is deleted as
		// well.
		byte[] end = StorageUtils.generatePrefixEndKey(serializeKey(commit));
		StorageUtils.deleteRange(store, start, end);
	}

	/** Deletes all pre-commit requests for the given branch (either actual pre-commit requests or away from VCS reuploads). */
	public void deleteRequestsForBranch(String branch) throws StorageException {
		// Removes every timestamp of the branch because the prefix includes the separator.
		store.removeByPrefix(serializeBranchKeyPrefix(branch));
	}

	/** Returns the names of all pre-commit branches of the given user that have stored requests. */
	public Set<String> getPreCommitBranchesForUser(String user) throws StorageException {
		List<byte[]> keys = StorageUtils.listKeysStartingWith(serializeUserKeyPrefix(user), store);
		return keys.stream()
				.map(ActivePreCommitRequestsIndex::deserializeKey)
				.map(CommitDescriptor::getBranchName)
				.collect(Collectors.toSet());
	}
}
