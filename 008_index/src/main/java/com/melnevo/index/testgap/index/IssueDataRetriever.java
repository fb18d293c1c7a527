/*
 * Builds UnassessedTestGapData for the methods changed under a set of issue IDs. For each issue,
 * the method issue index gives a map from method location to the time the method was last changed
 * in that issue. These maps are merged so each method keeps its latest change and the issue behind
 * it. Method infos are then loaded for those locations, and their last-change timestamp and issue
 * are replaced by the merged values. DataRetrieverUtils then does the filtering, the loading of
 * test infos and the final assembly.
 */
package com.melnevo.index.testgap.index;

import com.google.common.collect.ImmutableSet;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.query.MethodInfoFilter;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;

public class IssueDataRetriever implements ITgaDataRetriever {
	/**
	 * The issue IDs whose changes are collected; being a set, each issue is queried once.
	 */
	private final Set<MelnevoIssueId> issueIds;
	private final List<String> partitions;
	private final CrossAnnotator crossAnnotator;
	private final TgaDataRetrieverIndexes dataRetrieverIndexes;
	private final TestInfoFilter testInfoFilter;
	private final CodeScopeAware<Boolean> tgaEnablementPerCodeScope;

	public IssueDataRetriever(Set<MelnevoIssueId> issueIds, List<String> partitions,
							  TgaDataRetrieverIndexes dataRetrieverIndexes,
							  CrossAnnotator crossAnnotator, TestInfoFilter testInfoFilter,
							  CodeScopeAware<Boolean> tgaEnablementPerCodeScope) {
		this.issueIds = issueIds;
		this.partitions = partitions;
		this.crossAnnotator = crossAnnotator;
		this.dataRetrieverIndexes = dataRetrieverIndexes;
		this.testInfoFilter = testInfoFilter;
		this.tgaEnablementPerCodeScope = tgaEnablementPerCodeScope;
	}

	/**
	 * Data retriever for all methods having no issue ID
	 */
	public IssueDataRetriever(List<String> partitions, TgaDataRetrieverIndexes dataRetrieverIndexes,
							  CrossAnnotator crossAnnotator, TestInfoFilter testInfoFilter,
							  CodeScopeAware<Boolean> tgaEnablementPerCodeScope) {
		// Delegates with the single NO_ISSUE ID and otherwise the same inputs.
		this(ImmutableSet.of(MethodIssueIndex.NO_ISSUE), partitions, dataRetrieverIndexes,
				crossAnnotator, testInfoFilter,
				tgaEnablementPerCodeScope);
	}

	@Override
	public UnassessedTestGapData fetchData(MethodInfoFilter methodInfoFilter) throws StorageException {
		// The set is copied to a list to fix an order, so the i-th result of the index can be
		// paired with the i-th issue ID below.
		List<MelnevoIssueId> issueIdList = new ArrayList<>(issueIds);
		// The index returns the mappings in the order of the given issue ids.
		List<Map<MethodLocation, Long>> mappingList =
				dataRetrieverIndexes.getMethodIssueIndex().getMappingsForIssueIds(issueIdList);
		Map<MelnevoIssueId, Map<MethodLocation, Long>> mappings = new HashMap<>();
		// Example: issues [A, B] with returned mappings [mA, mB] are stored as A to mA and B to
		// mB.
		for (int i = 0; i < mappingList.size(); i++) {
			mappings.put(issueIdList.get(i), mappingList.get(i));
		}
		Map<MethodLocation, Pair<Long, MelnevoIssueId>> mergedMapping = mergeMethodLastChangedMappingsWithIssues(mappings);
		return createUnassessedData(partitions, mergedMapping, methodInfoFilter);
	}

	private static Map<MethodLocation, Pair<Long, MelnevoIssueId>> mergeMethodLastChangedMappingsWithIssues(
			Map<MelnevoIssueId, Map<MethodLocation, Long>> mappings) {
		Map<MethodLocation, Pair<Long, MelnevoIssueId>> mergedMapping = new HashMap<>();
		// A method changed in several issues keeps the pair with the largest timestamp: changed at
		// 100 in A and 200 in B, it ends as (200, B).
		mappings.forEach(
				(issueId, mapping) -> mapping.forEach((method, lastChanged) -> mergedMapping
						.merge(method, new Pair<>(lastChanged, issueId), pickMaxByLong(ImmutablePair::getFirst))));
		return mergedMapping;
	}

	/**
	 * Returns a merge function that keeps the element with the larger long. On a tie it returns
	 * the second argument, which Map.merge passes as the newly offered pair.
	 */
	private static <T> BiFunction<T, T, T> pickMaxByLong(Function<T, Long> longFunction) {
		return (element1, element2) -> {
			if (longFunction.apply(element1) > longFunction.apply(element2)) {
				return element1;
			}
			return element2;
		};
	}

	private UnassessedTestGapData createUnassessedData(List<String> partitions,
													   Map<MethodLocation, Pair<Long, MelnevoIssueId>> lastChangeInIssuePerMethod,
													   MethodInfoFilter methodInfoFilter)
			throws StorageException {

		Set<MethodLocation> methodLocations = lastChangeInIssuePerMethod.keySet();
		// Cross-annotation data is only requested when the annotator has indices that can supply
		// it.
		boolean includeCrossAnnotationInformation = crossAnnotator.hasCrossAnnotationIndices();
		// Only the exact locations and regions from the merged map are requested, so the infos
		// match the methods changed in the given issues.
		Set<AssociatedMethodInfo> methodInfos =
				dataRetrieverIndexes.getMethodInfoIndex().getAssociatedMethodInfosForExactPathsAndRegions(methodLocations,
						includeCrossAnnotationInformation);

		// Timestamps are replaced before filtering and assembly, so later steps see the
		// issue-specific last change instead of the overall one.
		Set<AssociatedMethodInfo> issueSpecificMethodInfos = fixLastChangeTimestamp(methodInfos,
				lastChangeInIssuePerMethod);
		return DataRetrieverUtils.createUnassessedTestGapData(issueSpecificMethodInfos, partitions,
				crossAnnotator, dataRetrieverIndexes,
				methodInfoFilter, testInfoFilter, tgaEnablementPerCodeScope);
	}

	/**
	 * The data loaded by the method info index represents the last change (timestamp) across all issue IDs. For this
	 * analysis we want to use the last change of each method that was caused by or related to a specific issue ID. Hence,
	 * we update the data loaded from the index to only use the last change timestamp that occurred in one of the relevant
	 * issue IDs and we add the information which issue ID was the latest one.
	 */
	private static Set<AssociatedMethodInfo> fixLastChangeTimestamp(Set<AssociatedMethodInfo> data,
																	Map<MethodLocation, Pair<Long, MelnevoIssueId>> lastChangeInIssuePerMethod) {
		Set<AssociatedMethodInfo> fixedData = new HashSet<>();
		for (AssociatedMethodInfo method : data) {
			// The lookup uses the same location that keyed the merged map. The first element is
			// the latest change time within the given issues, and the second is the issue that
			// made it.
			Long lastChangeTimestamp = lastChangeInIssuePerMethod.get(method.getLocation()).getFirst();
			CCSMAssert.isNotNull(lastChangeTimestamp,
					"Couldn't fix last change timestamp for " + method + ". This is a programming error");
			MelnevoIssueId lastChangeIssueId = lastChangeInIssuePerMethod.get(method.getLocation()).getSecond();
			// The adjusted info from withLastChangedAt goes into a new set, and that set is what
			// the caller passes on.
			fixedData.add(method.withLastChangedAt(lastChangeTimestamp, lastChangeIssueId));
		}
		return fixedData;
	}
}
