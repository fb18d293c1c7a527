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
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Index that retrieves the first found timestamp with source code for a set of given branch names. */
@Index(name = FirstCodeCommitIndex.NAME, options = {
		EStorageOption.COMMIT_ISOLATED }, valueClasses = {
		String.class }
)
public class FirstCodeCommitIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of this index. */
	public static final String NAME = "first-code-commit";

	/** Prefix of the store keys holding the first code commit timestamp of a branch. */
	private static final String CODE_KEY_PREFIX = "C";

	/** Creates a new index. */
	public FirstCodeCommitIndex(IStore store) {
		super(store);
	}

	/** Retrieve the first code commit timestamp for the given branch name. */
	public OptionalLong getFirstCodeTimestamp(String branchName) throws StorageException {
		// Keys are the prefix followed by the branch name, e.g. branch "main" is stored under
		// "Cmain".
		return ByteArrayUtils.byteArrayToOptionalLong(store.getWithString(CODE_KEY_PREFIX + branchName));
	}

	/** Retrieves a mapping from branch name to the timestamp of the first commit with code in this branch. */
	public Map<String, Long> getBranchToFirstCodeCommitMapping() throws StorageException {
		Map<String, Long> branchToFirstCodeCommitMapping = new HashMap<>();
		// The scan callback may run concurrently, hence the lock around the shared map while
		// collecting entries.
		store.scan(CODE_KEY_PREFIX, (key, value) -> {
			long timestamp = ByteArrayUtils.byteArrayToLong(value);
			// Strips the prefix back off the key so the map holds plain branch names.
			String branchName = StringUtils.stripPrefix(StringUtils.bytesToString(key), CODE_KEY_PREFIX);
			synchronized (branchToFirstCodeCommitMapping) {
				branchToFirstCodeCommitMapping.put(branchName, timestamp);
			}
		});
		return branchToFirstCodeCommitMapping;
	}

	/**
	 * Inserts a mapping from the branch-name to the given commit. Only if no mapping exists yet.
	 *
	 * @return <code>true</code> if an entry was actually inserted, <code>false</code> if already an entry existed.
	 */
	public boolean insertCodeCommit(CommitDescriptor commit) throws StorageException {
		// The first stored timestamp wins; later calls never overwrite it, even with an older
		// commit, and only log a warning in that case.
		OptionalLong currentTimestamp = getFirstCodeTimestamp(commit.getBranchName());
		if (currentTimestamp.isPresent()) {
			if (currentTimestamp.getAsLong() > commit.getTimestamp()) {
				LOGGER.warn("Expected first inserted value to be the smallest one! Tried to insert " + commit
						.toServiceCallFormat() + ", but already had timestamp " + currentTimestamp.getAsLong());
			}
			return false;
		}
		store.putWithString(CODE_KEY_PREFIX + commit.getBranchName(),
				ByteArrayUtils.longToByteArray(commit.getTimestamp()));
		return true;
	}

	/** Removes all entries whose timestamp is newer than the given rollback timestamp of their branch. */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch,
								UUID rollbackId) throws StorageException {
		List<String> branchNames = new ArrayList<>(timestampByBranch.keySet());
		// getWithStrings yields values in the same order as the keys, so index i matches
		// branchNames.get(i); missing keys become empty optionals.
		List<OptionalLong> codeTimestampValues =
				CollectionUtils.map(store.getWithStrings(CollectionUtils.map(branchNames,
						branchName -> CODE_KEY_PREFIX + branchName)), ByteArrayUtils::byteArrayToOptionalLong);
		List<String> keysToDelete = new ArrayList<>();
		for (int i = 0; i < branchNames.size(); i++) {
			String branchName = branchNames.get(i);
			// Only entries strictly newer than the branch's rollback timestamp are dropped; an
			// entry equal to it is kept.
			if (codeTimestampValues.get(i).isPresent() && codeTimestampValues.get(i)
					.getAsLong() > timestampByBranch.get(branchName)) {
				keysToDelete.add(CODE_KEY_PREFIX + branchName);
			}
		}
		// Skips the store call when nothing qualifies for deletion.
		if (!keysToDelete.isEmpty()) {
			store.removeWithStrings(keysToDelete);
		}
	}
}
