/*
 * Serves a GET endpoint that finds the methods whose test-gap state is UNTESTED_CHANGE and, for
 * each one, the partitioned set of tests that cover it. A test-gap request is built from the query
 * parameters, then fetched and assessed. The surviving method locations are turned into MethodIds
 * through MethodIdIndex, and those ids are looked up in CoverageUnitToMethodsMapIndex. The lookup
 * is limited to the selected partitions unless all partitions are requested. Both indexes are read
 * at the request's index-access commit, so ids and coverage come from the same state.
 */
package com.melnevo.service.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.PartitionedTestSet;
import com.melnevo.index.testimpact.TiaPartitionsQueryParams;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Computes coverage overlays based on impacted tests.
 */
@Path("api/projects/{project}/overlay-tests")
public class ImpactedTestCoverageOverlayService extends CrossAnnotationServiceBase {

	/**
	 * The result is two parallel lists. Element i of the test sets belongs to element i of the
	 * method locations.
	 */
	@GET
	@Operation(summary = "Get test coverage overlay", description = "Retrieves the methods that are expected to be covered by "
			+ "the impacted tests if they are rerun.", tags = "Test Intelligence")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TestCoverageOverlayData getTestCoverageOverlay(
			@BeanParam TiaPartitionsQueryParams partitionsQueryParams,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam TgaRequestAssessmentQueryOptions assessmentQueryOptions) throws StorageException, RepositoryException {
		// An explicit selection with no partitions could match no coverage. Both lists come back
		// empty without running the test-gap query.
		if (!partitionsQueryParams.isAllPartitions() && partitionsQueryParams.getPartitions().isEmpty()) {
			// Early exit if no partitions are selected
			return new TestCoverageOverlayData(Collections.emptyList(), Collections.emptyList());
		}
		ITgaRequest request = createTgaRequest(partitionsQueryParams.toCoverageSourceQueryParameters(CollectionUtils.emptyList()),
				timeIntervalBasedParameters, tgaRequestParameters, issueTgaParameters, assessmentQueryOptions);

		AssessedTgaData assessedTestGapData = request.fetchAndAssessData();
		// This one commit is reused for both index reads below, so method ids and coverage stay
		// consistent with the assessed data.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(request.getIndexAccessCommit());

		// only get methods with untested changes
		List<MethodLocation> untestedChangedMethodLocations = CollectionUtils
				.filterAndMap(assessedTestGapData.getMethods(),
						method -> method.getTestGapState() == ETestGapState.UNTESTED_CHANGE,
						AssessedTgaData.AssessedMethodData::getLocation);

		MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOption);
		// The ids are mapped one per location in the same order, which is what keeps the final
		// lists aligned. Nulls are removed only for the index query below, not from this list, so
		// the alignment holds.
		List<MethodId> untestedChangedMethodIds = ImpactedTestUtils
				.computeMethodIds(methodIdIndex, untestedChangedMethodLocations);

		CoverageUnitToMethodsMapIndex testsToMethodsMapIndex = openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				historyAccessOption);
		// Passing all partitions uses the unrestricted index query. Otherwise, only coverage from
		// partitionsQueryParams.getPartitions() counts.
		Map<MethodId, PartitionedTestSet> testsToMethodsMapping = ImpactedTestUtils.computeMethodToTestsMapping(
				testsToMethodsMapIndex, partitionsQueryParams,
				CollectionUtils.filter(untestedChangedMethodIds, Objects::nonNull));

		// Each id is looked up in the mapping in order. An id with no entry yields a null element
		// rather than being dropped. For example, with three changed methods where only the second
		// has no coverage, the result is [setA, null, setC].
		List<PartitionedTestSet> testsCoveringChangedMethods = CollectionUtils.map(untestedChangedMethodIds,
				testsToMethodsMapping::get);
		return new TestCoverageOverlayData(untestedChangedMethodLocations, testsCoveringChangedMethods);
	}

	/**
	 * For some modified methods, describes the tests that are expected to cover them.
	 *
	 * @param methodLocations      list of modified method locations.
	 * @param testsCoveringMethods for each modified method, a list of partitions with tests.
	 */
	public static class TestCoverageOverlayData {

		/**
		 * Each name is used both on the field and on the constructor parameter, so the JSON key is
		 * the same in both directions.
		 */
		private static final String METHOD_LOCATIONS_PROPERTY = "methodLocations";
		private static final String TESTS_COVERING_METHODS_PROPERTY = "testsCoveringMethods";

		@JsonProperty(METHOD_LOCATIONS_PROPERTY)
		private final List<MethodLocation> methodLocations;

		@JsonProperty(TESTS_COVERING_METHODS_PROPERTY)
		private final List<PartitionedTestSet> testsCoveringMethods;

		/**
		 * The constructor is private, so only code inside the enclosing class, such as the empty
		 * early exit and the normal return, creates instances.
		 */
		private TestCoverageOverlayData(@JsonProperty(METHOD_LOCATIONS_PROPERTY) List<MethodLocation> methodLocations,
				@JsonProperty(TESTS_COVERING_METHODS_PROPERTY) List<PartitionedTestSet> testsCoveringMethods) {
			// The lists are stored as passed. Later changes to them by the caller show through in
			// this object.
			this.methodLocations = methodLocations;
			this.testsCoveringMethods = testsCoveringMethods;
		}

	}

}
