package com.melnevo.index.testgap;

import com.melnevo.core.concurrency.ExecuteInParallelBatchesFunction;
import com.melnevo.core.runtime.impl.scheduling.CommitDescriptorMerger;
import com.melnevo.index.repository.CommitResolutionException;
import com.melnevo.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
import com.melnevo.index.testimpact.TestDeltaCalculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Utils class to define the logic how to merge test coverage of commit branches
 */
public class TestInfoMergeUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Merges the test information of multiple commit branches, thus associating the best available last tested
	 * timestamp with each method of the given commit
	 */
	public static void mergeTestInfos(List<CommitDescriptor> parentCommits, ParentedCommitDescriptor schedulingCommit,
			TestInfoProcessorParameters parameters, ExecuteInParallelBatchesFunction executeInParallelBatchesExecutor)
			throws StorageException, ExecutionException, CommitResolutionException {
		// Branch names are de-duplicated here, but getTestInfosOfPredecessors pairs
		// branches.get(i) with oldLastTestedIndexes.get(i), so this order must match the order of
		// the parent indexes; two parents on the same branch would shift that pairing.
		List<String> branches = CollectionUtils.mapDistinct(parentCommits, CommitDescriptor::getBranchName);

		List<AssociatedMethodInfo> methodInfos = getAllMethodInfos(schedulingCommit, parameters);

		Map<String, List<AssociatedMethodTestInfo>> testInfosPerBranch = getTestInfosOfPredecessors(
				parameters.getOldLastTestedIndexes(), methodInfos, branches, schedulingCommit,
				executeInParallelBatchesExecutor);

		Map<String, Long> parentCommitTimestampsPerBranch = getParentCommitTimestampsPerBranch(parentCommits);
		// Keys of testInfosPerBranch are the branch names built above, so
		// parentCommitTimestampsPerBranch.get(branch) inside always finds an entry; a missing one
		// would fail when unboxed to long.
		List<AssociatedMethodTestInfo> updatedTestInfos = transferCoverageAlongSemanticallyEquivalentEdges(
				schedulingCommit, testInfosPerBranch, methodInfos, parameters.getMergedTestInfoIndex(),
				parentCommitTimestampsPerBranch);
		// Storing has to come before the newly covered update only in the sense that both read the
		// same updatedTestInfos; the newly covered step reads method infos from the index, not
		// from the stored timestamps.
		storeUpdatedTestInfos(parameters.getNewLastTestedIndex(), updatedTestInfos, schedulingCommit.getTimestamp());
		updateNewlyCoveredMethods(schedulingCommit, parameters.getNewlyCoveredMethodsIndex(),
				parameters.getExtendedResourceTypeIndex(), updatedTestInfos, parameters.getMethodInfoIndex());
	}

	private static Map<String, Long> getParentCommitTimestampsPerBranch(List<CommitDescriptor> parentCommits) {
		// toMap without a merge function throws IllegalStateException if two parent commits share
		// a branch name, so this relies on parents being on distinct branches.
		return parentCommits.stream().collect(
				Collectors.toMap(CommitDescriptor::getBranchName, CommitDescriptor::getTimestamp));
	}

	/**
	 * Merges test coverage along edges in the repository log graph that are marked as semantically equivalent. To do
	 * this, loop over all commits (branches) of the set of commits that will be a merge base. For each of those
	 * branches, identify the methods that are newly covered on the scheduling commit by comparing the methods tested on
	 * the branch with the associated method info of the scheduling commit. Second, for all methods that have been
	 * changed between the parent commit and the scheduling commit, try to find the test target commit for this method
	 * on the branch that is still valid on the scheduling commit. We can only do this if the method info of the method
	 * shows that for the predecessor method of the scheduling commit on this branch the last change timestamp is not
	 * later than the test timestamp of the method on the branch. Third, group all methods that have a valid test
	 * target commit by their test origin commit. Then, for each group, take the associated method from the scheduling
	 * commit but the AssociatedMethodTestInfo (and especially the timestamp) from the parent commit of the scheduling
	 * commit on the current branch. After collecting all of the "new" test infos, store the test origin information on
	 * the scheduling commit for each method to be able to find last tested timestamps of both internal and external
	 * coverage.
	 *
	 * @param testInfosPerBranch A mapping from a branch name to the list of test infos of each method for the commit
	 *                           on this branch.
	 * @return The merged and updated test infos with coverage
	 */
	private static List<AssociatedMethodTestInfo> transferCoverageAlongSemanticallyEquivalentEdges(
			CommitDescriptor schedulingCommit, Map<String, List<AssociatedMethodTestInfo>> testInfosPerBranch,
			List<AssociatedMethodInfo> methodInfos, MergedTestInfoIndex mergedTestInfoIndex,
			Map<String, Long> parentCommitTimestampsPerBranch) throws StorageException {
		// Every test info of every branch is kept, including duplicates for the same location;
		// storeUpdatedTestInfos later collapses them by keeping the maximum commit per access key.
		List<AssociatedMethodTestInfo> allTestInfos = new ArrayList<>();
		for (List<AssociatedMethodTestInfo> testInfos : testInfosPerBranch.values()) {
			allTestInfos.addAll(testInfos);
		}
		for (String branch : testInfosPerBranch.keySet()) {
			// This branch does not have to be added since we add all test infos of this branch by default in the
			// beginning
			if (branch.equals(schedulingCommit.getBranchName())) {
				continue;
			}

			Map<MethodLocation, AssociatedMethodTestInfo> latestTestInfoByLocation = getLatestTestInfoByLocation(
					testInfosPerBranch.get(branch));

			// Figure out the set of test origin commits we can find for methods changed since the predecessor commit
			Map<CommitDescriptor, List<AssociatedMethodInfo>> testOriginCommitToMethodInfo = getTestOriginCommitToMethodInfoMap(
					branch, methodInfos, mergedTestInfoIndex, parentCommitTimestampsPerBranch.get(branch),
					latestTestInfoByLocation);
			allTestInfos.addAll(
					createNewTestInfosFromBranch(schedulingCommit, mergedTestInfoIndex, testOriginCommitToMethodInfo,
							latestTestInfoByLocation));
		}
		return allTestInfos;
	}

	/**
	 * Returns a map of the latest test info for each method. Some methods may have more than one test info in the input
	 * list. For test gap calculations, the latest (last-tested) coverage for a method is important
	 */
	private static @NonNull Map<MethodLocation, AssociatedMethodTestInfo> getLatestTestInfoByLocation(
			List<AssociatedMethodTestInfo> testInfos) {
		Map<MethodLocation, AssociatedMethodTestInfo> latestTestInfoByLocation = new HashMap<>();
		for (AssociatedMethodTestInfo info : testInfos) {
			// On duplicates ObjectUtils.max keeps the larger info by its natural ordering, so
			// AssociatedMethodTestInfo must be Comparable in the sense of "later is greater" for
			// this to pick the latest.
			latestTestInfoByLocation.merge(info.getLocation(), info,
					(first, second) -> ObjectUtils.max(first, second));
		}
		return latestTestInfoByLocation;
	}

	/**
	 * Groups the given AssociatedMethodInfos by their test origin commit. For each method that had a real change since
	 * its predecessor and has a test info on the branch, this finds the test origin that has been stored for the
	 * predecessor key on the commit of the latest test info OR if not present the test target commit directly.
	 */
	private static Map<CommitDescriptor, List<AssociatedMethodInfo>> getTestOriginCommitToMethodInfoMap(String branch,
			List<AssociatedMethodInfo> methodInfos, MergedTestInfoIndex mergedTestInfoIndex, long parentCommitTimestamp,
			Map<MethodLocation, AssociatedMethodTestInfo> latestTestInfoByLocation) throws StorageException {
		Map<CommitDescriptor, List<AssociatedMethodInfo>> testOriginCommitToMethodInfo = new HashMap<>();

		// Only methods that really changed and have a test info on this branch are considered;
		// grouping by the commit of the latest test info lets the origin mapping below be loaded
		// once per commit instead of once per method.
		Map<CommitDescriptor, List<AssociatedMethodInfo>> relevantMethodInfos = methodInfos.stream()
				.filter(MethodInfo::hadARealChangeSinceItsPredecessor).filter(
						methodInfo -> latestTestInfoByLocation.containsKey(methodInfo.getLocation())).collect(
						Collectors.groupingBy(methodInfo ->
								latestTestInfoByLocation.get(methodInfo.getLocation()).getCommit()));

		for (Map.Entry<CommitDescriptor, List<AssociatedMethodInfo>> associatedMethodInfosByLatestTestInfoCommit : relevantMethodInfos.entrySet()) {
			Map<String, CommitDescriptor> currentMethodKeyToOriginCommitLookup = mergedTestInfoIndex.getMethodKeyToTestOriginCommitMapping(
					associatedMethodInfosByLatestTestInfoCommit.getKey());

			for (AssociatedMethodInfo methodInfo : associatedMethodInfosByLatestTestInfoCommit.getValue()) {
				AssociatedMethodTestInfo latestTestInfo = latestTestInfoByLocation.get(methodInfo.getLocation());
				Optional<CommitDescriptor> optionalTestOriginCommit = retrieveTestOriginCommitOnBranch(branch,
						latestTestInfo, methodInfo, parentCommitTimestamp, currentMethodKeyToOriginCommitLookup);
				// No usable TestInfo on this branch
				if (optionalTestOriginCommit.isEmpty()) {
					continue;
				}
				CommitDescriptor testOriginCommit = optionalTestOriginCommit.get();
				// A test origin commit may collect methods from several latest-test-info commits,
				// so the list is created on first use and appended to.
				testOriginCommitToMethodInfo.computeIfAbsent(testOriginCommit, x -> new ArrayList<>());
				testOriginCommitToMethodInfo.get(testOriginCommit).add(methodInfo);
			}
		}
		return testOriginCommitToMethodInfo;
	}

	/**
	 * Creates new test infos for coverage last tested on the predecessor but for the method on the current scheduling
	 * commit. The test origin commit of each method is stored for the scheduling commit so that it can be looked up
	 * later.
	 */
	private static List<AssociatedMethodTestInfo> createNewTestInfosFromBranch(CommitDescriptor schedulingCommit,
			MergedTestInfoIndex mergedTestInfoIndex,
			Map<CommitDescriptor, List<AssociatedMethodInfo>> testOriginCommitToMethodInfo,
			Map<MethodLocation, AssociatedMethodTestInfo> latestTestInfoByLocation) throws StorageException {
		List<AssociatedMethodTestInfo> updatedTestInfos = new ArrayList<>();
		Map<String, CommitDescriptor> methodKeysToTestOrigins = new HashMap<>();

		for (CommitDescriptor testOriginCommit : testOriginCommitToMethodInfo.keySet()) {
			List<AssociatedMethodInfo> methodInfosForTestOriginCommit = testOriginCommitToMethodInfo.get(
					testOriginCommit);

			for (AssociatedMethodInfo methodInfo : methodInfosForTestOriginCommit) {
				AssociatedMethodTestInfo latestTestInfo = latestTestInfoByLocation.get(methodInfo.getLocation());
				// The test info keeps the old timestamp and commit data from the branch but is
				// bound to the method and the scheduling commit, which is what moves the coverage
				// across the merge.
				updatedTestInfos.add(latestTestInfo.withAssociatedMethodAndCommit(methodInfo, schedulingCommit));
				methodKeysToTestOrigins.put(methodInfo.getKey(), testOriginCommit);
			}

		}

		// The origin mapping is written only when at least one method was transferred, so a branch
		// with nothing to transfer leaves no entry for the scheduling commit.
		if (methodKeysToTestOrigins.isEmpty() == false) {
			mergedTestInfoIndex.setTestOriginsForCommit(schedulingCommit, methodKeysToTestOrigins);
		}

		return updatedTestInfos;
	}

	private static List<AssociatedMethodInfo> getAllMethodInfos(ParentedCommitDescriptor schedulingCommit,
			TestInfoProcessorParameters parameters) throws StorageException, CommitResolutionException {
		// Method infos are loaded for paths changed in this delta plus paths that got newly
		// covered methods in commits not yet merged, so coverage from those commits is
		// reconsidered even when the file itself did not change here.
		Set<String> uniformPathsToLoadMethodInfosFrom = new HashSet<>(
				MethodInfoIndex.getUniformPathsFromDelta(parameters.getMethodInfoDelta().getAllKeysAsStrings()));
		List<ParentedCommitDescriptor> commitsToBeMerged = TestDeltaCalculator.getUnmergedCommits(schedulingCommit,
				parameters.getCommitDescriptorIndex());
		Set<String> filesWithNewlyCoveredMethods = parameters.getNewlyCoveredMethodsIndex()
				.getUniformPathsWithNewlyCoveredMethodsInCommits(commitsToBeMerged,
						NewlyCoveredMethodsIndex.ENewlyCoveredType.EXECUTED_AFTER_CHANGE);
		uniformPathsToLoadMethodInfosFrom.addAll(filesWithNewlyCoveredMethods);
		ArrayList<String> uniformPaths = new ArrayList<>(uniformPathsToLoadMethodInfosFrom);
		return parameters.getMethodInfoIndex()
				.getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(uniformPaths);
	}

	/**
	 * Gets a mapping from a method to the timestamp of its last test coverage (test target commit) for all predecessor
	 * lookup values and the current predecessor commit on all of its branches. In addition sets the
	 * AssociatedMethodInfo from the last update commit so the descriptor and method are updated and semantically match
	 * each other
	 *
	 * @param oldMethodLastTestedIndexes the last tested index indexed at all parents of the current commit
	 * @param methods                    the methods the metadata should be retrieved for
	 * @param branches                   a list of branch names, which is ordered to match the order of the indexes to
	 *                                   the related branch
	 * @return a mapping from branch names to the list of method timestamps on that branch
	 */
	private static Map<String, List<AssociatedMethodTestInfo>> getTestInfosOfPredecessors(
			List<MethodLastTestedIndex> oldMethodLastTestedIndexes, List<AssociatedMethodInfo> methods,
			List<String> branches, CommitDescriptor schedulingCommit,
			ExecuteInParallelBatchesFunction executeInParallelBatchesExecutor)
			throws StorageException, ExecutionException {
		Map<String, List<AssociatedMethodTestInfo>> timestampsForMethodKeys = new HashMap<>();
		// Index i selects both the branch and its parent's last tested index, so both lists must
		// have the same length and order.
		for (int i = 0; i < branches.size(); i++) {
			Map<MethodLocation, AssociatedMethodInfo> predecessorsToMethodsMap = getPredecessorsOnBranch(methods,
					branches.get(i), schedulingCommit);
			List<AssociatedMethodTestInfo> predecessorTimestampsAndUpdateKey = getPredecessorTimestampsAndUpdateKey(
					predecessorsToMethodsMap, oldMethodLastTestedIndexes.get(i), executeInParallelBatchesExecutor);
			timestampsForMethodKeys.put(branches.get(i), predecessorTimestampsAndUpdateKey);
		}
		return timestampsForMethodKeys;
	}

	/**
	 * Retrieves the persisted test infos that correspond to the predecessors in the given
	 * predecessorsToMethodsMap(contains mappings from predecessor location to updated method in the scheduling commit
	 * path). If no test info is found for a predecessor, no mapping is created.
	 *
	 * @param predecessorsToMethodsMap A mapping from the predecessor commit coordinates to the associated method info
	 *                                 (where the methods keys are in the scheduling commit path)
	 * @return The now updated AssociatedMethodTestInfo (where the methods keys are in the scheduling commit path) for
	 * each predecessor on the current branch
	 */
	private static List<AssociatedMethodTestInfo> getPredecessorTimestampsAndUpdateKey(
			Map<MethodLocation, AssociatedMethodInfo> predecessorsToMethodsMap,
			MethodLastTestedIndex oldMethodLastTestedIndex,
			ExecuteInParallelBatchesFunction executeInParallelBatchesExecutor)
			throws StorageException, ExecutionException {
		// The batches run in parallel and all add to this list, hence the synchronized wrapper;
		// the order of the result is therefore not defined.
		List<AssociatedMethodTestInfo> timestampsForMethodKeys = Collections.synchronizedList(new ArrayList<>());
		executeInParallelBatchesExecutor.executeParallelBatches(new ArrayList<>(predecessorsToMethodsMap.keySet()),
				methodLocations -> {
					for (AssociatedMethodTestInfo timestamp : oldMethodLastTestedIndex.getTimestampsForMethodKeys(
							methodLocations)) {
						// Test infos come back keyed by predecessor location, so the map
						// translates them back to the method as it is in the scheduling commit.
						AssociatedMethodInfo method = predecessorsToMethodsMap.get(timestamp.getLocation());
						AssociatedMethodTestInfo updatedMethodTimestamp = timestamp.withAssociatedMethod(method);
						timestampsForMethodKeys.add(updatedMethodTimestamp);
					}
				}, 100);
		return timestampsForMethodKeys;
	}

	/**
	 * Retrieves the predecessor methods for every method on the corresponding branch for each entry in the methods
	 * list.
	 *
	 * @return the predecessors mapped to the AssociatedMethodInfo with the method key adjusted for the scheduling
	 * commit for each method
	 */
	private static Map<MethodLocation, AssociatedMethodInfo> getPredecessorsOnBranch(
			List<AssociatedMethodInfo> methods, String branch, CommitDescriptor schedulingCommit) {
		Map<MethodLocation, AssociatedMethodInfo> predecessors = new HashMap<>();
		for (AssociatedMethodInfo method : methods) {
			Pair<CommitDescriptor, String> predecessorInBranch = method.extractPredecessorInBranch(branch);
			// The predecessor key is used only if the method's info was last updated at the
			// scheduling commit; otherwise the method is unchanged there and its own key still
			// locates it in the parent index.
			if (predecessorInBranch != null && method.getLastInfoUpdateCommit().equals(schedulingCommit)) {
				predecessors.put(MethodLocation.fromIndexKey(predecessorInBranch.getSecond()), method);
			} else {
				predecessors.put(MethodLocation.fromIndexKey(method.getKey()), method);
			}
		}
		return predecessors;
	}

	/**
	 * Writes the updated test infos to the test info index and adjusts the corresponding partition infos so that these
	 * updated infos are likely to be processed in the next execution
	 *
	 * @param updatedTestInfos list of test infos containing the ones with adjusted method keys and the ones where the
	 *                         test targets increased
	 */
	private static void storeUpdatedTestInfos(MethodLastTestedIndex newMethodLastTestedIndex,
			List<AssociatedMethodTestInfo> updatedTestInfos, long currentTimestamp) throws StorageException {
		// Several infos may share partition, path and region; CommitDescriptor::max keeps the
		// greatest commit so only one last tested value is written per key.
		Map<MethodLastTestedIndex.AccessKey, CommitDescriptor> maxima = updatedTestInfos.stream()
				.collect(Collectors.toMap(
						info -> new MethodLastTestedIndex.AccessKey(info.getPartition(), info.getUniformPath(),
								info.getAssociatedRegion()),
						AssociatedMethodTestInfo::getCommit, CommitDescriptor::max));

		PairList<MethodLastTestedIndex.AccessKey, CommitDescriptor> lastTestedTimestamps = new PairList<>(maxima);
		newMethodLastTestedIndex.setLastTestedTimestamps(lastTestedTimestamps, currentTimestamp);

		// Adjust the partition info for the new test info
		Map<String, CommitDescriptor> partitionLastUpdates = newMethodLastTestedIndex.getPartitionToLastUpdateMap();
		for (AssociatedMethodTestInfo updatedTestInfo : updatedTestInfos) {
			// A partition's last update only moves forward: it is replaced only when this info's
			// timestamp is newer than the stored one.
			if (partitionLastUpdates.containsKey(updatedTestInfo.getPartition())
					&& partitionLastUpdates.get(
					updatedTestInfo.getPartition()).getTimestamp() >= updatedTestInfo.getTimestamp()) {
				// Nothing needs to be adjusted, we already have a later time information
				continue;
			}
			partitionLastUpdates.put(updatedTestInfo.getPartition(), updatedTestInfo.getCommit());
		}
		newMethodLastTestedIndex.setPartitionsLastUpdated(PairList.fromMap(partitionLastUpdates));
	}

	private static void updateNewlyCoveredMethods(CommitDescriptor schedulingCommit,
			NewlyCoveredMethodsIndex newlyCoveredMethodsIndex, ExtendedResourceTypeIndex extendedResourceTypeIndex,
			List<AssociatedMethodTestInfo> updatedTestInfos, MethodInfoIndex methodInfoIndex)
			throws StorageException {
		PairList<String, OffsetBasedRegion> uniformPathsAndRegions = new PairList<>(updatedTestInfos.size());
		for (AssociatedMethodTestInfo testInfo : updatedTestInfos) {
			uniformPathsAndRegions.add(testInfo.getUniformPath(), testInfo.getAssociatedRegion());
		}
		Map<MethodLocation, MethodInfo> result = methodInfoIndex.getMethodInfoMapForExactPaths(uniformPathsAndRegions);

		// Test code paths are resolved once for all distinct paths instead of per test info.
		Set<String> testCodePaths = extendedResourceTypeIndex.getTestCodePaths(
				updatedTestInfos.stream().map(AssociatedMethodTestInfo::getUniformPath).distinct().toList());

		Map<String, List<MethodLocation>> newlyCoveredMethodsByPartition = new HashMap<>();
		for (AssociatedMethodTestInfo testInfo : updatedTestInfos) {
			MethodLocation methodLocation = testInfo.getLocation();
			MethodInfo methodInfo = result.get(methodLocation);
			if (methodInfo == null) {
				LOGGER.error("Could not find method info for region " + methodLocation + " at " + schedulingCommit);
				continue;
			}
			// Only methods tested after their last change and relevant for the tga treemap count as newly covered
			if (testInfo.getTimestamp() > methodInfo.getLastChangedTimestamp() && methodInfo.isRelevantForTgaTreemap(
					testCodePaths.contains(methodLocation.getUniformPath()))) {
				String partition = testInfo.getPartition();
				newlyCoveredMethodsByPartition.putIfAbsent(partition, new ArrayList<>());
				newlyCoveredMethodsByPartition.get(partition).add(methodLocation);
			}
		}
		// The same set is stored under both types, so methods covered in this merge count as
		// executed and as executed after change.
		newlyCoveredMethodsIndex.storeMethodsAsNewlyCovered(schedulingCommit, newlyCoveredMethodsByPartition,
				NewlyCoveredMethodsIndex.ENewlyCoveredType.EXECUTED);
		newlyCoveredMethodsIndex.storeMethodsAsNewlyCovered(schedulingCommit, newlyCoveredMethodsByPartition,
				NewlyCoveredMethodsIndex.ENewlyCoveredType.EXECUTED_AFTER_CHANGE);
	}

	/**
	 * Tries to retrieve the test target commit for the method that we want to do coverage transfer for by doing the
	 * following checks:
	 * <p>
	 * 1. Check if the predecessor on the branch has a last change timestamp that is not newer than the test timestamp.
	 * 2. Check if the test timestamp is not after the parent commit or still within the merge window.
	 *
	 * @param testInfo      contains the current test target commit for this method
	 * @param methodInfo    the method to get the test target for on a different branch
	 * @return the found test origin commit for the predecessor key OR the test target commit, or empty if no commit
	 * can be used
	 */
	private static Optional<CommitDescriptor> retrieveTestOriginCommitOnBranch(String branch,
			AssociatedMethodTestInfo testInfo, AssociatedMethodInfo methodInfo, long parentCommitTimestamp,
			Map<String, CommitDescriptor> currentMethodKeyToOriginCommitLookup) {
		long lastChangeTimestampOfPredecessorOnBranch = getLastChangeTimestampForPredecessorOnBranch(branch,
				methodInfo);
		// -1 means the method has no semantically equivalent predecessor on this branch, so
		// nothing can be transferred.
		if (lastChangeTimestampOfPredecessorOnBranch == -1) {
			return Optional.empty();
		}

		// We can only use the last tested timestamp of a method if it is not older than the last change of the
		// predecessor on the currently processed different branch
		long testTimestamp = testInfo.getTimestamp();
		if (testTimestamp < lastChangeTimestampOfPredecessorOnBranch) {
			return Optional.empty();
		}

		// Tests after the parent commit are only used if they are still within the merge window
		if (testTimestamp > parentCommitTimestamp && !CommitDescriptorMerger.isInMergeWindow(
				testTimestamp - parentCommitTimestamp)) {
			return Optional.empty();
		}

		Pair<CommitDescriptor, String> predecessorInBranchWithKey = methodInfo.extractPredecessorInBranch(branch);
		if (predecessorInBranchWithKey == null) {
			// Not expected here, but if so, log it and handle it by doing nothing
			LOGGER.error("Could not find a predecessor for " + methodInfo + " on branch " + branch + " for commit "
					+ methodInfo.getLastInfoUpdateCommit());
			return Optional.empty();
		}
		String methodKeyOfPredecessorInBranch = predecessorInBranchWithKey.getSecond();

		CommitDescriptor testTargetCommit = testInfo.getCommit();
		// A stored origin for the predecessor key wins over the test target, so chains of
		// transfers keep pointing at the commit where coverage first came from.
		CommitDescriptor testOriginCommit = currentMethodKeyToOriginCommitLookup.get(methodKeyOfPredecessorInBranch);
		if (testOriginCommit != null) {
			return Optional.of(testOriginCommit);
		}
		return Optional.of(testTargetCommit);
	}

	/**
	 * Gets the last change timestamp of the semantically equivalent predecessor of the method on the provided branch
	 *
	 * @return -1 if the branch is not represented in the semantically equivalent predecessor commits, else the last
	 * change timestamp of the method on the corresponding branch
	 */
	private static long getLastChangeTimestampForPredecessorOnBranch(String branch, AssociatedMethodInfo methodInfo) {
		long lastChangeTimestamp = -1;
		for (CommitDescriptor commit : methodInfo.getSemanticallyEquivalentPredecessorCommits()) {
			// Among several equivalent predecessors on the branch, the one from the latest commit
			// decides; the -1 check lets the first match be taken.
			if (commit.getBranchName().equals(branch) && (lastChangeTimestamp == -1
					|| lastChangeTimestamp < commit.getTimestamp())) {
				lastChangeTimestamp = methodInfo.getLastChangeTimestampForPredecessorCommit(commit);
			}
		}
		return lastChangeTimestamp;
	}

}
