/*
 * Declares the REST surface of the change-based test-suggestion service. It inherits the shared
 * job lifecycle, typed with change-based options and summary, and adds two reads: the result of a
 * job, and the risk methods that the suggestions are meant to cover. Both added endpoints check
 * RETRIEVE_TEST_SUGGESTIONS.
 */
package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.suggestion.ChangeBasedJobResultSummary;
import com.melnevo.index.testimpact.suggestion.ChangeBasedSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.RisksDefinition;
import com.melnevo.index.testimpact.suggestion.change_based.ChangeBasedTestSelection;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Binding the type parameters fixes the setupJob request body and the return types of
 * getJobOptions and getJobRun to the change-based types.
 */
public interface IChangeBasedTestSuggestionServiceApi
		extends IAsyncTestSuggestionServiceApi<ChangeBasedSuggestionJobOptions, ChangeBasedJobResultSummary> {

	/**
	 * Returns a job's outcome as a ChangeBasedTestSelection. Besides storage errors, the signature
	 * lets interrupted or failed computations surface as InterruptedException or
	 * ExecutionException.
	 */
	@GET
	@Path("jobs/{jobId}/result")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Retrieve the list of tests that are similar to the defined risk areas.", tags = "Test Intelligence", responses = {})
	ChangeBasedTestSelection getChangeRelatedTestsJobResult(@PathParam("jobId") String jobId)
			throws StorageException, InterruptedException, ExecutionException;

	/**
	 * Takes no job id: the risks come straight from the RisksDefinition bean parameters and the
	 * end query parameter, whose accepted forms the parameter description spells out. The result
	 * pairs each risk method with a list of pairs, each holding a change timestamp and the issue
	 * ids of that change.
	 */
	@GET
	@Path("risks")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Get risk methods along with an origin of the risk", description = "Returns all methods that are considered a risk and should therefore be covered with tests. These are either risks because there were changes to the methods in the given time range, or these methods were changed in context of the given issues (defined by an issue query). Along with each method, we provide the last timestamps (long values) of changes and the issue ids in context of that these changes were made.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
	})
	PairList<MethodLocation, PairList<Long, Set<MelnevoIssueId>>> getRisks(
			@BeanParam RisksDefinition risksDefinition,
			@Parameter(description = "The end commit (inclusive). " +
					"This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided " +
					"or \"HEAD\" to refer to the most recent commit. " +
					"This can optionally be prefixed by the name of the branch, followed by a colon (by default, we use the default branch). " +
					"You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. " +
					"p2 would resolve to the parent of the immediate parent and so on. In merge commits, the parent resolution considers only the first parent. " +
					"You can append \"e\" to include the potential external report uploads of the commit. A parameter value that uses all features would be " +
					"\"master:1601637680000p1e\"") @QueryParam("end") UnresolvedCommitDescriptor endCommit)
			throws StorageException, ExecutionException, InterruptedException;

}
