/*
 * Turns stored method infos into UnassessedTestGapData ready for coverage assessment. Methods are
 * first filtered by code-scope enablement and by a MethodInfoFilter that is told whether each
 * method lives in test code. Then each remaining method gets a last tested timestamp, either the
 * newest matching test info in the given partitions or a single test's timestamp, plus a
 * cross-annotation flag. A separate helper narrows method infos to those changed on a source
 * branch relative to its merge base.
 */
package com.melnevo.index.testgap.index;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.resource.CodeScopesMappingIndex;
import com.melnevo.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTestInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.TestGapEnablementChecker;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.index.UnassessedTestGapData.UnassessedMethodData;
import com.melnevo.index.testgap.query.MethodInfoFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

public class DataRetrieverUtils {

	/**
	 * Creates {@link UnassessedTestGapData} to be assessed for coverage.
	 *
	 * @param allMethodsInfos All {@link AssociatedMethodInfo}s for which the {@link UnassessedMethodData} objects
	 *                        should be created.
	 */
	public static UnassessedTestGapData createUnassessedTestGapData(Collection<AssociatedMethodInfo> allMethodsInfos,
			List<String> partitions, CrossAnnotator crossAnnotator, TgaDataRetrieverIndexes dataRetrieverIndexes,
			MethodInfoFilter methodInfoFilter, TestInfoFilter testInfoFilter,
			CodeScopeAware<Boolean> tgaEnablementPerCodeScope) throws StorageException {
		// Filtering runs first so test infos are loaded only for methods that will be assessed.
		List<AssociatedMethodInfo> filteredMethodInfos =
				filterMethods(allMethodsInfos, methodInfoFilter, dataRetrieverIndexes.getExtendedResourceTypeIndex(),
						dataRetrieverIndexes.getCodeScopesMappingIndex(), tgaEnablementPerCodeScope);

		ListMap<MethodLocation, AssociatedMethodTestInfo> testInfoByMethodLocation =
				loadTestInfos(partitions, testInfoFilter, filteredMethodInfos,
						dataRetrieverIndexes.getMethodLastTestedIndex());

		UnassessedTestGapData result = new UnassessedTestGapData();
		for (AssociatedMethodInfo methodInfo : filteredMethodInfos) {
			MethodLocation methodLocation = methodInfo.getLocation();
			List<AssociatedMethodTestInfo> correspondingTestInfos =
					testInfoByMethodLocation.getCollection(methodLocation);

			// -1 marks "never tested" and is kept when no test info exists for the location.
			long lastTestedTimestamp = -1;
			if (correspondingTestInfos != null) {
				// The newest test info wins. For example, test infos with timestamps 100 and 250
				// give 250.
				lastTestedTimestamp = correspondingTestInfos.stream().mapToLong(AssociatedMethodTestInfo::getTimestamp)
						.max().orElse(-1);
			}

			// Every method triggers a cross-annotation check, which may walk predecessors in
			// storage.
			UnassessedMethodData methodData = new UnassessedMethodData(methodLocation, methodInfo.getCreationTimestamp(),
					methodInfo.getLastChangedTimestamp(), lastTestedTimestamp,
					crossAnnotator.isExecutedByCrossAnnotation(methodInfo), methodInfo.getMethodName(),
					methodInfo.getLastChangedInIssueId());
			result.addMethod(methodData);
		}

		return result;
	}

	/** Loads relevant test infos for the found method infos. */
	private static ListMap<MethodLocation, AssociatedMethodTestInfo> loadTestInfos(
			List<String> partitions, TestInfoFilter testInfoFilter, List<AssociatedMethodInfo> methodInfos,
			MethodLastTestedIndex methodLastTestedIndex
	) throws StorageException {
		// Only methods for which the TestInfoFilter needs test data are queried; the others find
		// no entry later and keep -1.
		Set<MethodLocation> methodLocationsForTestData = methodInfos.stream()
				.filter(testInfoFilter::assessmentRequiresTestInfo).map(AssociatedMethodInfo::getLocation)
				.collect(Collectors.toSet());
		List<AssociatedMethodTestInfo> testInfos = methodLastTestedIndex.getTestInfosForMethodLocationsInPartitions(
				partitions, methodLocationsForTestData);
		// A location can have several test infos, so they are grouped into lists per location.
		ListMap<MethodLocation, AssociatedMethodTestInfo> testInfoByMethodLocation = new ListMap<>();
		for (AssociatedMethodTestInfo testInfo : testInfos) {
			testInfoByMethodLocation.add(testInfo.getLocation(), testInfo);
		}
		return testInfoByMethodLocation;
	}

	/**
	 * Returns only the information of methods that should be assessed for coverage: methods of code scopes for which
	 * the Test Gap Analysis is disabled are left out.
	 */
	private static List<AssociatedMethodInfo> filterMethods(Collection<AssociatedMethodInfo> allMethodsInfos,
			MethodInfoFilter methodInfoFilter, ExtendedResourceTypeIndex extendedResourceTypeIndex,
			CodeScopesMappingIndex codeScopesMappingIndex, CodeScopeAware<Boolean> tgaEnablementPerCodeScope)
			throws StorageException {
		// The set removes duplicate paths of methods in the same file before the index queries.
		List<String> uniformPaths =
				new ArrayList<>(CollectionUtils.mapToSet(allMethodsInfos, AssociatedMethodInfo::getUniformPath));
		// Test code membership is computed once for all paths and passed to isRelevantMethod per
		// method.
		Set<String> testUniformPaths = extendedResourceTypeIndex.getTestCodePaths(uniformPaths);
		TestGapEnablementChecker tgaEnablementChecker = new TestGapEnablementChecker(
				UniformPathCompatibilityUtil.convertCollection(uniformPaths), codeScopesMappingIndex,
				tgaEnablementPerCodeScope);
		// A method must pass both the code-scope enablement check and the MethodInfoFilter; the
		// result list keeps the input order.
		return allMethodsInfos.stream()
				.filter(methodInfo -> tgaEnablementChecker
						.isTgaEnabled(UniformPathCompatibilityUtil.convert(methodInfo.getUniformPath())))
				.filter(
						methodInfo -> methodInfoFilter
								.isRelevantMethod(methodInfo,
										testUniformPaths.contains(methodInfo.getLocation().getUniformPath())))
				.toList();
	}

	/**
	 * Filters the given methods to the ones changed on the source branch. Methods whose last change is not one of the
	 * given source branch commits are only kept if their hash differs from the one at the merge base. Without a merge
	 * base, all methods are returned.
	 */
	public static List<AssociatedMethodInfo> filterAssociatedMethodInfosToChangesFromCurrentBranch(
			@Nullable List<CommitDescriptor> codeCommitsOfSourceBranch,
			@Nullable MethodInfoIndex mergeBaseMethodInfoIndex, List<String> uniformPaths,
			List<AssociatedMethodInfo> methodInfos)
			throws StorageException {

		// Both the source branch commits and the merge base index are needed; if either is null,
		// nothing is filtered.
		final boolean hasMergeBase = codeCommitsOfSourceBranch != null && mergeBaseMethodInfoIndex != null;

		if (!hasMergeBase) {
			return methodInfos;
		}

		Set<Long> timestampsOfSourceBranch =
				CollectionUtils.mapToSet(codeCommitsOfSourceBranch, CommitDescriptor::getTimestamp);

		// partitioningBy always yields both keys, so the get calls below never return null. The
		// true list holds methods whose last change timestamp equals that of a source branch
		// commit.
		Map<Boolean, List<AssociatedMethodInfo>> partitionedBySourceBranchCommits = methodInfos.stream()
				.collect(Collectors.partitioningBy(
						methodInfo -> timestampsOfSourceBranch.contains(methodInfo.getLastChangedTimestamp())));

		var methodsChangedInMergeCommits = partitionedBySourceBranchCommits.get(false);
		// When every method was last changed by a source branch commit, nothing needs comparing
		// with the merge base.
		if (methodsChangedInMergeCommits.isEmpty()) {
			return methodInfos;
		}

		var methodsChangedOnSourceBranch = partitionedBySourceBranchCommits.get(true);

		// Methods are identified by path plus hash, so a method counts as unchanged only if the
		// same file at the merge base holds an identical hash.
		Set<ImmutablePair<String, String>> methodHashesFromMergeBase =
				CollectionUtils.mapToSet(mergeBaseMethodInfoIndex
								.getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(uniformPaths),
						methodInfo -> new ImmutablePair<>(methodInfo.getUniformPath(), methodInfo.getHash())
				);
		// For example, with source commits at {100, 200}, a method last changed at 50 whose path
		// and hash match the merge base is removed, while one with a different hash stays.
		methodsChangedInMergeCommits.removeIf(
				methodInfo -> methodHashesFromMergeBase.contains(
						new ImmutablePair<>(methodInfo.getUniformPath(), methodInfo.getHash()))
		);

		// Methods changed on the source branch come first, followed by the surviving methods from
		// other commits.
		return CollectionUtils.unionList(methodsChangedOnSourceBranch, methodsChangedInMergeCommits);
	}

	/** Creates {@link UnassessedTestGapData} for a single test execution. */
	public static UnassessedTestGapData createUnassessedTestExecutionData(Collection<AssociatedMethodInfo> allMethods,
			List<MethodLocation> methodsExecutedByTest, long testTimestamp, CrossAnnotator crossAnnotator,
			ExtendedResourceTypeIndex extendedResourceTypeIndex, MethodInfoFilter methodInfoFilter,
			CodeScopesMappingIndex codeScopesMappingIndex, CodeScopeAware<Boolean> tgaEnablementPerCodeScope)
			throws StorageException {
		// A set gives constant-time membership checks in the loop.
		Set<MethodLocation> methodSetExecutedByTest = new HashSet<>(methodsExecutedByTest);

		List<AssociatedMethodInfo> filteredMethods = filterMethods(allMethods, methodInfoFilter,
				extendedResourceTypeIndex, codeScopesMappingIndex, tgaEnablementPerCodeScope);

		UnassessedTestGapData result = new UnassessedTestGapData();
		for (AssociatedMethodInfo methodInfo : filteredMethods) {
			MethodLocation methodLocation = methodInfo.getLocation();

			// Each method is judged only against this one test: its timestamp if the test executed
			// the method, otherwise -1.
			long lastTestedTimestamp = -1;
			if (methodSetExecutedByTest.contains(methodLocation)) {
				lastTestedTimestamp = testTimestamp;
			}

			// Unlike createUnassessedTestGapData, no last-changed issue id is passed here.
			UnassessedMethodData methodData = new UnassessedMethodData(methodLocation, methodInfo.getCreationTimestamp(),
					methodInfo.getLastChangedTimestamp(), lastTestedTimestamp,
					crossAnnotator.isExecutedByCrossAnnotation(methodInfo), methodInfo.getMethodName());
			result.addMethod(methodData);
		}

		return result;
	}
}
