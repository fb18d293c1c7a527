/*
 * Declares the REST contract for the named test list descriptors of a project: listing them in
 * full or by name, saving one from the request body, and deleting one by name. Reading requires
 * the VIEW permission, while saving and deleting require EDIT_TEST_QUERIES.
 */
package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testimpact.TestListDescriptor;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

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

/** An API to manage/store test lists. */
public interface IStoredTestListsService {

	@GET
	@Operation(summary = "Get stored test lists", description = "Retrieves the list of available test list descriptors.", tags = "Test Intelligence")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	List<TestListDescriptor> getStoredTestLists() throws StorageException;

	/**
	 * Returns only the names, for callers that need no full descriptors.
	 */
	@GET
	@Path("names")
	@Operation(summary = "Get stored test lists names", description = "Retrieves the list of available test list descriptors names.", tags = "Test Intelligence")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	List<String> getStoredTestListsNames() throws StorageException;

	/**
	 * Has no path of its own, so the descriptor is posted to the collection root; the request body
	 * is marked as required.
	 */
	@POST
	@Operation(summary = "Save a given test list", description = "Creates a test list descriptor in the system.", tags = "Test Intelligence")
	@RequiresProjectPermission(EProjectPermission.EDIT_TEST_QUERIES)
	void saveTestListDescriptor(
			@RequestBody(required = true) TestListDescriptor testListDescriptor) throws StorageException;

	/**
	 * The name comes from the last path segment and identifies the list; an unknown name is
	 * documented to yield a 404.
	 */
	@DELETE
	@Path("{testListName}")
	@Operation(summary = "Delete test list", description = "Deletes a test list descriptor from the system.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "Pareto list with the given name could not be found.")
	})
	@RequiresProjectPermission(EProjectPermission.EDIT_TEST_QUERIES)
	void deleteTestListDescriptor(
			@Parameter(description = "Name of the test list to delete") @PathParam("testListName") String testListName) throws StorageException;

}
