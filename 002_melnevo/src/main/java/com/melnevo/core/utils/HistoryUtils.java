package com.melnevo.core.utils;

import com.melnevo.core.index.CommitDescriptorIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Contains utility methods for retrieving historical data from storage. */
public final class HistoryUtils {

	/**
	 * Retrieves all entries for the given key based on start, lowest timestamp from the {@link CommitDescriptorIndex}
	 * and the {@link IBranchingLayer}. Requires the timestamp of the given commit to be greater than
	 * lowestTimestampBoundary, as the commit history is traversed from new to old.
	 *
	 * @param key                     the key to retrieve values for. The key is expected to correspond to an entry
	 *                                type.
	 * @param startCommit             the start where the history traversal should start. The traversal will include
	 *                                the value of the specified start commit and will continue with all the value from
	 *                                every commit in its history. The start commit will be moved into the past until an
	 *                                actual commit is found (see
	 *                                {@link CommitDescriptorIndex#getFirstActualCommitBeforeOrAt}). If no actual commit
	 *                                before the start commit is found, an empty List will be returned.
	 * @param lowestTimestampBoundary the lowest timestamp in milliseconds for which values should be retrieved.
	 * @param commitDescriptorIndex   Index to traverse the commit history including forking information.
	 * @param branchingLayer          the store from which to load the values.
	 */
	public static <ValueType extends Serializable> List<ValueType> getEntryHistory(String key,
			CommitDescriptor startCommit, long lowestTimestampBoundary, CommitDescriptorIndex commitDescriptorIndex,
			IBranchingLayer branchingLayer) throws StorageException {
		// Strictly greater, so an equal start timestamp and boundary fails the assertion.
		CCSMAssert.isTrue(startCommit.getTimestamp() > lowestTimestampBoundary,
				"The startCommits timestamp must be bigger than the lowestTimestampBoundary (in order to search from new to old).");

		Optional<CommitDescriptor> actualStartCommit = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(startCommit,
				lowestTimestampBoundary);

		if (actualStartCommit.isEmpty()) {
			// Returns a new mutable list, matching the other return paths.
			return new ArrayList<>();
		}

		List<CommitDescriptor> historicalCommits = CollectionUtils
				.map(commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(actualStartCommit.get(),
						lowestTimestampBoundary), ParentedCommitDescriptor::getCommit);

		return extractValueTypesFromHistoricalCommits(historicalCommits, key, branchingLayer);
	}

	/**
	 * Retrieves all {@link ValueType} types associated with the given key using {@link IBranchingLayer} and all given
	 * historicalCommits. If a new value type for the given key has been saved for one of historicalCommits in
	 * {@link IBranchingLayer}, the new value type is added to returned list.
	 *
	 * @param historicalCommits List of commits (in most cases part of a commit history) to get the new value types from
	 *                          the given key. If the last element of historicalCommits has a new value type for the
	 *                          given key, this value type is always part of returned list (this is needed to retrieve
	 *                          all value types from an inclusive start history commit).
	 */
	private static <ValueType extends Serializable> List<ValueType> extractValueTypesFromHistoricalCommits(
			List<CommitDescriptor> historicalCommits, String key, IBranchingLayer branchingLayer)
			throws StorageException {
		List<ValueType> extractedTypes = new ArrayList<>();

		if (historicalCommits.isEmpty()) {
			return extractedTypes;
		}

		byte[] binaryKey = StringUtils.stringToBytes(key);

		// The last commit of the history is used to determine the value which is used by all
		// commits between the start (inclusive) and last commit(exclusive) The reason for this
		// is, that if you search starting from commit after the given start (exclusive) the
		// start commit will not be included in the commit history.
		List<CommitDescriptor> commits = historicalCommits.subList(0, historicalCommits.size() - 1);

		byte[] oldRawValue = null;
		for (byte[] rawValue : branchingLayer.getValues(commits, binaryKey)) {
			if (rawValue == null) {
				/* no value for this key at this commit, so skip it */
				continue;
			}
			/* If we received a tombstone, we're done; if we don't we received an entry value => add it */
			if (branchingLayer.isTombStone(rawValue)) {
				// A tombstone means the entry was deleted at that point, so older values are not
				// collected.
				return extractedTypes;
			}
			// Skip if we just added an equal value, because this means the entry type did not
			// change between these two commits.
			if (oldRawValue == null || !Arrays.equals(oldRawValue, rawValue)) {
				oldRawValue = rawValue;
				convertAndAppend(rawValue, extractedTypes);
			}
		}
		/* if the last historical commit has a value, it needs to be added to the extractedTypes
		 * it is added, when it differs from oldRawValue */
		handleLastCommit(historicalCommits, branchingLayer, extractedTypes, binaryKey, oldRawValue);
		return extractedTypes;
	}

	/**
	 * Checks if last commit of historicalCommits is existing in {@link IBranchingLayer} so that its entry value can be
	 * added to extractedTypes (only added if its different from oldRawValue to avoid duplicates).
	 */
	private static <ValueType extends Serializable> void handleLastCommit(List<CommitDescriptor> historicalCommits,
			IBranchingLayer branchingLayer, List<ValueType> extractedTypes, byte[] binaryKey, byte[] oldRawValue)
			throws StorageException {
		CommitDescriptor lastCommit = CollectionUtils.getLast(historicalCommits);
		// Read data at the last commit of history with timestamp.
		if (!branchingLayer.commitExists(lastCommit)) {
			return;
		}

		IStore store = branchingLayer.openStore(
				HistoryAccessOption.readTimestamp(lastCommit.getBranchName(), lastCommit.getTimestamp()));
		byte[] lastValue = store.get(binaryKey);

		if (lastValue == null) {
			return;
		}

		// Compared with the last value added from the loop, so it is appended only if it changes
		// the history.
		if (oldRawValue == null || !Arrays.equals(oldRawValue, lastValue)) {
			convertAndAppend(lastValue, extractedTypes);
		}
	}

	private static <ValueType extends Serializable> void convertAndAppend(byte[] binaryValue,
			List<ValueType> extractedTypes) throws StorageException {
		ValueType value = StorageUtils.deserialize(binaryValue);
		// Values that deserialize to null are dropped without being counted.
		if (value != null) {
			extractedTypes.add(value);
		}
	}

	/** Constructor. */
	private HistoryUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
