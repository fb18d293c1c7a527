package com.melnevo.service.issues;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.merge_request.BranchPointNotFoundException;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testimpact.TiaPartitionsQueryParams;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.testimpact.TestSuggestions;
import com.melnevo.service.testimpact.TgaBasedTestSuggestionsServiceBase;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Suggests test cases that are expected to execute the changes made in the context of a ticket (e.g. Jira).
 */
@Path("api/projects/{project}/issues/{issueId}/test-suggestions")
public class IssueTestSuggestionsService extends TgaBasedTestSuggestionsServiceBase {

	/**
	 * Generates a list of test suggestions for the given ticket based on the supplied partition specification.
	 *
	 * @param issueId               ID of the issue to retrieve impacted tests for.
	 * @param includeExecuted       if true we will add all impacted tests even if they were already executed as part
	 *                              of the partitions specified in the {@link TiaPartitionsQueryParams}.
	 * @throws RepositoryException    if the Melnevo repository cannot be opened or read.
	 */
	@GET
	@Operation(summary = "Get test suggestions by issue",
			description = "Retrieves the test suggestions for a given issue. This are all tests that are expected to execute the methods that "
					+ "have been changed in the context of the given ticket.", responses = {
			@ApiResponse(responseCode = "404", description = "The issue identified by given ID could not be found.") },
			tags = { "Issues", "Test Intelligence" })
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public TestSuggestions getIssueTestSuggestions(
			@Parameter(description = "ID of the issue to retrieve impacted tests for. "
					+ IssueService.MELNEVO_ISSUE_ID_PARAMETER_FORMAT_DESCRIPTION,
					schema = @Schema(type = "string")) @PathParam("issueId") MelnevoIssueId issueId,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TiaPartitionsQueryParams partitionsQueryParams,
			@QueryParam("include-executed-tests") boolean includeExecuted)
			throws StorageException, InterruptedException, RepositoryException, BranchPointNotFoundException {

		// The issue ID is passed as its string form, "connector|external", as the issue filter of
		// the TGA query. The other flags and null options take the query defaults, while the
		// branch and time range come from issueTgaParameters.
		return getTestSuggestions(partitionsQueryParams, issueTgaParameters, new TimeIntervalBasedServiceQueryOptions(),
				new TgaRequestQueryOptions(false, issueId.toString(), false, null, null), includeExecuted);
	}

}
