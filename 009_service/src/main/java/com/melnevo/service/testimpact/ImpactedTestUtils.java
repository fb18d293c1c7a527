package com.melnevo.service.testimpact;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.index.resource.ContainerIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.MethodIdMap;
import com.melnevo.index.testimpact.PartitionedTestSet;
import com.melnevo.index.testimpact.TiaPartitionsQueryParams;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.service.framework.IStorageQueryContext;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Shared helpers for impacted test services. They map method locations to ids and ids to the tests
 * that cover them.
 */
public class ImpactedTestUtils {

	/**
	 * @return For each method, returns a {@link PartitionedTestSet} with the tests that cover it.
	 * @param testsToMethodsMapIndex used to compute the result
	 * @param partitionInfo if not all partitions are selected, only considers coverage of the selected partitions
	 * @param methodIds the methods for which to get covering tests
	 */
	public static Map<MethodId, PartitionedTestSet> computeMethodToTestsMapping(
			CoverageUnitToMethodsMapIndex testsToMethodsMapIndex, TiaPartitionsQueryParams partitionInfo,
			Collection<MethodId> methodIds) throws StorageException {
		// Selecting all partitions ignores any partition list given. Otherwise only coverage from
		// the listed partitions counts.
		if (partitionInfo.isAllPartitions()) {
			return testsToMethodsMapIndex.getTestsCoveringMethods(methodIds);
		}
		return testsToMethodsMapIndex.getTestsCoveringMethods(methodIds, partitionInfo.getPartitions());
	}

	/**
	 * Converts the given {@link MethodLocation MethodLocations} to {@link MethodId MethodIds}.
	 */
	public static List<MethodId> computeMethodIds(MethodIdIndex methodIdIndex,
			Collection<MethodLocation> methodLocations)
			throws StorageException {
		// Uniform paths are deduplicated so that each file is looked up only once, even when it
		// holds several methods.
		MethodIdMap allMappings = methodIdIndex
				.getAllMappingsFor(methodLocations.stream().map(MethodLocation::getUniformPath)
						.distinct().collect(Collectors.toList()));
		// The result keeps the order and size of the input. A location with no known id yields
		// whatever the map returns for it.
		return CollectionUtils.map(methodLocations, allMappings::getMethodId);
	}

	/**
	 * @param tiaRequestOptions  the query options.
	 * @param serviceInfo provides the user and storage systems to use
	 * @return all tests that cover the given methods
	 */
	public static List<PartitionAndPath> getAllTestsCovering(
			TiaRequestOptions tiaRequestOptions, IStorageQueryContext serviceInfo,
			Set<MethodId> methodsToTest) throws StorageException {
		// Builds the same retriever setup as the impacted tests service, so a commit that has not
		// been processed fails in the same way here, with 412.
		TiaDataRetrieverOptions tiaDataRetrieverOptions = TiaDataRetrieverOptions.create(
				tiaRequestOptions, serviceInfo.getInternalId(), serviceInfo.getUser(),
				serviceInfo.getIndexLayer());

		TiaDataRetriever dataRetriever = new TiaDataRetriever(tiaDataRetrieverOptions,
				serviceInfo.getGlobalStorageSystem(), serviceInfo.getProjectStorageSystem(),
				serviceInfo.getUser());
		ensureCommitIsProcessed(tiaDataRetrieverOptions, dataRetriever);

		// Reassigned with the filtered copy. The caller's set is never modified.
		methodsToTest = filterMethodsContainedInPath(tiaDataRetrieverOptions,
				serviceInfo.getProjectStorageSystem(),
				methodsToTest);

		HistoryAccessOption historyAccessOptions = getEndCommitAccessOptions(tiaDataRetrieverOptions);
		// All partitions known to test executions at the end commit are used, so a partition
		// selection in the request does not restrict this result.
		HashSet<String> allPartitions = new HashSet<>(
				serviceInfo.getProjectStorageSystem().openProjectIndex(TestExecutionIndex.class,
						historyAccessOptions).getPartitions());

		return serviceInfo.getProjectStorageSystem().openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				historyAccessOptions).getAllCoveringTestsForMethodsMerged(allPartitions,
						methodsToTest).stream().toList();
	}

	/**
	 * If the {@code coveringPath} property is set in the {@code tiaDataRetrieverOptions}, filter the given
	 * {@code methodsToTest} so only methods contained in the path will be returned.
	 *
	 * @param tiaDataRetrieverOptions the options to determine whether or not the methods should be filtered.
	 * @param projectStorageSystem    the storage system to use for the required index calls
	 * @param methodsToTest           the methods to be filtered
	 * @return the filtered methods
	 */
	static @NonNull Set<MethodId> filterMethodsContainedInPath(
			TiaDataRetrieverOptions tiaDataRetrieverOptions,
			CommitResolvingStorageSystem projectStorageSystem, Set<MethodId> methodsToTest)
			throws StorageException {
		// Every index is read at the end commit so that path containment and method ids agree.
		HistoryAccessOption historyAccessOption = getEndCommitAccessOptions(tiaDataRetrieverOptions);
		MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsMappingIndex = projectStorageSystem
				.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption);
		ContainerIndex containerIndex = projectStorageSystem
				.openProjectIndex(ContainerIndex.class, "dir", historyAccessOption);

		Predicate<String> containmentChecker = ArchitectureMetricsUtils.createContainmentChecker(
				tiaDataRetrieverOptions.tiaRequestOptions().getCoveringPath(), containerIndex,
				metricsToArchitectureMetricsMappingIndex);

		// Null ids are always dropped here, even if no covering path is set. A new set is
		// returned.
		methodsToTest = methodsToTest.stream()
				.filter(method -> method != null && containmentChecker.test(method.getUniformPath()))
				.collect(Collectors.toSet());
		return methodsToTest;
	}

	private static HistoryAccessOption getEndCommitAccessOptions(
			TiaDataRetrieverOptions tiaDataRetrieverOptions) {
		return HistoryAccessOption.readCommit(tiaDataRetrieverOptions.getEndCommit());
	}

	/**
	 * Throws 412 (PRECONDITION_FAILED) only when the request asks for a processed commit and the
	 * commit is not processed yet. Otherwise it continues with whatever data exists.
	 */
	static void ensureCommitIsProcessed(TiaDataRetrieverOptions tiaDataRetrieverOptions,
			TiaDataRetriever dataRetriever) throws StorageException {
		if (tiaDataRetrieverOptions.tiaRequestOptions().isEnsureProcessed()
				&& !dataRetriever.isRequestedCommitProcessed()) {
			throw new WebApplicationException(
					"The requested commit " + tiaDataRetrieverOptions.getEndCommit()
							+ " has not been processed yet!",
					Response.Status.PRECONDITION_FAILED);
		}
	}

}
