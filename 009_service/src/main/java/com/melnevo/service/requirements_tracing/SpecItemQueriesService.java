/*
 * Exposes list, save and delete endpoints for a project's stored spec item queries by binding the
 * generic stored-query base class to the SPEC_ITEM query type. Listing needs view permission,
 * while saving and deleting need the dedicated spec item query edit permission. Each endpoint
 * delegates straight to the base class, which works on the query type fixed in the constructor.
 */
package com.melnevo.service.requirements_tracing;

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

@Path("api/projects/{project}/spec-items/queries")
public class SpecItemQueriesService extends StoredQueriesServiceBase {

	/**
	 * The type passed here selects which stored queries the inherited getAllQueries, storeQuery
	 * and deleteQuery work on, so all three endpoints share it.
	 */
	public SpecItemQueriesService() {
		super(StoredQueryIndex.EStoredQueryType.SPEC_ITEM);
	}

	/**
	 * @throws StorageException if an error occurs
	 */
	@GET
	@Operation(summary = "Get spec item queries", description = "Retrieves the list of available spec item query descriptors.", tags = {
			"Specification Items", "Stored Queries" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<StoredQueryDescriptor> getSpecItemQueries() throws StorageException {
		// Returns exactly what the base class lists for the spec item query type, with no
		// filtering here.
		return getAllQueries();
	}

	/**
	 * Saves a spec item query descriptor to the system.
	 *
	 * @throws StorageException if an error occurs
	 */
	@POST
	@Operation(summary = "Save spec item query", description = "Creates an spec item query descriptor in the system.", tags = {
			"Specification Items", "Stored Queries" })
	@RequiresProjectPermission(EProjectPermission.EDIT_SPEC_ITEM_QUERIES)
	public void saveSpecItemQueryDescriptor(
			@RequestBody(required = true) StoredQueryDescriptor specItemQueryDescriptor) throws StorageException {

		// The descriptor goes to the base class as received. Whether an existing query with the
		// same name is replaced is decided there.
		storeQuery(specItemQueryDescriptor);
	}

	/**
	 * Deletes a spec item query descriptor from the system.
	 *
	 * @throws StorageException if an error occurs
	 */
	@DELETE
	@Path("{specItemQueryName}")
	@Operation(summary = "Delete spec item query", description = "Deletes a spec item query descriptor from the system.", tags = {
			"Specification Items",
			"Stored Queries" }, responses = @ApiResponse(responseCode = "404", description = "Spec item query with given name could not be found."))
	@RequiresProjectPermission(EProjectPermission.EDIT_SPEC_ITEM_QUERIES)
	public void deleteSpecItemQueryDescriptor(
			@Parameter(description = "Name of the spec item query to delete") @PathParam("specItemQueryName") String specItemQueryName)
			throws StorageException {

		// The name is the last URL path segment. Nothing here checks that the query exists, so the
		// documented 404 for an unknown name has to come from deleteQuery.
		deleteQuery(specItemQueryName);
	}

}
