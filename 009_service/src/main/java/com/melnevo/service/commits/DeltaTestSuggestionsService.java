package com.melnevo.service.commits;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.merge_request.BranchPointNotFoundException;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testimpact.TiaPartitionsQueryParams;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.testimpact.TestSuggestions;
import com.melnevo.service.testimpact.TgaBasedTestSuggestionsServiceBase;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Retrieves test suggestions for a given linear delta.
 */
@Path("api/projects/{project}/test-suggestions")
public class DeltaTestSuggestionsService extends TgaBasedTestSuggestionsServiceBase {

	/**
	 * Retrieves the test suggestions for the given delta between t0 and t1. All tests that execute tested subjects
	 * that have changed between the commits {@code t0} and {@code t1} are included and thus "suggested".
	 *
	 * @param timeIntervalBasedServiceQueryOptions Query options to describe baseline (t0) and current (t1) of the
	 *                                             delta given.
	 * @param partitionsQueryParams                options to customize the test partitions that are included in the
	 *                                             result, see {@link TiaPartitionsQueryParams}
	 * @param includeExecuted                      Whether to include executed tests in the list of suggested tests
	 */
	@GET
	@Operation(summary = "Get test suggestions for linear delta", description = "Retrieves the test suggestions " +
			"for a given " +
			"linear delta. This are all tests that are expected to execute the methods " + "that have been changed " +
			"in the given timeframe.", tags = "Test Intelligence")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public TestSuggestions getTestSuggestionsForDelta(
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedServiceQueryOptions,
			@BeanParam TiaPartitionsQueryParams partitionsQueryParams,
			@QueryParam("include-executed-tests") boolean includeExecuted) throws
			StorageException, InterruptedException, RepositoryException, BranchPointNotFoundException {

		// The test gap options fix the scope to the code root with all other options off or null,
		// so no path restriction applies beyond the partitions and time interval.
		return getTestSuggestions(
				partitionsQueryParams, null,
				timeIntervalBasedServiceQueryOptions,
				new TgaRequestQueryOptions(false, null, false, UniformPath.codeRoot(), null),
				includeExecuted
		);
	}

}
