package com.melnevo.index.testgap;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.concurrency.ExecuteInParallelBatchesFunction;
import com.melnevo.core.runtime.impl.scheduling.CommitDescriptorMerger;
import com.melnevo.index.base.MergeCommitAnalysisStepBase;
import com.melnevo.index.repository.CommitResolutionException;
import com.melnevo.index.resource.CodeScopesMappingIndex;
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
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * On a merge commit, transfers the test information of the parent branches onto the merge commit, stores it in the
 * {@link MethodLastTestedIndex} and writes information on newly covered methods for the Test Gap Treemap.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class TestGapInfoMerger extends MergeCommitAnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@StepParameterObject
	private final TestInfoProcessorParameters parameters = new TestInfoProcessorParameters();

	@Override
	protected void processMergeCommit() throws Exception {
		// Nothing is written when coverage merging is switched off or when no parent partition
		// exists, so no merged test info or newly covered method entries come into being for this
		// commit.
		if (EFeatureToggle.DISABLE_COVERAGE_MERGING.isEnabled() || !parameters.anyParentPartitionExists()) {
			return;
		}

		// Merge processing needs the parent list, so the scheduling commit has to be a
		// ParentedCommitDescriptor; the checked cast fails fast if it isn't.
		ParentedCommitDescriptor schedulingCommit = (ParentedCommitDescriptor) CCSMAssert
				.checkedCast(getSchedulingCommit(), ParentedCommitDescriptor.class);
		List<CommitDescriptor> parentCommits = schedulingCommit.getParentCommits();
		// Distinct branch names, in parent order. Index i here has to line up with the i-th old
		// last-tested index and with the branch index used for semantically equivalent
		// predecessors. Two parents on the same branch collapse into one entry.
		List<String> branches = CollectionUtils.mapDistinct(parentCommits, CommitDescriptor::getBranchName);

		List<AssociatedMethodInfo> methodInfos = getAllMethodInfos(schedulingCommit, parameters);
		Map<String, List<AssociatedMethodTestInfo>> testInfosPerBranch = getTestInfosOfPredecessors(
				parameters.getOldLastTestedIndexes(), methodInfos, branches, schedulingCommit,
				this::executeInParallelBatches);
		// Collectors.toMap with no merge function throws IllegalStateException if two parents
		// share a branch name. That differs from the deduplication in mapDistinct above.
		Map<String, Long> parentCommitTimestampsPerBranch = getParentCommitTimestampsPerBranch(parentCommits);
		// Coverage is transferred only after the predecessor test infos of every branch are
		// loaded, because the transfer starts from all of them.
		List<AssociatedMethodTestInfo> updatedTestInfos = transferCoverageAlongSemanticallyEquivalentEdges(
				schedulingCommit, branches, testInfosPerBranch, methodInfos, parameters.getMergedTestInfoIndex(),
				parentCommitTimestampsPerBranch);

		// Storing has to come before the newly covered update. Both use the same list, including
		// the infos that were re-targeted onto the merge commit.
		storeUpdatedTestInfos(parameters.getNewLastTestedIndex(), updatedTestInfos);

		updateNewlyCoveredMethods(schedulingCommit, parameters.getNewlyCoveredMethodsIndex(),
				parameters.getExtendedResourceTypeIndex(), updatedTestInfos, parameters.getMethodInfoIndex(),
				parameters.getCodeScopesMappingIndex(), parameters.getTgaEnablementPerCodeScope());
	}

	/**
	 * Maps each parent's branch to that parent's commit timestamp. The merge window check later
	 * measures test timestamps against this value.
	 */
	private static Map<String, Long> getParentCommitTimestampsPerBranch(List<CommitDescriptor> parentCommits) {
		return parentCommits.stream()
				.collect(Collectors.toMap(CommitDescriptor::getBranchName, CommitDescriptor::getTimestamp));
	}

	private static List<AssociatedMethodTestInfo> transferCoverageAlongSemanticallyEquivalentEdges(
			CommitDescriptor schedulingCommit, List<String> branches,
			Map<String, List<AssociatedMethodTestInfo>> testInfosPerBranch, List<AssociatedMethodInfo> methodInfos,
			MergedTestInfoIndex mergedTestInfoIndex, Map<String, Long> parentCommitTimestampsPerBranch)
			throws StorageException {

		// Starts with the predecessor infos of every branch unchanged. Transferred infos are
		// appended after them, so the list can hold several entries for one location;
		// storeUpdatedTestInfos reduces them with max.
		List<AssociatedMethodTestInfo> allTestInfos = new ArrayList<>();
		for (List<AssociatedMethodTestInfo> testInfos : testInfosPerBranch.values()) {
			allTestInfos.addAll(testInfos);
		}

		for (int branchIndex = 0; branchIndex < branches.size(); branchIndex++) {
			String branch = branches.get(branchIndex);
			// The scheduling commit's own branch is the first parent's line, so its coverage is
			// already in allTestInfos and needs no transfer.
			if (branch.equals(schedulingCommit.getBranchName())) {
				// Don't process coverage transfer for the branch of the scheduling commit
				continue;
			}
			Map<MethodLocation, AssociatedMethodTestInfo> latestTestInfoByLocation = getLatestTestInfoByLocation(
					testInfosPerBranch.get(branch));
			Map<CommitDescriptor, List<AssociatedMethodInfo>> testOriginCommitToMethodInfo = getTestOriginCommitToMethodInfoMap(
					branchIndex, methodInfos, mergedTestInfoIndex,
					parentCommitTimestampsPerBranch.get(branch).longValue(), latestTestInfoByLocation);
			allTestInfos.addAll(createNewTestInfosFromBranch(schedulingCommit, mergedTestInfoIndex,
					testOriginCommitToMethodInfo, latestTestInfoByLocation));
		}

		return allTestInfos;
	}

	/**
	 * When a branch yields several infos for one location, keeps the greatest according to the
	 * infos' natural ordering.
	 */
	private static @NonNull Map<MethodLocation, AssociatedMethodTestInfo> getLatestTestInfoByLocation(
			List<AssociatedMethodTestInfo> testInfos) {
		Map<MethodLocation, AssociatedMethodTestInfo> latestTestInfoByLocation = new HashMap<>();
		for (AssociatedMethodTestInfo info : testInfos) {
			latestTestInfoByLocation.merge(info.getLocation(), info,
					(existing, candidate) -> ObjectUtils.max(existing, candidate));
		}
		return latestTestInfoByLocation;
	}

	/**
	 * Builds a map from test origin commit to methodinfo for given branch index. Filters out methods where the test
	 * details are too old. Also filters out methods where the semantic predecessor on the branch index cannot be found.
	 */
	private static Map<CommitDescriptor, List<AssociatedMethodInfo>> getTestOriginCommitToMethodInfoMap(
			int branchIndex, List<AssociatedMethodInfo> methodInfos, MergedTestInfoIndex mergedTestInfoIndex,
			long parentCommitTimestamp,
			Map<MethodLocation, AssociatedMethodTestInfo> latestTestInfoByLocation) throws StorageException {
		Map<CommitDescriptor, List<AssociatedMethodInfo>> testOriginCommitToMethodInfo = new HashMap<>();

		// Only methods that really changed since their predecessor, and that have a test info on
		// this branch, are considered. They are grouped by the commit of that test info so the
		// origin mapping is read from the index once per commit instead of once per method.
		Map<CommitDescriptor, List<AssociatedMethodInfo>> relevantMethodInfos = methodInfos.stream()
				.filter(MethodInfo::hadARealChangeSinceItsPredecessor)
				.filter(methodInfo -> latestTestInfoByLocation.containsKey(methodInfo.getLocation()))
				.collect(Collectors.groupingBy(methodInfo -> latestTestInfoByLocation.get(methodInfo.getLocation())
						.getCommit()));

		for (Map.Entry<CommitDescriptor, List<AssociatedMethodInfo>> associatedMethodInfosByLatestTestInfoCommit : relevantMethodInfos
				.entrySet()) {
			// Holds the test origins stored for the methods of that commit. A method that already
			// got its coverage through an earlier merge keeps pointing at its first origin, so
			// repeated merges don't re-root it.
			Map<String, CommitDescriptor> currentMethodKeyToOriginCommitLookup = mergedTestInfoIndex
					.getMethodKeyToTestOriginCommitMapping(associatedMethodInfosByLatestTestInfoCommit.getKey());
			for (AssociatedMethodInfo methodInfo : associatedMethodInfosByLatestTestInfoCommit.getValue()) {
				AssociatedMethodTestInfo latestTestInfo = latestTestInfoByLocation.get(methodInfo.getLocation());
				Optional<CommitDescriptor> optionalTestOriginCommit = retrieveTestOriginCommitOnBranch(branchIndex,
						latestTestInfo, methodInfo, parentCommitTimestamp, currentMethodKeyToOriginCommitLookup);

				// no test origin commit means there is no coverage to transfer for this method
				if (optionalTestOriginCommit.isEmpty()) {
					continue;
				}

				CommitDescriptor testOriginCommit = optionalTestOriginCommit.get();

				// After computeIfAbsent the list is present, so the following get never returns
				// null.
				testOriginCommitToMethodInfo.computeIfAbsent(testOriginCommit, x -> new ArrayList<>());
				testOriginCommitToMethodInfo.get(testOriginCommit).add(methodInfo);
			}
		}

		return testOriginCommitToMethodInfo;
	}

	/**
	 * Creates test info entries on the scheduling commit for the transferred methods and stores their test origins in
	 * the index.
	 */
	private static List<AssociatedMethodTestInfo> createNewTestInfosFromBranch(CommitDescriptor schedulingCommit,
			MergedTestInfoIndex mergedTestInfoIndex,
			Map<CommitDescriptor, List<AssociatedMethodInfo>> testOriginCommitToMethodInfo,
			Map<MethodLocation, AssociatedMethodTestInfo> latestTestInfoByLocation) throws StorageException {
		List<AssociatedMethodTestInfo> updatedTestInfos = new ArrayList<>();

		// Keyed by method key. A method listed under several origins keeps the last one the loop
		// puts, and that order follows HashMap iteration.
		Map<String, CommitDescriptor> methodKeysToTestOrigins = new HashMap<>();

		for (CommitDescriptor testOriginCommit : testOriginCommitToMethodInfo.keySet()) {
			List<AssociatedMethodInfo> methodInfosForTestOriginCommit = testOriginCommitToMethodInfo
					.get(testOriginCommit);
			for (AssociatedMethodInfo methodInfo : methodInfosForTestOriginCommit) {
				AssociatedMethodTestInfo latestTestInfo = latestTestInfoByLocation.get(methodInfo.getLocation());
				updatedTestInfos.add(latestTestInfo.withAssociatedMethodAndCommit(methodInfo, schedulingCommit));

				methodKeysToTestOrigins.put(methodInfo.getKey(), testOriginCommit);
			}
		}

		// When nothing was transferred, skipping the write leaves no empty origin entry for the
		// commit.
		if (!methodKeysToTestOrigins.isEmpty()) {
			mergedTestInfoIndex.setTestOriginsForCommit(schedulingCommit, methodKeysToTestOrigins);
		}
		return updatedTestInfos;
	}

	private static List<AssociatedMethodInfo> getAllMethodInfos(ParentedCommitDescriptor schedulingCommit,
			TestInfoProcessorParameters parameters) throws StorageException, CommitResolutionException {
		// Files are loaded if methods were added, changed or deleted there.
		Set<String> uniformPathsToLoadMethodInfosFrom = new HashSet<>(
				MethodInfoIndex.getUniformPathsFromDelta(parameters.getMethodInfoDelta().getAllKeysAsStrings()));

		List<ParentedCommitDescriptor> commitsToBeMerged = TestDeltaCalculator
				.getUnmergedCommits(schedulingCommit, parameters.getCommitDescriptorIndex());
		// Files holding methods newly executed on the commits being merged in are added as well,
		// so their coverage can be transferred even though the merge didn't touch them.
		Set<String> filesWithNewlyCoveredMethods = parameters.getNewlyCoveredMethodsIndex()
				.getUniformPathsWithNewlyCoveredMethodsInCommits(commitsToBeMerged,
						NewlyCoveredMethodsIndex.ENewlyCoveredType.EXECUTED);

		uniformPathsToLoadMethodInfosFrom.addAll(filesWithNewlyCoveredMethods);
		List<String> uniformPaths = new ArrayList<>(uniformPathsToLoadMethodInfosFrom);
		List<AssociatedMethodInfo> methodInfos = parameters.getMethodInfoIndex()
				.getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(uniformPaths);
		return methodInfos;
	}

	/**
	 * Retrieves per branch the test infos of the methods' predecessors on that branch, associated with the current
	 * methods.
	 */
	private static Map<String, List<AssociatedMethodTestInfo>> getTestInfosOfPredecessors(
			List<MethodLastTestedIndex> oldMethodLastTestedIndexes, List<AssociatedMethodInfo> methods,
			List<String> branches, CommitDescriptor schedulingCommit,
			ExecuteInParallelBatchesFunction executeInParallelBatchesExecutor)
			throws StorageException, ExecutionException {

		Map<String, List<AssociatedMethodTestInfo>> timestampsForMethodKeys = new HashMap<>();

		// branches.get(i) pairs with oldMethodLastTestedIndexes.get(i). Both lists have to keep
		// the same parent order.
		for (int i = 0; i < branches.size(); i++) {
			// get the method infos with the locations of their predecessors on the branch and the
			// timestamps stored for these predecessor locations
			Map<MethodLocation, AssociatedMethodInfo> predecessorsToMethodsMap = getPredecessorsOnBranch(methods,
					branches.get(i), schedulingCommit);
			List<AssociatedMethodTestInfo> predecessorTimestampsAndUpdateKey = getPredecessorTimestampsAndUpdateKey(
					predecessorsToMethodsMap, oldMethodLastTestedIndexes.get(i), executeInParallelBatchesExecutor);
			timestampsForMethodKeys.put(branches.get(i), predecessorTimestampsAndUpdateKey);
		}

		return timestampsForMethodKeys;
	}

	/**
	 * Retrieve the latest timestamp the methods were tested at on the given side of the merge commit edges.
	 *
	 * @param predecessorsToMethodsMap
	 *            mapping locations to their corresponding method at the last scheduled respectively merged commit.
	 */
	private static List<AssociatedMethodTestInfo> getPredecessorTimestampsAndUpdateKey(
			Map<MethodLocation, AssociatedMethodInfo> predecessorsToMethodsMap,
			MethodLastTestedIndex oldMethodLastTestedIndex,
			ExecuteInParallelBatchesFunction executeInParallelBatchesExecutor) throws StorageException, ExecutionException {
		// Parallel batches add to this list at the same time, so it has to be synchronized. Entry
		// order is therefore not deterministic.
		List<AssociatedMethodTestInfo> timestampsForMethodKeys = Collections
				.synchronizedList(new ArrayList<>());
		executeInParallelBatchesExecutor.executeParallelBatches(new ArrayList<>(predecessorsToMethodsMap.keySet()),
				given -> {
					for (AssociatedMethodTestInfo timestamp : oldMethodLastTestedIndex
							.getTimestampsForMethodKeys(given)) {
						// The index is queried with predecessor locations, so the timestamp is
						// rebound onto the current method that the location maps to.
						AssociatedMethodInfo method = predecessorsToMethodsMap.get(timestamp.getLocation());
						AssociatedMethodTestInfo updatedMethodTimestamp = timestamp.withAssociatedMethod(method);
						timestampsForMethodKeys.add(updatedMethodTimestamp);
					}
				}, 100);
		return timestampsForMethodKeys;
	}

	private static Map<MethodLocation, AssociatedMethodInfo> getPredecessorsOnBranch(
			List<AssociatedMethodInfo> methods, String branch, CommitDescriptor schedulingCommit) {
		Map<MethodLocation, AssociatedMethodInfo> predecessors = new HashMap<>();
		for (AssociatedMethodInfo method : methods) {
			Pair<CommitDescriptor, String> predecessorInBranch = method.extractPredecessorInBranch(branch);
			// A recorded predecessor only counts if the method info was updated on this very merge
			// commit. Otherwise it would belong to an older commit and the current key is the
			// right lookup.
			if (predecessorInBranch == null || !method.getLastInfoUpdateCommit().equals(schedulingCommit)) {
				// if there is no predecessor on the branch or the method info was not updated
				// on the scheduling commit, we just want the current location and current
				// method
				predecessors.put(MethodLocation.fromIndexKey(method.getKey()), method);
			} else {
				// if we actually have a predecessor on the branch,
				// then get the method key from this mapping
				predecessors.put(MethodLocation.fromIndexKey(predecessorInBranch.getSecond()), method);
			}
		}
		return predecessors;
	}

	/**
	 * Stores the latest test commit per partition and method region of the given test infos in the given index.
	 */
	private static void storeUpdatedTestInfos(MethodLastTestedIndex newMethodLastTestedIndex,
			List<AssociatedMethodTestInfo> updatedTestInfos) throws StorageException {

		// max in case we transferred the test origin onto the merge commit
		Map<MethodLastTestedIndex.AccessKey, CommitDescriptor> maxima = updatedTestInfos.stream()
				.collect(Collectors.toMap(info -> new MethodLastTestedIndex.AccessKey(info.getPartition(),
						info.getUniformPath(), info.getAssociatedRegion()),
						AssociatedMethodTestInfo::getCommit, CommitDescriptor::max));
		// The AccessKey of partition, path and region is unique within the map. Duplicates were
		// reduced to the later commit by CommitDescriptor::max.
		PairList<MethodLastTestedIndex.AccessKey, CommitDescriptor> lastTestedTimestamps = new PairList<>(maxima);
		newMethodLastTestedIndex.setLastMergedTimestamps(lastTestedTimestamps);
	}

	/**
	 * Update newly covered methods. Marks the methods of the given test infos as newly covered in the scheduling commit
	 * if they were tested after their last change and are relevant for the Test Gap treemap.
	 */
	private static void updateNewlyCoveredMethods(CommitDescriptor schedulingCommit,
			NewlyCoveredMethodsIndex newlyCoveredMethodsIndex, ExtendedResourceTypeIndex extendedResourceTypeIndex,
			List<AssociatedMethodTestInfo> updatedTestInfos, MethodInfoIndex methodInfoIndex,
			CodeScopesMappingIndex codeScopeMappingIndex, CodeScopeAware<Boolean> tgaEnablementPerCodeScope)
			throws StorageException {

		PairList<String, OffsetBasedRegion> uniformPathsAndRegions = new PairList<>(updatedTestInfos.size());
		for (AssociatedMethodTestInfo testInfo : updatedTestInfos) {
			uniformPathsAndRegions.add(testInfo.getUniformPath(), testInfo.getAssociatedRegion());
		}

		// Method infos are looked up again at the merge commit so the test timestamp can be
		// compared with each method's last change.
		Map<MethodLocation, MethodInfo> result = methodInfoIndex.getMethodInfoMapForExactPaths(uniformPathsAndRegions);
		List<String> uniformPaths = updatedTestInfos.stream().map(AssociatedMethodTestInfo::getUniformPath)
				.distinct().toList();
		Set<String> testCodePaths = extendedResourceTypeIndex
				.getTestCodePaths(uniformPaths);

		TestGapEnablementChecker tgaEnablementChecker = new TestGapEnablementChecker(
				UniformPathCompatibilityUtil.convertCollection(uniformPaths),
				codeScopeMappingIndex, tgaEnablementPerCodeScope);

		Map<String, List<MethodLocation>> newlyCoveredMethodsByPartition = new HashMap<>();
		for (AssociatedMethodTestInfo testInfo : updatedTestInfos) {
			MethodLocation methodLocation = testInfo.getLocation();
			MethodInfo methodInfo = result.get(methodLocation);
			// A test info whose region has no method info at this commit is logged and skipped
			// rather than failing the whole merge.
			if (methodInfo == null) {
				LOGGER.error("Could not find method info for region " + methodLocation + " at "
						+ schedulingCommit);
				continue;
			}

			// Strictly later only: a test with the same timestamp as the last change doesn't count
			// as covering it.
			if (testInfo.getTimestamp() > methodInfo.getLastChangedTimestamp()
					&& methodInfo.isRelevantForTgaTreemap(testCodePaths.contains(methodLocation.getUniformPath()),
							tgaEnablementChecker.isTgaEnabled(
									UniformPathCompatibilityUtil.convert(methodLocation.getUniformPath())))) {
				String partition = testInfo.getPartition();
				newlyCoveredMethodsByPartition.putIfAbsent(partition, new ArrayList<>());
				newlyCoveredMethodsByPartition.get(partition).add(methodLocation);
			}
		}

		// We don't want to distinguish between executed now and executed after a change
		// for the commit that changed the method (since all of its last executed will
		// also be after the change).
		newlyCoveredMethodsIndex.storeMethodsAsNewlyCovered(schedulingCommit, newlyCoveredMethodsByPartition,
				NewlyCoveredMethodsIndex.ENewlyCoveredType.EXECUTED);
		newlyCoveredMethodsIndex.storeMethodsAsNewlyCovered(schedulingCommit, newlyCoveredMethodsByPartition,
				NewlyCoveredMethodsIndex.ENewlyCoveredType.EXECUTED_AFTER_CHANGE);
	}

	/**
	 * Retrieves the test origin commit whose coverage is transferred onto the scheduling commit, or an empty optional
	 * if no coverage is to be transferred.
	 */
	private static Optional<CommitDescriptor> retrieveTestOriginCommitOnBranch(int branchIndex,
			AssociatedMethodTestInfo testInfo, AssociatedMethodInfo methodInfo, long parentCommitTimestamp,
			Map<String, CommitDescriptor> currentMethodKeyToOriginCommitLookup) {
		Optional<Pair<String, Long>> lastChangeTimestampAndBranchOfPredecessor = getLastChangeTimestampForPredecessorOnBranch(
				branchIndex, methodInfo);

		if (lastChangeTimestampAndBranchOfPredecessor.isEmpty()) {
			return Optional.empty();
		}

		// Tests older than the predecessor's last change on that branch covered an earlier version
		// and aren't transferred.
		long lastChangeTimestampOfPredecessorOnBranch = lastChangeTimestampAndBranchOfPredecessor.get().getSecond();

		long testTimestamp = testInfo.getTimestamp();
		if (testTimestamp < lastChangeTimestampOfPredecessorOnBranch) {
			return Optional.empty();
		}

		// Tests executed after the parent commit are only transferred if they lie within
		// the merge window.
		if (testTimestamp > parentCommitTimestamp
				&& !CommitDescriptorMerger.isInMergeWindow(testTimestamp - parentCommitTimestamp)) {
			return Optional.empty();
		}

		String lastChangeBranch = lastChangeTimestampAndBranchOfPredecessor.get().getFirst();
		Pair<CommitDescriptor, String> predecessorInBranchWithKey = methodInfo
				.extractPredecessorInBranch(lastChangeBranch);
		if (predecessorInBranchWithKey == null) {
			LOGGER.error("Could not find a predecessor for " + methodInfo + " on branch " + lastChangeBranch
					+ " for commit " + methodInfo.getLastInfoUpdateCommit());
			return Optional.empty();
		}

		String methodKeyOfPredecessorInBranch = predecessorInBranchWithKey.getSecond();

		CommitDescriptor testTargetCommit = testInfo.getCommit();
		// An origin already recorded for the predecessor key wins. Only without one does the test
		// info's own commit become the origin.
		CommitDescriptor testOriginCommit = currentMethodKeyToOriginCommitLookup.get(methodKeyOfPredecessorInBranch);
		if (testOriginCommit != null) {
			return Optional.of(testOriginCommit);
		}
		return Optional.of(testTargetCommit);
	}

	/**
	 * Returns the branch and the last change timestamp of the method's semantically equivalent predecessor for the
	 * given branch index, if there is such a predecessor.
	 */
	private static Optional<Pair<String, Long>> getLastChangeTimestampForPredecessorOnBranch(int branchIndex,
			AssociatedMethodInfo methodInfo) {
		Optional<CommitDescriptor> parentOnSemanticallyEquivalentEdge = methodInfo
				.getSemanticallyEquivalentPredecessorCommitForBranchIndex(branchIndex);
		// The branch is taken from the predecessor commit and can differ from
		// branches.get(branchIndex).
		return parentOnSemanticallyEquivalentEdge.map(commit -> new Pair<>(commit.getBranchName(),
				methodInfo.getLastChangeTimestampForPredecessorCommit(commit)));
	}
}
