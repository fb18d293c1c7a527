/*
 * Serves a treemap that shows, for each method under a path, whether its coverage comes from the
 * first partition set, the second, both or neither. Two execution-only test gap requests are built
 * with the same time interval and path but different partitions, and each is fetched and assessed.
 * The first result's methods form the leaves. Each leaf's overlap state comes from two lookups of
 * the locations marked as executed. The tree then has its areas aggregated, large BW subtrees
 * scaled down and its values aggregated, and it is wrapped so the response keeps a fixed shape.
 */
package com.melnevo.service.metrics.treemap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.merge_request.BranchPointNotFoundException;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testgap.treemap.CoverageOverlapMethodTreeMapNode;
import com.melnevo.index.testgap.treemap.MethodTreeMapNodeBase;
import com.melnevo.index.testgap.treemap.TreeMapNodeBase;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service endpoints for retrieving coverage overlap treemap data.
 */
@Path("api/projects/{project}/coverage/overlap-treemap")
public class CoverageOverlapTreeMapService extends ApiBase {

	/**
	 * Retrieves coverage overlay treemap. For each method in the project, the treemap shows whether a method is covered by
	 * the partitions in set 1, set 2 or both.
	 */
	@GET
	@Cache(maxAge = 5, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Get coverage overlay treemap", description = "Retrieves a coverage overlay treemap. For each "
			+ "method in the project, the treemap shows whether a method is covered by the partitions in set 1, set " + "2 or both.", tags = "Test Coverage", responses = {
			@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at "
					+ "given timestamp.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@SuppressWarnings("deprecation")
	public CoverageOverlapTreeMapWrapper getCoverageOverlapTreeMap(
			@QueryParam("uniform-path") UniformPath uniformPath,
			@QueryParam("partitions1") List<String> partitions1,
			@QueryParam("all-partitions1") boolean allPartitions1,
			@QueryParam("partitions2") List<String> partitions2,
			@QueryParam("all-partitions2") boolean allPartitions2,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters) throws StorageException,
			RepositoryException, BranchPointNotFoundException {

		// The two requests differ only in their partition parameters. Execution-only assessment
		// means the state reflects whether a method was executed.
		ITgaRequest request1 = ITgaRequest
				.createRequest(new CoverageSourceQueryParameters(List.of(), partitions1, allPartitions1),
						timeIntervalBasedParameters,
						new TgaRequestQueryOptions(false, null, false, uniformPath, null), null,
						ETgaAssessmentType.EXECUTION_ONLY, getIndexLayer(), serviceInfo.getPrimaryPublicId(),
						getUser());
		ITgaRequest request2 = ITgaRequest
				.createRequest(new CoverageSourceQueryParameters(List.of(), partitions2, allPartitions2),
						timeIntervalBasedParameters,
						new TgaRequestQueryOptions(false, null, false, uniformPath, null), null,
						ETgaAssessmentType.EXECUTION_ONLY, getIndexLayer(), serviceInfo.getPrimaryPublicId(),
						getUser());

		AssessedTgaData assessedData1 = request1.fetchAndAssessData();
		AssessedTgaData assessedData2 = request2.fetchAndAssessData();

		// Leaves come from the first request's methods only. The second result contributes just
		// its executed-location lookup, tested against those methods.
		return createCoverageOverlapTreeMap(assessedData1.getMethods(), uniformPath,
				buildIsExecutedLookup(assessedData1), buildIsExecutedLookup(assessedData2));
	}

	private static Predicate<MethodLocation> buildIsExecutedLookup(AssessedTgaData assessedTestGapData) {
		List<AssessedTgaData.AssessedMethodData> methods = assessedTestGapData.getMethods();
		// Only methods in the EXECUTED state count as covered; any other test gap state is treated
		// as not covered by that set.
		Set<MethodLocation> executedMethods = methods.stream()
				.filter(assessedMethodData -> assessedMethodData.getTestGapState() == ETestGapState.EXECUTED)
				.map(AssessedTgaData.AssessedMethodData::getLocation).collect(Collectors.toSet());

		// The lookup is membership in the executed set, so a location missing from a result counts
		// as not executed.
		return executedMethods::contains;
	}


	/**
	 * Creates a treemap which displays the covered methods in the range defined by the given uniformPath.
	 */
	private static CoverageOverlapTreeMapWrapper createCoverageOverlapTreeMap(
			List<AssessedTgaData.AssessedMethodData> methods, UniformPath rootUniformPath,
			Predicate<MethodLocation> lookup1, Predicate<MethodLocation> lookup2) {
		CoverageOverlapMethodTreeMapNode rootNode = buildTreeMapNodes(methods, rootUniformPath, lookup1, lookup2);
		// Area aggregates must exist first, because the BW scaling compares the root's area with
		// its BW child's area.
		rootNode.recalculateAreaAggregates();
		// If a "BW Objects" child covers more than half, but not all, of the root area, its leaves
		// are scaled by nonBw/bw. For example, root 100 and BW 80 give a factor of 20/80 = 0.25,
		// so the BW leaves sum to 20 and match the rest.
		AbapTreemapUtils.scaleAbapBwNodes(rootNode);
		// Values are aggregated last, after all area changes are done.
		rootNode.aggregateValues();
		return new CoverageOverlapTreeMapWrapper(rootNode);
	}

	private static CoverageOverlapMethodTreeMapNode buildTreeMapNodes(
			List<AssessedTgaData.AssessedMethodData> methods, UniformPath rootUniformPath,
			Predicate<MethodLocation> lookup1, Predicate<MethodLocation> lookup2) {
		CoverageOverlapMethodTreeMapNode root = new CoverageOverlapMethodTreeMapNode();
		// Methods are processed in location order, so children are added to their file nodes in
		// that order.
		List<AssessedTgaData.AssessedMethodData> sortedMethods = CollectionUtils.sort(methods,
				Comparator.comparing(AssessedTgaData.AssessedMethodData::getLocation));

		for (AssessedTgaData.AssessedMethodData method : sortedMethods) {
			// Each method goes under the node for its file path, looked up from the synthetic
			// root.
			CoverageOverlapMethodTreeMapNode fileNode = CoverageOverlapMethodTreeMapNode.findOrCreateNode(root,
					method.getLocation().getUniformPath());
			fileNode.addChild((TreeMapNodeBase) new CoverageOverlapMethodTreeMapNode(method.getLocation().getUniformPath(),
					method.getLocation().getRegion(), method.getMethodName(),
					getCoveredInPartitions(method, lookup1, lookup2)));
		}
		// The response is the node at the requested root path, not the synthetic root that holds
		// all files.
		return CoverageOverlapMethodTreeMapNode.findOrCreateNode(root, rootUniformPath.toString());
	}

	private static CoverageOverlapMethodTreeMapNode.EOverlapState getCoveredInPartitions(
			AssessedTgaData.AssessedMethodData method, Predicate<MethodLocation> lookup1,
			Predicate<MethodLocation> lookup2) {
		boolean containedIn1 = lookup1.test(method.getLocation());
		boolean containedIn2 = lookup2.test(method.getLocation());
		// Both sets are checked first, so a method executed in both is never reported as only one
		// set.
		if (containedIn1 && containedIn2) {
			return CoverageOverlapMethodTreeMapNode.EOverlapState.BOTH;
		} else if (containedIn1) {
			return CoverageOverlapMethodTreeMapNode.EOverlapState.SET_ONE;
		} else if (containedIn2) {
			return CoverageOverlapMethodTreeMapNode.EOverlapState.SET_TWO;
		} else {
			return CoverageOverlapMethodTreeMapNode.EOverlapState.NONE;
		}

	}

	/**
	 * Wraps {@link #treemap} to hide the fact that if {@link CoverageOverlapMethodTreeMapNode} is serialized flat
	 * {@link TreeMapNodeBase}s are mapped to the root node. We want the response to be a valid {@link TreeMapNodeBase}
	 * structure, even in the case of only flat nodes compared to a schema where the flat {@link TreeMapNodeBase}s are
	 * serialized as a list.
	 */
	public static class CoverageOverlapTreeMapWrapper {

		/**
		 * One constant names the property for the field and the creator argument, so serializing
		 * and deserializing use the same key.
		 */
		private static final String TREEMAP_PROPERTY = "treemap";

		@JsonProperty(TREEMAP_PROPERTY)
		private final CoverageOverlapMethodTreeMapNode treemap;

		/**
		 * Lets JSON deserialization rebuild the wrapper through this constructor.
		 */
		@JsonCreator
		public CoverageOverlapTreeMapWrapper(@JsonProperty(TREEMAP_PROPERTY) CoverageOverlapMethodTreeMapNode treemap) {
			this.treemap = treemap;
		}

		/**
		 * Returns the {@link #treemap}.
		 */
		public MethodTreeMapNodeBase getTreemap() {
			return treemap;
		}
	}
}
