/*
 * Static helpers that turn method records from the indexes into UnassessedTestGapData. The main
 * path first filters the methods by the caller's MethodInfoFilter, by whether their file is test
 * code and by whether test gap analysis is enabled for their code scope. It then loads test infos
 * in one batch for the surviving methods that need them, and builds one UnassessedMethodData per
 * method with its latest test timestamp, or -1. A variant does the same for a single test run,
 * with one timestamp for the methods that run executed. Another helper drops from a branch's
 * methods those already present unchanged in the merge-base.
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
import com.melnevo.index.testgap.query.MethodInfoFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

public final class DataRetrieverUtils {

	/**
	 * @param partitions               List of partitions to search for testInfos.
	 * @param crossAnnotator           The crossAnnotator which might contain data from external coverage report
	 */
	public static UnassessedTestGapData createUnassessedTestGapData(Collection<AssociatedMethodInfo> allMethodsInfos,
																	List<String> partitions,
																	CrossAnnotator crossAnnotator,
																	TgaDataRetrieverIndexes dataRetrieverIndexes,
																	MethodInfoFilter methodInfoFilter,
																	TestInfoFilter testInfoFilter,
																	CodeScopeAware<Boolean> tgaEnablementPerCodeScope)
			throws StorageException {
		// Filtering runs before test infos are loaded, so test data is only fetched for methods
		// that survive the filter, and no filtered-out method reaches the result.
		List<AssociatedMethodInfo> filteredMethodInfos = filterMethods(allMethodsInfos, methodInfoFilter,
				dataRetrieverIndexes.getExtendedResourceTypeIndex(),
				dataRetrieverIndexes.getCodeScopesMappingIndex(), tgaEnablementPerCodeScope);

		// All test infos come from one index query across the given partitions and are grouped by
		// MethodLocation, so each method can look up its own records in the loop below.
		ListMap<MethodLocation, AssociatedMethodTestInfo> testInfoByMethodLocation = loadTestInfos(partitions,
				testInfoFilter, filteredMethodInfos, dataRetrieverIndexes.getMethodLastTestedIndex());

		UnassessedTestGapData result = new UnassessedTestGapData();
		for (AssociatedMethodInfo methodInfo : filteredMethodInfos) {
			MethodLocation methodLocation = methodInfo.getLocation();
			List<AssociatedMethodTestInfo> correspondingTestInfos = testInfoByMethodLocation.getCollection(methodLocation);

			// -1 equals UnassessedTestGapData.UNTESTED_TIMESTAMP. It stays when no test info
			// exists for the location, for example because the TestInfoFilter said the method
			// needs none.
			long lastTestedTimestamp = -1;
			if (correspondingTestInfos != null) {
				// The newest test wins: timestamps 50 and 80 give 80, and orElse(-1) covers an
				// empty list.
				lastTestedTimestamp = correspondingTestInfos.stream()
						.mapToLong(AssociatedMethodTestInfo::getTimestamp).max().orElse(-1);
			}

			// Only the test timestamp and the cross-annotation flag are computed here; the other
			// values come straight from the method info.
			UnassessedTestGapData.UnassessedMethodData methodData = new UnassessedTestGapData.UnassessedMethodData(
					methodLocation, methodInfo.getCreationTimestamp(), methodInfo.getLastChangedTimestamp(),
					lastTestedTimestamp, crossAnnotator.isExecutedByCrossAnnotation(methodInfo),
					methodInfo.getMethodName(), methodInfo.getLastChangedInIssueId(),
					methodInfo.getLineBasedRegion());
			result.addMethod(methodData);
		}
		return result;
	}

	private static ListMap<MethodLocation, AssociatedMethodTestInfo> loadTestInfos(List<String> partitions,
			TestInfoFilter testInfoFilter, List<AssociatedMethodInfo> methodInfos,
			MethodLastTestedIndex methodLastTestedIndex) throws StorageException {
		// Only methods whose assessment needs test info are queried, and the set removes duplicate
		// locations before the query.
		Set<MethodLocation> methodLocationsForTestData = methodInfos.stream()
				.filter(testInfoFilter::assessmentRequiresTestInfo).map(AssociatedMethodInfo::getLocation)
				.collect(Collectors.toSet());
		List<AssociatedMethodTestInfo> testInfos = methodLastTestedIndex
				.getTestInfosForMethodLocationsInPartitions(partitions, methodLocationsForTestData);

		ListMap<MethodLocation, AssociatedMethodTestInfo> testInfoByMethodLocation = new ListMap<>();
		for (AssociatedMethodTestInfo testInfo : testInfos) {
			// A location can collect several test infos, for example from several partitions; all
			// of them are kept so the caller can take the maximum.
			testInfoByMethodLocation.add(testInfo.getLocation(), testInfo);
		}
		return testInfoByMethodLocation;
	}

	private static List<AssociatedMethodInfo> filterMethods(Collection<AssociatedMethodInfo> allMethodsInfos,
			MethodInfoFilter methodInfoFilter, ExtendedResourceTypeIndex extendedResourceTypeIndex,
			CodeScopesMappingIndex codeScopesMappingIndex,
			CodeScopeAware<Boolean> tgaEnablementPerCodeScope)
			throws StorageException {
		// Paths go through a set first, so the enablement checker and the test-code lookup see
		// each path once, even when a file holds many methods.
		List<UniformPath> uniformPaths = new ArrayList<>(CollectionUtils.mapToSet(allMethodsInfos,
				AssociatedMethodInfo::getUniformPath));
		TestGapEnablementChecker tgaEnablementChecker = new TestGapEnablementChecker(uniformPaths,
				codeScopesMappingIndex, tgaEnablementPerCodeScope);
		Set<UniformPath> testUniformPaths = extendedResourceTypeIndex.getTestCodePaths(uniformPaths);
		return allMethodsInfos.stream().filter(methodInfo -> {
			UniformPath uniformPath = methodInfo.getUniformPath();
			// The filter decides per method, given whether its file is test code and whether
			// analysis is enabled for it; Stream.toList makes the returned list unmodifiable.
			return methodInfoFilter.isRelevantMethod(methodInfo, testUniformPaths.contains(uniformPath),
					tgaEnablementChecker.isTgaEnabled(uniformPath));
		}).toList();
	}
	/**
	 * Given a list of methods associated with commits, we filter all methods that were already present in the merge-base
	 * of this branch.
	 * In other words: we take all method changes that are done in the current branch (methodInfos) and filter those
	 * methods out that were already in the merge-base of that branch.
	 *
	 * @param codeCommitsOfSourceBranch commits that are made on the source branch
	 * @param mergeBaseMethodInfoIndex  provides the methodInfos associated with the merge-base of the source branch
	 */
	public static List<AssociatedMethodInfo> filterAssociatedMethodInfosToChangesFromCurrentBranch(
			@Nullable List<CommitDescriptor> codeCommitsOfSourceBranch,
			@Nullable MethodInfoIndex mergeBaseMethodInfoIndex, List<UniformPath> uniformPaths,
			List<AssociatedMethodInfo> methodInfos) throws StorageException {
		// Both a commit list and a merge-base index are needed; if either is null, the input list
		// is returned unchanged.
		boolean hasMergeBase = codeCommitsOfSourceBranch != null && mergeBaseMethodInfoIndex != null;
		if (!hasMergeBase) {
			// no merge-base exists --> no filtering needed
			return methodInfos;
		}

		// A method counts as present in the merge-base when its path and the string of its hash
		// followed by its name both match, so a method whose hash differs is kept. Only the given
		// uniformPaths are queried in the merge-base index.
		Set<ImmutablePair<UniformPath, String>> methodHashesFromMergeBase = CollectionUtils
				.mapToSet(mergeBaseMethodInfoIndex
						.getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(uniformPaths), methodInfo ->
						new ImmutablePair<>(methodInfo.getUniformPath(), methodInfo.getHash() + methodInfo.getMethodName())
				);
		// Removal happens in place, so methodInfos must be a modifiable list, and the same list
		// object is returned.
		methodInfos.removeIf(methodInfo -> methodHashesFromMergeBase.contains(
				new ImmutablePair<>(methodInfo.getUniformPath(), methodInfo.getHash() + methodInfo.getMethodName())
		));
		return methodInfos;
	}

	public static UnassessedTestGapData createUnassessedTestExecutionData(Collection<AssociatedMethodInfo> allMethods,
			List<MethodLocation> methodsExecutedByTest,
			long testTimestamp,
			CrossAnnotator crossAnnotator,
			ExtendedResourceTypeIndex extendedResourceTypeIndex, MethodInfoFilter methodInfoFilter,
			CodeScopesMappingIndex codeScopesMappingIndex, CodeScopeAware<Boolean> tgaEnablementPerCodeScope) throws StorageException {
		// The executed locations go into a HashSet, so each membership test in the loop is
		// constant time.
		Set<MethodLocation> methodSetExecutedByTest = new HashSet<>(methodsExecutedByTest);
		List<AssociatedMethodInfo> filteredMethods = filterMethods(allMethods, methodInfoFilter,
				extendedResourceTypeIndex, codeScopesMappingIndex, tgaEnablementPerCodeScope);

		UnassessedTestGapData result = new UnassessedTestGapData();
		for (AssociatedMethodInfo methodInfo : filteredMethods) {
			MethodLocation methodLocation = methodInfo.getLocation();

			long lastTestedTimestamp = -1;
			// A method counts as tested at testTimestamp only if this one run executed it;
			// otherwise it keeps -1, the untested value.
			if (methodSetExecutedByTest.contains(methodLocation)) {
				lastTestedTimestamp = testTimestamp;
			}

			// This constructor leaves lastChangedInIssueId null, so the records built here carry
			// no issue ID.
			UnassessedTestGapData.UnassessedMethodData methodData = new UnassessedTestGapData.UnassessedMethodData(
					methodLocation, methodInfo.getCreationTimestamp(), methodInfo.getLastChangedTimestamp(),
					lastTestedTimestamp, crossAnnotator.isExecutedByCrossAnnotation(methodInfo),
					methodInfo.getMethodName(), methodInfo.getLineBasedRegion());
			result.addMethod(methodData);
		}
		return result;
	}

	/**
	 * The class holds only static methods; the constructor throws, so no instance can be made, not
	 * even through reflection.
	 */
	private DataRetrieverUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
