/*
 * Serves a treemap of the methods a test execution covers, so that changes since a baseline can be
 * shown for them. Coverage for the test is read twice, at the baseline commit and at the end
 * commit. Methods covered at the end but not at the baseline are marked as added. Method ids are
 * resolved to method infos through two index lookups at the end state. The builder then receives
 * the covered methods, the added methods, the baseline timestamp and the flag that hides unchanged
 * methods.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.treemap.MethodTreeMapNode;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.service.findings.DeltaAnalysisServiceBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.metrics.treemap.builder.ChangeMethodsTreeMapBuilder;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Returns a treemap visualization of methods changed since a given test execution
 * and the selected code.
 */
@Path("api/projects/{project}/test-executions/{testExecution}/related-changes/treemap")
public class ChangesRelatedToTestTreeMapService extends DeltaAnalysisServiceBase {

	/**
	 * Shared by the query parameter binding so the name is defined once.
	 */
	private static final String EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME = "exclude-unchanged-methods";

	/** Get method to generate the treemap. */
	@GET
	@Cache(maxAge = 5, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Get change data of testwise coverage methods in treemap", description = "Retrieves " +
			"the changes of methods covered by a test with testwise coverage data.", tags = "Test Gap Analysis", responses = {
			@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at " +
					"given timestamp."),
			@ApiResponse(responseCode = "404", description = "Found no testwise coverage data.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public MethodTreeMapNode getRelatedChangesTreemap(
			@BeanParam CoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			@PathParam("testExecution") UniformPath testExecution,
			@Parameter(description = "Parameter determining if only changed methods should be returned") @QueryParam(EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME) boolean excludeUnchangedMethods)
			throws StorageException {
		return processTreemapRequest(coverageSourceParameters, timeIntervalBasedParameters, excludeUnchangedMethods,
				testExecution);
	}

	private MethodTreeMapNode processTreemapRequest(CoverageSourceParameterBase coverageSourceParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters, boolean excludeUnchangedMethods,
			UniformPath testExecution) throws StorageException {
		// Only test execution paths are accepted; anything else gets a 400 before any index is
		// opened.
		if (!testExecution.isTestExecutionPath()) {
			throw new BadRequestException("The given path is not a test execution.");
		}
		// Baseline and end each get their own history option, and every later index read uses one
		// of them.
		HistoryAccessOption historyAccessOptionStart = determineHistoryOption(
				timeIntervalBasedParameters.getBaselineCommit());
		HistoryAccessOption historyAccessOptionNow = determineHistoryOption(timeIntervalBasedParameters.getEndCommit());
		Set<MethodId> testedNowMethodIds = getTestedMethodIds(coverageSourceParameters, testExecution,
				historyAccessOptionNow);
		// Copied into a list because the builder takes a list of the currently covered methods.
		List<AssociatedMethodInfo> testedMethodsNow = new ArrayList<>(
				getAssociatedMethodInfos(testedNowMethodIds, historyAccessOptionNow));

		Set<MethodId> testedStartMethodIds = getTestedMethodIds(coverageSourceParameters, testExecution,
				historyAccessOptionStart);
		// Set difference of end minus baseline coverage. For example, end {a, b, c} and baseline
		// {a, b} give {c}. Methods only covered at the baseline are dropped rather than reported.
		Set<MethodId> addedMethodIds = CollectionUtils.differenceSet(testedNowMethodIds,
				new Collection[]{ testedStartMethodIds });
		// Added ids come from end-state coverage, so they are resolved with the end history
		// option, like the full list.
		Set<AssociatedMethodInfo> addedMethods = getAssociatedMethodInfos(addedMethodIds, historyAccessOptionNow);

		// The baseline's timestamp is what the builder receives as the time of the last passed
		// test.
		long lastPassedTestTimestamp = historyAccessOptionStart.getTimestamp();
		ChangeMethodsTreeMapBuilder treeMapBuilder = new ChangeMethodsTreeMapBuilder(testedMethodsNow, addedMethods,
				lastPassedTestTimestamp, excludeUnchangedMethods);
		try {
			return treeMapBuilder.buildTreeMap();
		} catch (TreeMapBuilderException e) {
			throw new InternalServerErrorException("Exception during creation of treemap.", e);
		}
	}

	private Set<MethodId> getTestedMethodIds(CoverageSourceParameterBase coverageSourceParameters,
			UniformPath testUniformPath, HistoryAccessOption historyAccessOption) throws StorageException {
		CoverageUnitToMethodsMapIndex coverageIndex = openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				historyAccessOption);
		Set<MethodId> methodIds;
		// With all partitions requested, the index's own partition list at that history state is
		// used. Otherwise only the partitions named in the request are used.
		if (coverageSourceParameters.useAllPartitions()) {
			methodIds = coverageIndex.getMethodsCoveredBy(testUniformPath, coverageIndex.getPartitions());
		} else {
			methodIds = coverageIndex.getMethodsCoveredBy(testUniformPath, coverageSourceParameters.getPartitions());
		}
		return methodIds;
	}

	private Set<AssociatedMethodInfo> getAssociatedMethodInfos(Set<MethodId> methodIds,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Resolving is two-step: ids map to locations in the method id index, then locations map
		// to infos in the method info index. Both are read at the same history state.
		MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOption);
		List<MethodLocation> methodLocations = methodIdIndex.getMethodLocations(methodIds);
		MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class, historyAccessOption);

		return methodInfoIndex.getAssociatedMethodInfosForExactPathsAndRegions(methodLocations, true);
	}
}
