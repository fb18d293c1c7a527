package com.melnevo.index.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IBranchTimestampRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores the first commit for each branch that contains at least one non-empty
 * commit. The key is the branch name, and the value is the commit timestamp.
 */
@Index(name = FirstCodeCommitIndex.NAME, options = EStorageOption.COMMIT_ISOLATED, valueClasses = {
		String.class })
public class FirstCodeCommitIndex extends IndexBase implements IProjectIndex, IBranchTimestampRollbackableIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	/** name of all indices. */
	public static final String NAME = "first-code-commit";

	/** Prefix for all keys */
	private static final String CODE_KEY_PREFIX = "C";

	/** Constructor */
	public FirstCodeCommitIndex(IStore store) {
		super(store);
	}

	// Returns the stored timestamp of the first code commit on the given branch, or an empty
	// optional if no code commit was recorded for it yet.
	public OptionalLong getFirstCodeTimestamp(String branchName) throws StorageException {
		byte[] value = store.getWithString(CODE_KEY_PREFIX + branchName);
		return ByteArrayUtils.byteArrayToOptionalLong(value);
	}

	/**
	 * Returns a mapping of branch names to the first code commits (commits with at
	 * lease one change) in the repository
	 */
	public Map<String, Long> getBranchToFirstCodeCommitMapping() throws StorageException {
		Map<String, Long> branchToFirstCodeCommitMapping = new HashMap<>();
		// The scan may call back from several threads, so writes into the plain HashMap are
		// guarded by locking on the map itself.
		store.scan(CODE_KEY_PREFIX, (key, value) -> {
			long timestamp = ByteArrayUtils.byteArrayToLong(value);
			// Keys are stored as prefix plus branch name, so the prefix is stripped to recover the
			// branch name, e.g. key "Cmain" gives "main".
			String branchName = StringUtils.stripPrefix(StringUtils.bytesToString(key), CODE_KEY_PREFIX);
			synchronized (branchToFirstCodeCommitMapping) {
				branchToFirstCodeCommitMapping.put(branchName, timestamp);
			}
		});
		return branchToFirstCodeCommitMapping;
	}

	/**
	 * Tries to insert a code commit into this index. Will not do that and return
	 * {@code false} if there already is an existing code commit for the branch.
	 * Assumes this method will never be called with a commit timestamp that is
	 * smaller than the one that was already inserted.
	 *
	 * @return A boolean that indicates whether an insertion was done.
	 */
	public boolean insertCodeCommit(CommitDescriptor commit) throws StorageException {
		// Only the first insert per branch is kept; later code commits on the same branch are
		// never recorded here.
		OptionalLong currentTimestamp = getFirstCodeTimestamp(commit.getBranchName());
		if (currentTimestamp.isPresent()) {
			// An earlier timestamp arriving after a later one breaks the ordering assumption; the
			// existing value is still kept and only a warning is logged.
			if (currentTimestamp.getAsLong() > commit.getTimestamp()) {
				LOGGER.warn("Expected first inserted value to be the smallest one! Tried to insert "
						+ commit.toServiceCallFormat() + ", but already had timestamp " + currentTimestamp.getAsLong());
			}
			return false;
		}
		store.putWithString(CODE_KEY_PREFIX + commit.getBranchName(), ByteArrayUtils.longToByteArray(commit.getTimestamp()));
		return true;
	}

	// Removes the first code commit of each branch whose stored timestamp lies after the rollback
	// timestamp, so the next code commit at or before the new head can be recorded again.
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		List<String> branchNames = new ArrayList<>(timestampByBranch.keySet());
		// The batched lookup returns values in the same order as the key list, which lets index i
		// pair each branch name with its stored value.
		List<OptionalLong> codeTimestampValues = CollectionUtils
			.map(store.getWithStrings(CollectionUtils.map(branchNames, name -> CODE_KEY_PREFIX + name)),
					ByteArrayUtils::byteArrayToOptionalLong);

		List<String> keysToDelete = new ArrayList<>();

		for (int i = 0; i < branchNames.size(); i++) {
			String branchName = branchNames.get(i);
			// A value equal to the rollback timestamp is kept; only strictly later first code
			// commits are removed. Branches without a stored value are skipped.
			if (codeTimestampValues.get(i).isPresent() &&
					codeTimestampValues.get(i).getAsLong() > timestampByBranch.get(branchName)) {
				keysToDelete.add(CODE_KEY_PREFIX + branchName);
			}
		}

		// Skips the store call entirely when nothing needs removal.
		if (!keysToDelete.isEmpty()) {
			store.removeWithStrings(keysToDelete);
		}
	}
}
