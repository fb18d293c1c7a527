/*
 * Exposes list, create and delete endpoints for stored queries of the test type, each delegating
 * to an inherited helper of the stored-queries base class. Reading needs view permission on the
 * project, while saving and deleting need the separate permission for editing test queries.
 */
package com.melnevo.service.tests;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.query.StoredQueryDescriptor;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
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

@Path("api/projects/{project}/tests/queries")
public class StoredTestQueriesService extends StoredQueriesServiceBase {

	/**
	 * Passes the TEST query type to the base class; none of the three endpoints names a type
	 * itself.
	 */
	public StoredTestQueriesService() {
		super(StoredQueryIndex.EStoredQueryType.TEST);
	}

	@GET
	@Operation(summary = "Get stored test queries",
			description = "Retrieves the list of available test query descriptors.",
			tags = {"Tests", "Stored Queries"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<StoredQueryDescriptor> getStoredTestQueries() throws StorageException {
		return getAllQueries();
	}

	@POST
	@Operation(summary = "Save test query", description = "Creates a test query descriptor in the system.",
			tags = {"Tests", "Stored Queries"})
	@RequiresProjectPermission(EProjectPermission.EDIT_TEST_QUERIES)
	public void saveTestQueryDescriptor(
			@RequestBody(required = true)
			StoredQueryDescriptor testMetricDescriptor
	) throws StorageException {
		// The descriptor from the request body is passed on unchanged, with no checks in this
		// method.
		storeQuery(testMetricDescriptor);
	}

	@DELETE
	@Path("{testQueryName}")
	@Operation(summary = "Delete test query", description = "Deletes a test query descriptor from the system.",
			tags = {"Stored Queries", "Tests"}, responses = {
			@ApiResponse(responseCode = "404", description = "Test query with the given name could not be found.")
	})
	@RequiresProjectPermission(EProjectPermission.EDIT_TEST_QUERIES)
	public void deleteTestQueryDescriptor(
			@Parameter(description = "Name of the test query to delete")
			@PathParam("testQueryName")
			String testQueryName
	) throws StorageException {
		// Only the name from the path identifies the query; this method does no existence check
		// and leaves the lookup to deleteQuery.
		deleteQuery(testQueryName);
	}
}
