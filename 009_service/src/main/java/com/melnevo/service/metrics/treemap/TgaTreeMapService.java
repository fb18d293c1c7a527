/*
 * Serves the test gap treemap: for the requested time frame, issue and coverage sources, each
 * method is shown with its test gap state. The endpoint first checks cross-annotation permissions,
 * then builds a TGA request and passes it to a static pipeline. That pipeline fetches and assesses
 * the data and optionally drops unchanged methods. It then builds a tree of file nodes with one
 * child per method, and counts states over the same method list to get the ratio. The tree, the
 * counts, the ratio and the request's commit, baseline, partitions and cross-annotation projects
 * are packed into a TestGapTreeMapWrapper.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testgap.treemap.TestGapTreeMapWrapper;
import com.melnevo.index.testgap.treemap.TgaMethodTreeMapNode;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.issues.IssueContributor;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Test Gap Treemap, showing test gap results as treemap.
 */
@Path("api/projects/{project}/test-gaps/treemap")
public class TgaTreeMapService extends CrossAnnotationServiceBase {

	/** Name of the parameter determining if only changed methods should be returned */
	public static final String EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME = "exclude-unchanged-methods";
	/** Documentation of the parameter determining if only changed methods should be returned */
	public static final String EXCLUDE_UNCHANGED_METHODS_DOC = "Parameter determining if only changed methods should be returned";

	/**
	 * Generates the test gap treemap.
	 */
	@GET
	@Cache(maxAge = 5, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
			IssueContributor.IssuesLastUpdatedContributor.class })
	@Operation(summary = "Get test gap treemap",
			description = "Retrieves the test get treemap. For each method in the project, the treemap shows whether it was tested after its last change "
					+ "within the reference time frame.",
			tags = "Test Gap Analysis", responses = {
			@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given timestamp."),
			@ApiResponse(responseCode = "400",
					description = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
			@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
			@ApiResponse(responseCode = "400", description = "Could not determine common merge base."),
			@ApiResponse(responseCode = "404", description = "Found no issue for the provided id."),
			@ApiResponse(responseCode = "409", description = "Found multiple issues for the provided id.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TestGapTreeMapWrapper getTestGapTreeMap(@BeanParam CoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam TgaRequestAssessmentQueryOptions assessmentQueryOptions,
			@Parameter(
					description = EXCLUDE_UNCHANGED_METHODS_DOC) @QueryParam(EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME) boolean excludeUnchangedMethods)
			throws StorageException, RepositoryException {
		// Permissions are checked before the request is created or any data is fetched, so a
		// denied caller triggers no data access.
		checkCrossAnnotationPermissions(coverageSourceParameters);
		ITgaRequest request = createTgaRequest(coverageSourceParameters, timeIntervalBasedParameters,
				tgaRequestParameters, issueTgaParameters, assessmentQueryOptions);
		// The tree is rooted at the path from the request parameters, so clients can zoom into a
		// subdirectory.
		return getTestGapTreemapWrapperFromTreemapRequest(request, excludeUnchangedMethods,
				tgaRequestParameters.getUniformPath());
	}

	/**
	 * Build a wrapper for a test gap treemap from an treemap request. If the request states that only changed methods
	 * should be returned, only these methods are used to build the treemap.
	 */
	public static TestGapTreeMapWrapper getTestGapTreemapWrapperFromTreemapRequest(ITgaRequest request,
			boolean excludeUnchangedMethods, UniformPath rootUniformPath) throws StorageException {
		// The fetch and the assessment happen in one call; everything below works on this assessed
		// snapshot.
		AssessedTgaData assessedTestGapData = request.fetchAndAssessData();
		// With excludeUnchangedMethods set, methods in the gray state are filtered out, so they
		// are neither drawn nor counted.
		List<AssessedTgaData.AssessedMethodData> methods = assessedTestGapData
				.filterByGrayState(excludeUnchangedMethods);
		TgaMethodTreeMapNode treemap = createTreeMap(methods, rootUniformPath);
		// States are counted over the same filtered list that feeds the tree, so the counts follow
		// the exclusion flag.
		CounterSet<ETestGapState> stateCounter = TgaAggregationUtils.countStates(methods);
		// How the ratio is formed from the counts depends on the request's assessment type.
		double ratio = TgaAggregationUtils.calculateRatio(request.getTgaAssessmentType(), stateCounter);
		// Commit, baseline, partitions and cross-annotation projects are taken from the request,
		// so the client can see which data the tree reflects.
		return new TestGapTreeMapWrapper(treemap, stateCounter, ratio, request.getIndexAccessCommit(),
				request.getBaselineTimestamp(), request.getPartitions(), request.getCrossAnnotationProjects());
	}

	/** Creates a test gap treemap from the given methods, rooted at the given uniform path */
	public static TgaMethodTreeMapNode createTreeMap(List<AssessedTgaData.AssessedMethodData> methods,
			UniformPath rootUniformPath) {
		// The nodes are built without areas; the aggregates are computed afterwards in one pass.
		TgaMethodTreeMapNode rootNode = buildTreeMapNodes(methods, rootUniformPath);
		// Runs only after every method leaf is attached, so parent areas include all children.
		rootNode.recalculateAreaAggregates();
		// Applied last, on the already aggregated tree.
		AbapTreemapUtils.scaleAbapBwNodes(rootNode);
		return rootNode;
	}

	/**
	 * Builds the treemap nodes for the methods and returns the node for the root uniform path.
	 */
	private static TgaMethodTreeMapNode buildTreeMapNodes(List<AssessedTgaData.AssessedMethodData> methods,
			UniformPath rootUniformPath) {
		// A synthetic root that holds every file path; callers never receive it directly.
		TgaMethodTreeMapNode root = new TgaMethodTreeMapNode();

		// Sorting by location before insertion puts method leaves under each file in location
		// order, independent of the input order.
		List<AssessedTgaData.AssessedMethodData> sortedMethods = CollectionUtils.sort(methods,
				Comparator.comparing(AssessedTgaData.AssessedMethodData::getLocation));

		for (AssessedTgaData.AssessedMethodData method : sortedMethods) {
			// The file node is looked up or created under the synthetic root, keyed by the
			// method's uniform path.
			TgaMethodTreeMapNode fileNode = TgaMethodTreeMapNode.findOrCreateNode(root,
					method.getLocation().getUniformPath());
			// Each method becomes one leaf under its file, carrying its test gap state.
			fileNode.addChild(new TgaMethodTreeMapNode(method, method.getTestGapState()));
		}
		// The returned node is the one at the requested root path, not the synthetic root built
		// above.
		return TgaMethodTreeMapNode.findOrCreateNode(root, rootUniformPath.toString());
	}

}
