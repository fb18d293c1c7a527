package com.melnevo.core.utils;

import com.melnevo.core.index.CommitDescriptorIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.IBranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility functions to work with history & index related data. */
public class HistoryUtils {

	/** Tries to extract commit history from the passed branched storage layer. */
	public static List<ParentedCommitDescriptor> extractCommitDescriptorsFromRawBranchedStore(
			IBranchingLayer branchingLayer) throws StorageException {
		List<IBranchCommitInfo> commitInfos = branchingLayer.getCommitInfos();

		// The result is sorted by the natural order of ParentedCommitDescriptor, not by the order
		// the layer returned the infos.
		return CollectionUtils.sort(CollectionUtils.map(commitInfos, HistoryUtils::convertToCommitDescriptor));
	}

	/** Tries to extract commit history from the passed branched storage layer for a specific branch. */
	public static List<ParentedCommitDescriptor> extractCommitDescriptorsFromRawBranchedStore(
			IBranchingLayer branchingLayer,
			String branch) throws StorageException {
		List<IBranchCommitInfo> commitInfos = branchingLayer.getCommitInfosForBranch(branch);

		return CollectionUtils.sort(CollectionUtils.map(commitInfos, HistoryUtils::convertToCommitDescriptor));
	}

	/**
	 * Resolves the passed {@link CommitDescriptor} into a {@link ParentedCommitDescriptor}, containing the parent
	 * commit. This can be used to find out a commits parent.
	 */
	public static ParentedCommitDescriptor resolveParentedCommit(IBranchingLayer branchingLayer,
			CommitDescriptor commit) throws StorageException {
		// Only a commit stored at exactly this branch and timestamp is found; a missing commit
		// yields null rather than an exception.
		IBranchCommitInfo commitInfo = branchingLayer.readCommit(commit.getBranchName(), commit.getTimestamp());
		if (commitInfo == null) {
			return null;
		}

		return convertToCommitDescriptor(commitInfo);
	}

	/**
	 * Converts the given commit info into a {@link ParentedCommitDescriptor} with its first parent commit. The parent
	 * list is empty if there is no parent.
	 */
	private static ParentedCommitDescriptor convertToCommitDescriptor(IBranchCommitInfo commitInfo) {
		CommitDescriptor commitDescriptor = new CommitDescriptor(commitInfo.getBranchName(),
				commitInfo.getTimestamp());

		// Only one parent is ever recorded, so the resulting parent list holds at most one
		// element.
		Pair<String, Long> parentCommitBranchAndTimestamp = commitInfo.getParentCommitBranchAndTimestamp();

		// The passed commit does not have any parents
		if (parentCommitBranchAndTimestamp == null) {
			return new ParentedCommitDescriptor(commitDescriptor, Collections.emptyList());
		}

		CommitDescriptor parentCommitDescriptor = new CommitDescriptor(parentCommitBranchAndTimestamp.getFirst(),
				parentCommitBranchAndTimestamp.getSecond());
		return new ParentedCommitDescriptor(commitDescriptor, List.of(parentCommitDescriptor));
	}

	/**
	 * Extracts the history of an entry until the given <code>lowestTimestamp</code> boundary.
	 *
	 * @param
	 * 		<ValueType> the java representation of the value stored. Make sure that the passed <code>... key</code> is an
	 * 		entry in the underlying store.
	 * @param startCommit
	 * 		the first commit (can be non-actual) from where we start searching the historical commits. This will also be
	 * 		the <b>first</b> commit in the result list.
	 * @param lowestTimestampBoundary
	 * 		the lowest timestamp boundary
	 * @param key
	 * 		the key for your desired entry in the underlying <code>branchingLayer</code>
	 * @param commitDescriptorIndex
	 * 		the commit index we travers to get all potential historical commits.
	 * @param branchingLayer
	 * 		the branching layer to extract the entry from
	 * @return the entry's historical values in <b>descending</b> timestamp sort order. I.e. the first element is the
	 * 	newest and the last element is the oldest value. The list is empty, if the value did not exist before the
	 * 	startCommit.
	 * @throws StorageException
	 * 		in case something goes wrong on binary store layer.
	 */
	public static <ValueType extends Serializable> List<ValueType> getEntryHistory(String key,
			CommitDescriptor startCommit, long lowestTimestampBoundary, CommitDescriptorIndex commitDescriptorIndex,
			IBranchingLayer branchingLayer) throws StorageException {
		// Searching runs from newest to oldest, so the start must lie strictly above the boundary;
		// equal timestamps fail the assertion.
		CCSMAssert.isTrue(startCommit.getTimestamp() > lowestTimestampBoundary,
				"The startCommits timestamp must be bigger than the lowestTimestampBoundary " +
						"(in order to search from new to old).");
		// The start commit may be non-actual, so it is first mapped to the nearest actual commit
		// at or before it and above the boundary; if none exists the history is empty.
		Optional<CommitDescriptor> actualStartCommit = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(startCommit,
				lowestTimestampBoundary);
		if (actualStartCommit.isEmpty()) {
			return new ArrayList<>();
		}

		// Only first-parent commits are followed, so values from merged side branches are never
		// read.
		List<ParentedCommitDescriptor> historicalCommits = commitDescriptorIndex
				.getCommitHistoryWithFirstParentCommits(actualStartCommit.get(), lowestTimestampBoundary);

		return extractValueTypesFromHistoricalCommits(historicalCommits, key, branchingLayer);
	}

	/**
	 * Fetches the key's values from the underlying <code>branchingLayer</code>. The <code>historicalCommits</code>
	 * represent the branches that we query.
	 *
	 * @param
	 * 		<ValueType> the ValueType. See {@link #getEntryHistory(String, CommitDescriptor, long,
	 * 		CommitDescriptorIndex, IBranchingLayer)}.
	 */
	private static <ValueType extends Serializable> List<ValueType> extractValueTypesFromHistoricalCommits(
			List<ParentedCommitDescriptor> historicalCommits, String key, IBranchingLayer branchingLayer)
			throws StorageException {
		List<ValueType> extractedTypes = new ArrayList<>();

		if (historicalCommits.isEmpty()) {
			return extractedTypes;
		}

		// The key is stored in binary form, so the same byte conversion must be used as when the
		// entry was written.
		byte[] binaryKey = StringUtils.stringToBytes(key);

		// Collect branch and timestamp of all but the last commit; their values are read in one call
		var branchNamesAndValues = new PairList<String, Long>(historicalCommits.size());
		// The last commit is excluded here and read separately by handleLastCommit, which first
		// checks that the commit exists; for a single commit this loop adds nothing.
		for (int i = 0; i < historicalCommits.size() - 1; i++) {
			CommitDescriptor commit = historicalCommits.get(i);
			branchNamesAndValues.add(commit.getBranchName(), commit.getTimestamp());
		}

		byte[] oldRawValue = null;
		// Values arrive in the order of the commits, newest first, with null where the key has no
		// value at that commit.
		for (byte[] rawValue : branchingLayer.getValues(branchNamesAndValues, binaryKey)) {
			// A missing value is skipped without resetting oldRawValue, so equal values on both
			// sides of a gap are still merged.
			if (rawValue == null) {
				continue;
			}

			// tombstone for this branch. this means the key was removed -> return what we got so far.
			if (BranchCommitReadingStore.isTombStone(rawValue)) {
				return extractedTypes;
			}

			// consecutive equal values are only deserialized and appended once
			if (oldRawValue != null) {
				// Comparing raw bytes avoids deserializing values that have not changed; for
				// example A, A, B, A yields A, B, A.
				boolean arraysEqual = Arrays.equals(oldRawValue, rawValue);
				if (arraysEqual) {
					continue;
				}
			}

			// Only values that are actually appended update oldRawValue, so the comparison is
			// always against the last appended value.
			oldRawValue = rawValue;
			convertAndAppend(rawValue, extractedTypes);
		}

		// oldRawValue is passed along so the last commit's value is also merged with an equal
		// predecessor.
		handleLastCommit(historicalCommits, branchingLayer, extractedTypes, binaryKey, oldRawValue);

		return extractedTypes;
	}

	/**
	 * The above method {@link #extractValueTypesFromHistoricalCommits} skips the last element in the given collection
	 * of commit info. This is why the last commit needs to be handled separately here.
	 * <p>
	 * If the last commit exists, reads the key's value at that commit and appends it to the found elements unless it
	 * equals the previously appended value.
	 */
	private static <ValueType extends Serializable> void handleLastCommit(
			List<ParentedCommitDescriptor> historicalCommits, IBranchingLayer branchingLayer,
			List<ValueType> extractedTypes, byte[] binaryKey, byte[] oldRawValue) throws StorageException {
		CommitDescriptor lastCommit = CollectionUtils.getLast(historicalCommits);
		// The last commit in the history may not exist in this branching layer, for example when
		// the history reaches the lower boundary; in that case no value is read for it.
		if (!branchingLayer.commitExists(lastCommit.getBranchName(), lastCommit.getTimestamp())) {
			return;
		}

		@SuppressWarnings("resource")
		IStore store = branchingLayer.openStore(
				HistoryAccessOption.readTimestamp(lastCommit.getBranchName(), lastCommit.getTimestamp()));
		// Unlike the batch read, this value is not checked for a tombstone before it is
		// deserialized.
		byte[] lastValue = store.get(binaryKey);

		if (lastValue == null) {
			return;
		}
		if (oldRawValue == null || !Arrays.equals(oldRawValue, lastValue)) {
			convertAndAppend(lastValue, extractedTypes);
		}
	}

	/**
	 * Deserializes the raw value and appends it; a value that deserializes to null is dropped.
	 */
	private static <ValueType extends Serializable> void convertAndAppend(byte[] binaryValue,
			List<ValueType> extractedTypes) throws StorageException {
		ValueType value = StorageUtils.deserialize(binaryValue);
		if (value != null) {
			extractedTypes.add(value);
		}
	}
}
