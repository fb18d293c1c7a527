/*
 * Serves a REST endpoint that returns one test gap table row per path under the requested prefix.
 * Permissions are checked first. The request is then built from the query parameters and read at
 * its index access commit. At that commit, all sub-paths are listed and each is marked as test
 * code or not. The assessed method data are fetched once. For each path, the matching methods are
 * filtered from that shared list and condensed into four figures.
 */
package com.melnevo.service.testgap.table;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.metrics.table.MetricTableServiceUtils;
import com.melnevo.service.metrics.table.RootedList;
import com.melnevo.service.metrics.table.SinglePathDescriptor;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.utils.Lists;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Lists test gap metrics as a table with one entry per file or folder.
 */
@Path("api/projects/{project}/test-gaps/metrics")
public class TgaTableService extends CrossAnnotationServiceBase {

	@GET
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Get metric table entries", description = "Retrieves various test gap metrics (e.g., test gap state, number of test gaps, execution state and churn) and returns them in tabular form.", tags = "Test Gap Analysis")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<TgaTableEntry> getTgaTable(
			@BeanParam CoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@Parameter(description = "Parameter determining if only changed methods should be returned")
			@QueryParam("exclude-unchanged-methods") boolean excludeUnchangedMethods
	) throws StorageException {
		// This check runs before any data is loaded.
		checkCrossAnnotationPermissions(coverageSourceParameters);

		// The request is assessed as EXECUTION_ONLY. The figures below compute their own
		// assessment types from the same methods.
		ETgaAssessmentType assessmentType = ETgaAssessmentType.EXECUTION_ONLY;
		TgaPathRequest request = TgaPathRequest.createRequest(
				coverageSourceParameters,
				timeIntervalParameters,
				tgaRequestParameters,
				assessmentType,
				serviceInfo.getIndexLayer(),
				serviceInfo.getPrimaryPublicId()
		);
		// Listing paths and classifying test code both read this snapshot, so they see the same
		// state.
		HistoryAccessOption indexAccess = HistoryAccessOption.readTimestamp(
				request.getIndexAccessCommit().getBranchName(),
				request.getIndexAccessCommit().getTimestamp()
		);

		RootedList<SinglePathDescriptor> pathDescriptors = MetricTableServiceUtils.collectAllSubPaths(
				UniformPathCompatibilityUtil.convert(request.getPathPrefix()), indexAccess,
				getProjectStorageSystem());

		AssessedTgaData data = request.fetchAndAssessData();
		// All descriptors are classified in one bulk call instead of one call per path.
		RootedList.RootedData<SinglePathDescriptor, Boolean> testCodeClassification = pathDescriptors.bulkMap(
				descriptors -> MetricTableServiceUtils.areTestCode(Lists.newArrayList(descriptors.iterator()),
						getProjectStorageSystem().openProjectIndex(ExtendedResourceTypeIndex.class, indexAccess)));

		List<TgaTableEntry> tgaTableEntries = new ArrayList<>();
		// Methods are filtered once according to the exclude-unchanged-methods flag, and every row
		// draws from this single list.
		List<AssessedTgaData.AssessedMethodData> methods = data.getFilteredUnchangedMethods(
				excludeUnchangedMethods, false);
		// The root and each child path produce one row each, paired with that path's test-code
		// flag.
		for (Map.Entry<SinglePathDescriptor, Boolean> entry : testCodeClassification.rootAndChildEntries().toList()) {
			// Each row scans the shared list again, except the row for the prefix itself.
			List<AssessedTgaData.AssessedMethodData> assessedMethods = getMethodsUnderSubpath(entry.getKey(), request, methods);

			int testGapCount = TgaAggregationUtils.countTestGaps(assessedMethods);
			// Values follow the order in which ETgaFigure declares the figures.
			List<TgaValueEntry> values = List.of(
					new TgaValueEntry(ETgaFigure.TEST_GAP_STATES,
							TgaAssessment.create(ETgaAssessmentType.TEST_GAP, assessedMethods)),
					new TgaValueEntry(ETgaFigure.NUMBER_OF_TEST_GAPS, new TgaNumericValue(testGapCount)),
					new TgaValueEntry(ETgaFigure.EXECUTION_STATES,
							TgaAssessment.create(ETgaAssessmentType.EXECUTION_ONLY, assessedMethods)),
					new TgaValueEntry(ETgaFigure.TEST_GAP_CHURN,
							TgaAssessment.create(ETgaAssessmentType.CHURN, assessedMethods))
			);
			tgaTableEntries.add(new TgaTableEntry(entry.getKey(), values, entry.getValue()));
		}

		return tgaTableEntries;
	}

	private static List<AssessedTgaData.AssessedMethodData> getMethodsUnderSubpath(
			SinglePathDescriptor path, TgaPathRequest request, List<AssessedTgaData.AssessedMethodData> methods
	) {
		// For the row matching the request prefix, the whole list is returned without filtering.
		if (path.getUniformPath().equals(request.getPathPrefix())) {
			return methods;
		}
		return CollectionUtils.filter(methods,
				method -> isInSubPath(method.getLocation().getUniformPath(), path.getUniformPath()));
	}

	/**
	 * An empty filter matches every path. For filter src/a, the path src/a itself matches, and so
	 * does anything starting with src/a plus the separator. src/ab/C does not match, because the
	 * separator is appended before the prefix test.
	 */
	static boolean isInSubPath(String uniformPath, String filterPath) {
		return filterPath.isEmpty() || uniformPath.equals(filterPath) || uniformPath.startsWith(
				filterPath + UniformPathUtils.SEPARATOR);
	}

}
