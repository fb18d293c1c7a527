/*
 * Builds test-execution data for a set of tests instead of for changed code. It resolves the given
 * tests against the selected partitions, collects the ids of the methods they cover, and looks up
 * the locations of those methods. DataRetrieverUtils then builds the result either over just the
 * covered methods or over every method under the code root, with the covered locations passed
 * alongside in both cases. Every covered method gets the same maximal test timestamp, so change
 * history plays no part.
 */
package com.melnevo.index.testgap.index;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.resource.CodeScopesMappingIndex;
import com.melnevo.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.query.MethodInfoFilter;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Returns all methods covered by the test(s), which are selected for TestGap execution and ignores whether the methods
 * are changed or not.
 */
public class TestQueryDataRetriever implements ITgaDataRetriever {

	private final MethodInfoIndex methodInfoIndex;
	private final CrossAnnotator crossAnnotator;
	private final List<String> partitions;
	private final MethodIdIndex methodIdIndex;
	private final CoverageUnitToMethodsMapIndex testsToMethodsMapIndex;
	private final ExtendedResourceTypeIndex extendedResourceTypeIndex;
	/**
	 * True limits the result to methods the tests covered; false returns all methods under the
	 * code root.
	 */
	private final boolean showOnlyExecutedMethods;
	/**
	 * Tests to evaluate; converted to a set of path strings before being resolved against the
	 * partitions.
	 */
	private final Set<UniformPath> testUniformPaths;
	private final CodeScopesMappingIndex codeScopesMappingIndex;
	/**
	 * Per-code-scope switch passed unchanged to DataRetrieverUtils.
	 */
	private final CodeScopeAware<Boolean> tgaEnablementPerCodeScope;

	public TestQueryDataRetriever(MethodInfoIndex methodInfoIndex, CrossAnnotator crossAnnotator,
			List<String> partitions, MethodIdIndex methodIdIndex,
			CoverageUnitToMethodsMapIndex testsToMethodsMapIndex, ExtendedResourceTypeIndex extendedResourceTypeIndex,
			boolean showOnlyExecutedMethods, Set<UniformPath> testUniformPaths,
			CodeScopesMappingIndex codeScopesMappingIndex, CodeScopeAware<Boolean> tgaEnablementPerCodeScope) {
		this.methodInfoIndex = methodInfoIndex;
		this.crossAnnotator = crossAnnotator;
		this.partitions = partitions;
		this.methodIdIndex = methodIdIndex;
		this.testsToMethodsMapIndex = testsToMethodsMapIndex;
		this.extendedResourceTypeIndex = extendedResourceTypeIndex;
		this.showOnlyExecutedMethods = showOnlyExecutedMethods;
		this.testUniformPaths = testUniformPaths;
		this.codeScopesMappingIndex = codeScopesMappingIndex;
		this.tgaEnablementPerCodeScope = tgaEnablementPerCodeScope;
	}

	@Override
	public UnassessedTestGapData fetchData(MethodInfoFilter methodInfoFilter) throws StorageException {
		// Resolves the test paths to partition-and-path entries within the selected partitions;
		// only these entries are asked for covered methods.
		List<PartitionAndPath> testsWithCoverage = testsToMethodsMapIndex.resolveTestsWithCoverage(
				UniformPathCompatibilityUtil.asUniformPathStringSet(testUniformPaths), partitions);

		// Each entry yields a collection of method ids; flattening them into a set drops
		// duplicates, so two tests covering the same method add a single id.
		Set<MethodId> methodIdsCoveredByTests = testsToMethodsMapIndex.getMethodsCoveredBy(testsWithCoverage).stream()
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());
		// Ids become locations, which both branches below use to tie covered methods to method
		// infos.
		List<MethodLocation> methodsCoveredByTest = methodIdIndex.getMethodLocations(
				methodIdsCoveredByTests);

		// Covered methods are treated as tested at the highest possible timestamp
		long testTimestamp = Long.MAX_VALUE;

		// Both branches pass the same covered locations and timestamp; they differ only in which
		// method infos form the candidate list.
		if (showOnlyExecutedMethods) {
			// Cross-annotation data is requested only when such indices exist.
			boolean includeCrossAnnotationInformation = crossAnnotator.hasCrossAnnotationIndices();
			// Reads method infos only for the covered locations, so uncovered methods never reach
			// the result.
			Set<AssociatedMethodInfo> methodInfosCoveredByTest = methodInfoIndex.getAssociatedMethodInfosForExactPathsAndRegions(
					methodsCoveredByTest, includeCrossAnnotationInformation);
			return DataRetrieverUtils.createUnassessedTestExecutionData(methodInfosCoveredByTest, methodsCoveredByTest,
					testTimestamp, crossAnnotator, extendedResourceTypeIndex, methodInfoFilter, codeScopesMappingIndex,
					tgaEnablementPerCodeScope);
		} else {
			// Reads every method under the code root, so uncovered methods are included as well;
			// the covered ones are still identified through methodsCoveredByTest.
			List<AssociatedMethodInfo> allMethodInfos = methodInfoIndex.getMethodInfosForPathPrefix(UniformPath.codeRoot().toString());
			return DataRetrieverUtils.createUnassessedTestExecutionData(allMethodInfos, methodsCoveredByTest,
					testTimestamp, crossAnnotator, extendedResourceTypeIndex, methodInfoFilter, codeScopesMappingIndex,
					tgaEnablementPerCodeScope);
		}
	}
}
