/*
 * REST resource that lists, saves and deletes the project's stored issue queries. The constructor
 * fixes the query type to ISSUE in StoredQueriesServiceBase, and each endpoint hands off to the
 * matching base method for that type. Listing needs only view permission, while saving and
 * deleting need permission to edit issue queries. The metrics endpoint sends its save requests
 * here as well.
 */
package com.melnevo.service.issues;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.query.StoredQueryDescriptor;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.service.query.StoredQueriesServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** Service for issue queries. */
@Path("api/projects/{project}/issues/queries")
public class IssueQueriesService extends StoredQueriesServiceBase {

	/**
	 * The ISSUE type passed here limits every base-class call below to issue queries.
	 */
	public IssueQueriesService() {
		super(StoredQueryIndex.EStoredQueryType.ISSUE);
	}

	@GET
	@Operation(summary = "Get issue queries", description = "Retrieves the list of available issue query descriptors.", tags = {"Issues",
			"Stored Queries"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<StoredQueryDescriptor> getIssueQueries() throws StorageException {
		// Returns the stored descriptors of the ISSUE type.
		return getAllQueries();
	}

	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_7_4_0)
	@Operation(summary = "Save issue query", description = "Creates an issue query descriptor in the system.", tags = {"Issues",
			"Stored Queries"})
	@RequiresProjectPermission(EProjectPermission.EDIT_ISSUE_QUERIES)
	public void saveIssueQueryDescriptor(@RequestBody(required = true) StoredQueryDescriptor issueQueryDescriptor)
			throws StorageException {
		// Same operation the metrics path's POST reaches by delegation.
		storeQuery(issueQueryDescriptor);
	}

	@DELETE
	@Path("{issueQueryName}")
	@Operation(summary = "Delete issue query", description = "Deletes an issue query descriptor from the system.", tags = {"Stored Queries",
			"Issues"}, responses = {
			@ApiResponse(responseCode = "404", description = "Issue query with the given name could not be found.")
	})
	@RequiresProjectPermission(EProjectPermission.EDIT_ISSUE_QUERIES)
	public void deleteIssueQueryDescriptor(@Parameter(description = "Name of the issue metric to delete") @PathParam("issueQueryName") String issueQueryName)
			throws StorageException {
		// No lookup happens here, so the documented 404 for an unknown name depends on what
		// deleteQuery does.
		deleteQuery(issueQueryName);
	}
}
