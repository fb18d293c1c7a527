package com.melnevo.index.testgap;

import com.google.common.collect.Lists;
import com.melnevo.core.concurrency.ExecuteInParallelBatchesFunction;
import com.melnevo.index.repository.CommitResolutionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Updates the last tested timestamps for all methods in the repository. This is done by using the predecessor
 * mappings and the last tested indexes to find the last tested timestamps of all methods.
 */
public class TestInfoRegionUpdater {

	/** The parameters for the test info processor. */
	private final TestInfoProcessorParameters parameters;

	/** The commit for which the last tested timestamps are to be updated. */
	private final CommitDescriptor schedulingCommit;

	/** The executor used for parallel batch processing when merging test infos. */
	private final ExecuteInParallelBatchesFunction executeInParallelBatchesExecutor;

	/**
	 * Creates a new {@link TestInfoRegionUpdater} for the given commit and processor parameters.
	 */
	public TestInfoRegionUpdater(CommitDescriptor schedulingCommit, TestInfoProcessorParameters parameters,
								 ExecuteInParallelBatchesFunction executeInParallelBatchesExecutor) {
		this.schedulingCommit = schedulingCommit;
		this.parameters = parameters;
		this.executeInParallelBatchesExecutor = executeInParallelBatchesExecutor;
	}

	/**
	 * Updates the last tested timestamps for all methods in the repository.
	 */
	public void updateLastTestedTimestamps()
			throws StorageException, ExecutionException, CommitResolutionException {
		// Without any partition in an old last-tested index there is nothing to carry over, so the
		// new index is left untouched, including the removal of stale paths below.
		if (!anyPartitionExists()) {
			return;
		}

		// Remove stale data of all changed and deleted files from the new index
		parameters.getNewLastTestedIndex().removeByUniformPath(MethodInfoIndex.getUniformPathsFromDelta(
				parameters.getMethodInfoDelta().getAllKeysAsStrings()
		));

		List<CommitDescriptor> parentCommits = getParentCommits();
		// Merge commits combine the test infos of all parents unless coverage merging is switched
		// off; a non-merge commit, or a merge with the toggle set, only carries timestamps forward
		// for changed files.
		if (!parentCommits.isEmpty() && !EFeatureToggle.DISABLE_COVERAGE_MERGING.isEnabled()) {
			// The cast cannot fail here, because getParentCommits returns a non-empty list only
			// for a ParentedCommitDescriptor.
			TestInfoMergeUtils.mergeTestInfos(
					parentCommits, (ParentedCommitDescriptor)schedulingCommit, parameters, executeInParallelBatchesExecutor);
		} else {
			adjustTestInfosForChangedFiles();
		}
	}

	/**
	 * Returns the parents only for a merge commit; any other commit, including one that is not
	 * parented, yields an empty list.
	 */
	private List<CommitDescriptor> getParentCommits() {
		if (schedulingCommit instanceof ParentedCommitDescriptor) {
			ParentedCommitDescriptor parentedCommit = (ParentedCommitDescriptor)schedulingCommit;
			if (parentedCommit.isMergeCommit()) {
				return parentedCommit.getParentCommits();
			}
		}
		return Collections.emptyList();
	}

	private boolean anyPartitionExists() throws StorageException {
		for (MethodLastTestedIndex oldTestInfoIndex : parameters.getOldLastTestedIndexes()) {
			if (!oldTestInfoIndex.getPartitions().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	private void adjustTestInfosForChangedFiles() throws StorageException {
		// Handle newly added and changed files
		List<String> changedFiles = MethodInfoIndex.getUniformPathsFromDelta(
				parameters.getMethodInfoDelta().getAddedOrChangedKeysAsStrings());
		// No added or changed files means no timestamps need carrying over.
		if (changedFiles.isEmpty()) {
			return;
		}
		// Adjust in batches to avoid excessive memory usage
		for (List<String> changedFilesBatch : Lists.partition(changedFiles, 500)) {
			// Note that this considers changed methods and newly added methods.
			List<AssociatedMethodInfo> addedOrChangedMethodInfos = parameters.getMethodInfoIndex()
					.getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(changedFilesBatch);
			// Maps each method to its newest commit per partition, taken from all old indexes.
			Map<AssociatedMethodInfo, Map<String, CommitDescriptor>> predecessorCommits = getPredecessorCommits(
					addedOrChangedMethodInfos);
			// At this point, we have fetched the predecessor commits, and need to now write them back to our storage.
			// For optimization reasons, we first assemble the object to write to the storage, before writing it.
			PairList<MethodLastTestedIndex.AccessKey, CommitDescriptor> keysAndCommits = new PairList<>();
			for (Map.Entry<AssociatedMethodInfo, Map<String, CommitDescriptor>> methodWithPartitionAndCommit : predecessorCommits
					.entrySet()) {
				AssociatedMethodInfo methodInfo = methodWithPartitionAndCommit.getKey();
				Map<String, CommitDescriptor> latestCommitByPartitions = methodWithPartitionAndCommit.getValue();
				for (Map.Entry<String, CommitDescriptor> latestCommitByPartition : latestCommitByPartitions
						.entrySet()) {
					keysAndCommits.add(
							new MethodLastTestedIndex.AccessKey(latestCommitByPartition.getKey(),
									methodInfo.getUniformPath(),
									methodInfo.getAssociatedRegion()),
							latestCommitByPartition.getValue());
				}
			}

			// Skips the write when no old index held a timestamp for any method in this batch.
			if (!keysAndCommits.isEmpty()) {
				parameters.getNewLastTestedIndex()
						.setLastTestedTimestamps(keysAndCommits, 0L);
			}
		}
	}

	/**
	 * Reads timestamps for the given methods from every old index and keeps, per method and
	 * partition, the newest commit by CommitDescriptor::max. A method without any stored timestamp
	 * still appears, with an empty map.
	 */
	private Map<AssociatedMethodInfo, Map<String, CommitDescriptor>> getPredecessorCommits(
			List<AssociatedMethodInfo> methodInfos) throws StorageException {

		// List of all timestamp containers by old indexes
		List<Set<MethodLocation>> keysToReadTimestampsFromPerOldIndex = prepareListsForTimestampKeys();

		// Map of the newest timestamp of any predecessor by partition and method.
		Map<AssociatedMethodInfo, Map<String, CommitDescriptor>> newestCommitsByPartitionAndMethod = new HashMap<>();
		// Map of predecessor locations to the method info they belong to
		Map<MethodLocation, AssociatedMethodInfo> keyToMethodInfoMapping = new HashMap<>();

		fillKeysToReadAndLookupMaps(keysToReadTimestampsFromPerOldIndex, keyToMethodInfoMapping,
				newestCommitsByPartitionAndMethod, methodInfos);

		// Position i in keysToReadTimestampsFromPerOldIndex belongs to the old index at position
		// i, so both lists must keep the same order.
		for (int i = 0; i < parameters.getOldLastTestedIndexes().size(); i++) {
			MethodLastTestedIndex oldLastTestedIndex = parameters.getOldLastTestedIndexes().get(i);
			List<AssociatedMethodTestInfo> timestampContainers = oldLastTestedIndex.getTimestampsForMethodKeys(
					keysToReadTimestampsFromPerOldIndex.get(i));
			for (AssociatedMethodTestInfo associatedMethodTestInfo : timestampContainers) {
				// Each returned location was registered in fillKeysToReadAndLookupMaps, so this
				// lookup, and the map fetched for the method, are expected to be present.
				AssociatedMethodInfo methodInfo = keyToMethodInfoMapping.get(
						associatedMethodTestInfo.getLocation());
				Map<String, CommitDescriptor> newestCommitByPartition = newestCommitsByPartitionAndMethod
						.get(methodInfo);
				newestCommitByPartition.merge(associatedMethodTestInfo.getPartition(),
						associatedMethodTestInfo.getCommit(),
						CommitDescriptor::max);
			}
		}

		return newestCommitsByPartitionAndMethod;
	}

	/**
	 * Fills one key set per old index and maps each key back to its method. If two methods share a
	 * predecessor location, the later one wins in keyToMethodInfoMapping.
	 */
	private void fillKeysToReadAndLookupMaps(List<Set<MethodLocation>> keysToReadTimestampsFromPerOldIndex,
											 Map<MethodLocation, AssociatedMethodInfo> keyToMethodInfoMapping,
											 Map<AssociatedMethodInfo, Map<String, CommitDescriptor>> newestTimestampsByPartitionAndMethod,
											 List<AssociatedMethodInfo> methodInfos) {
		for (AssociatedMethodInfo associatedMethodInfo : methodInfos) {
			for (int oldIndex = 0; oldIndex < parameters.getOldLastTestedIndexes().size(); oldIndex++) {
				MethodLocation predecessorMethodLocation;
				// Predecessor keys are indexed like the old indexes, one per parent, and an entry
				// may be null.
				List<String> predecessorKeys = associatedMethodInfo.extractPredecessorKeys();
				if (methodHasBeenChangedInCommit(associatedMethodInfo, predecessorKeys)) {
					// In case where the file in the commit was changed, we must use the predecessor method info
					String predecessorKey = predecessorKeys.get(oldIndex);
					if (predecessorKey == null) {
						// If the method's predecessor key is null for this (Second Parent) commit, it means that there
						// is no predecessor method from the current commit's POV. Therefore, we do not fetch the
						// old timestamp.
						continue;
					} else {
						predecessorMethodLocation = MethodLocation.fromIndexKey(predecessorKey);
					}
				} else {
					// Otherwise, we can look up the timestamp for the current method info (which still exists).
					predecessorMethodLocation = associatedMethodInfo.getLocation();
				}
				keysToReadTimestampsFromPerOldIndex.get(oldIndex)
						.add(predecessorMethodLocation);
				keyToMethodInfoMapping.put(predecessorMethodLocation, associatedMethodInfo);
			}
			// Registers an empty map for every method so that getPredecessorCommits can merge into
			// it without a null check.
			newestTimestampsByPartitionAndMethod.put(associatedMethodInfo, new HashMap<>());
		}
	}

	/**
	 * Creates one empty key set per old index, in the same order as getOldLastTestedIndexes.
	 */
	private List<Set<MethodLocation>> prepareListsForTimestampKeys() {
		List<Set<MethodLocation>> keysToReadTimestampsFromPerOldIndex = new ArrayList<>();
		for (int i = 0; i < parameters.getOldLastTestedIndexes().size(); i++) {
			keysToReadTimestampsFromPerOldIndex.add(new HashSet<>());
		}
		return keysToReadTimestampsFromPerOldIndex;
	}

	private boolean methodHasBeenChangedInCommit(AssociatedMethodInfo methodInfo, List<String> predecessorKeys) {
		// A method has been changed, and thus requires special treatment, if the scheduling commit is the one which
		// last updated the method info and the method info has at least one predecessor key.
		List<MethodLocation> nonNullPredecessorMethodLocations = CollectionUtils.filterAndMap(predecessorKeys,
				Objects::nonNull, MethodLocation::fromIndexKey);

		// A method that was not touched by this commit, or that has only null predecessor keys,
		// keeps its own location for the lookup.
		return methodInfo.getLastInfoUpdateCommit().equals(schedulingCommit)
				&& !nonNullPredecessorMethodLocations.isEmpty();
	}
}
