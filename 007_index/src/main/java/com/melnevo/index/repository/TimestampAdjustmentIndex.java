package com.melnevo.index.repository;

import com.melnevo.core.committree.CommitTreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * We might receive commits with equal timestamps, so we have to make them unique for later processing.
 */
@Index(name = TimestampAdjustmentIndex.INDEX_NAME, options = EStorageOption.COMMIT_ISOLATED, valueClasses = { Long.class })
public class TimestampAdjustmentIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	public static final String INDEX_NAME = "timestamp-adjustments";
	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor. */
	public TimestampAdjustmentIndex(IStore store) {
		super(store);
	}

	/** Requests a unique (adjusted) timestamp for the given {@link CommitTreeNode}. */
	public void adjustTimestamp(long candidateTimestamp, CommitTreeNode commitTreeNode) throws StorageException {
		adjustTimestamp(candidateTimestamp, commitTreeNode, false);
	}

	// Shared by both public entry points; onlyParentAdjustment marks a non-code commit that may
	// share a timestamp and reserves nothing in the store.
	private void adjustTimestamp(long candidateTimestamp, CommitTreeNode commitTreeNode,
			boolean onlyParentAdjustment) throws StorageException {
		// -1 is rejected as a candidate, and a node may be adjusted only once, so the
		// removeMapping call below never finds a previous entry on this path.
		CCSMAssert.isFalse(candidateTimestamp == -1,
				"Can't adjust to invalid timestamp for commit tree node: " + commitTreeNode);
		CCSMAssert.isTrue(commitTreeNode.getAdjustedTimestamp().isEmpty(),
				() -> "Can't adjust timestamp of commit tree node twice: " + commitTreeNode);

		// Parents that are not yet adjusted are ignored; with no adjusted parent the floor is 0,
		// so the candidate wins for any non-negative timestamp.
		long maxParentTimestamp = commitTreeNode.getParents().stream()
				.map(CommitTreeNode::getAdjustedTimestamp)
				.filter(OptionalLong::isPresent)
				.mapToLong(OptionalLong::getAsLong)
				.max()
				.orElse(0);

		// Probing for a free slot and reserving it run under one lock, so two commits on the same
		// branch cannot both take the same adjusted timestamp.
		store.performWithLock(() -> {
			String branchName = commitTreeNode.getRevision().getBranchName();
			removeMapping(branchName, commitTreeNode);
			long adjustedTimestamp = getAdjustedTimestamp(candidateTimestamp, maxParentTimestamp,
					branchName, onlyParentAdjustment);
			commitTreeNode.setAdjusted(adjustedTimestamp);

			// non-code commits are allowed to have the same timestamp as the code commit they correlate with or any other non-code commit
			// Hence, we don't store these commits in the timestamp mapping to avoid blocking
			// the code commit timestamp from being adjusted only due to any non-code commit.
			if (onlyParentAdjustment) {
				LOGGER.debug(
						"Not reserving timestamp '{}' for non-code commit '{}', since the related code commit and other non-code commits are allowed to be adjusted to the same timestamp.",
						adjustedTimestamp, commitTreeNode);
				return;
			}

			LOGGER.debug("Storing adjusted commit '{}'.", commitTreeNode);
			setMapping(branchName, commitTreeNode.getOriginalTimestamp(), adjustedTimestamp);
		});
	}

	private long getAdjustedTimestamp(long candidateTimestamp, long maxParentTimestamp, String branchName,
			boolean onlyParentAdjustment) throws StorageException {
		if (onlyParentAdjustment) {
			// Non-code commits may equal the parent timestamp and are not checked against reserved
			// slots.
			return Math.max(candidateTimestamp, maxParentTimestamp);
		} else {
			// A code commit must be strictly later than every adjusted parent, then skips slots
			// already taken on the branch. Example: candidate 100, parent 100, slots 101 and 102
			// taken, result 103.
			long candidateAdjustedTimestamp = Math.max(candidateTimestamp, maxParentTimestamp + 1);

			while (getOriginalTimestamp(branchName, candidateAdjustedTimestamp).isPresent()) {
				candidateAdjustedTimestamp++;
			}
			return candidateAdjustedTimestamp;
		}
	}

	private void removeMapping(String branchName, CommitTreeNode commitTreeNode) throws StorageException {
		OptionalLong adjustedTimestamp = commitTreeNode.getAdjustedTimestamp();
		if (adjustedTimestamp.isEmpty()) {
			// Nothing to do here
			return;
		}
		// Already adjusted. Remove previous mapping
		store.remove(createKey(branchName, adjustedTimestamp.getAsLong()));
	}

	/** Sets the mapping from original to adjusted timestamp. */
	/* package */ void setMapping(String branchName, long originalTimestamp, long adjustedTimestamp)
			throws StorageException {
		// The key is the adjusted timestamp, so a lookup by adjusted timestamp returns the
		// original one, and an occupied key means that slot is taken.
		store.put(createKey(branchName, adjustedTimestamp), ByteArrayUtils.longToByteArray(originalTimestamp));
	}

	/**
	 * Returns the original Melnevo timestamp of a commit on the given branch given the Melnevo-internal unique
	 * adjusted timestamp
	 */
	public OptionalLong getOriginalTimestamp(String branchName, long adjustedTimestamp) throws StorageException {
		return ByteArrayUtils.byteArrayToOptionalLong(store.get(createKey(branchName, adjustedTimestamp)));
	}

	private static byte[] createKey(String branchName, long adjustedTimestamp) {
		// Branch bytes come first and the 8 timestamp bytes last, so one branch's keys are
		// contiguous and, for non-negative values, ordered by timestamp.
		return ByteArrayUtils.concat(StringUtils.stringToBytes(branchName),
				ByteArrayUtils.longToByteArray(adjustedTimestamp));
	}

	/** Removes entries which are not anymore present in melnevo */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		store.performWithLock(() -> {
			List<byte[]> keysToDelete = new ArrayList<>();
			for (String branch : timestampByBranch.keySet()) {
				// Everything after the branch's rollback timestamp is removed; the given timestamp
				// itself stays.
				long leastTimestampToRollback = timestampByBranch.get(branch) + 1;

				byte[] beginKey = createKey(branch, leastTimestampToRollback);
				byte[] endKey = createKey(branch, Long.MAX_VALUE);

				store.scanKeys(beginKey, endKey, (key, value) -> {
					// A longer branch name that starts with this one can fall inside the scan
					// range; keeping only keys of the same length keeps this branch's keys and
					// drops those.
					if (beginKey.length == key.length) {
						// The scan callback may run concurrently, so the shared list is guarded.
						synchronized (keysToDelete) {
							keysToDelete.add(key);
						}
					}
				});
			}
			// Deleting after the scan avoids changing the store while it is being iterated.
			store.remove(keysToDelete);
		});
	}

	/**
	 * Adjusts the timestamp of the commit tree node to the original timestamp, but keeps (unnecessary) parent
	 * adjustments. Use, if the only reason the commit has a different timestamp than the original is due to parent
	 * adjustments.
	 */
	public void adjustTimestampToOriginal(long originalTimestamp, CommitTreeNode commitTreeNode)
			throws StorageException {
		adjustTimestamp(originalTimestamp, commitTreeNode, true);
	}

}
