/*
 * Declares the JAX-RS user endpoints: list all, read one, create or overwrite, delete by path,
 * delete a batch from a POST body, and autocomplete usernames. getUser and deleteUser declare a
 * user permission (VIEW or DELETE) through RequiresUserPermission. For deleteUser, the entity
 * comes from the "users" path parameter, which may hold a comma-separated list of names.
 * getAllUsers, putUser, deleteUsers and the autocomplete endpoint are marked RequiresNoPermission
 * and state their access rules only as description text. PublicApi records the version since which
 * each endpoint is public. The autocomplete endpoint carries no such mark.
 */
package com.melnevo.service.user;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.user.User;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.authorization.RequiresUserPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Defines the REST API of the user service.
 */
public interface IUserServiceApi {

	/** Returns all known users visible to the current user including their last activity information. */
	@GET
	@RequiresNoPermission(description = "Only users visible to the user are returned in the get all queries.")
	@Operation(summary = "Get all users", description = "Returns a list of all users.", tags = "Users")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	List<UserWithActivity> getAllUsers() throws StorageException;

	/** Returns information about the given user. */
	@GET
	@Path("{user}")
	@Operation(summary = "Get user", description = "Returns information about one user.", tags = "Users")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	@RequiresUserPermission(EBasicPermission.VIEW)
	User getUser(@PathParam("user") String user) throws StorageException;

	/** Updates the data of the given user. */
	@PUT
	@Path("{user}")
	@Operation(summary = "Update user", description = "Creates a new user or overwrites an existing one.", tags = "Users")
	@RequiresNoPermission(
			description = "The user needs either CREATE_USER or EDIT user permissions to create or edit the user" +
					" and EDIT permissions on the groups the user is added to or removed from.")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	void putUser(@PathParam("user") String user, @RequestBody(required = true) UserService.UserData userData)
			throws StorageException;

	/** Deletes the given users. */
	@DELETE
	@Path("{users}")
	@Operation(summary = "Delete users", description = "Deletes the given users.", tags = "Users")
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	@RequiresUserPermission(value = EBasicPermission.DELETE, entityPathParameter = "users")
	String deleteUser(
			@Parameter(description = "The user names to delete. May be either a single user name or a comma separated list of names.", schema = @Schema(type = "string")) @PathParam("users") List<String> users)
			throws StorageException;

	/** Deletes a batch of users, using the POST method */
	@POST
	@Operation(summary = "Edit users", description = "Performs given user operation.", tags = "Users")
	@PublicApi(since = EMelnevoVersion.VERSION_5_5_1)
	@RequiresNoPermission(description = "Needs delete permission.")
	String deleteUsers(UserBatchOperation batchOperation) throws StorageException;

	/**
	 * A GET to "find" reaches this method, not getUser. JAX-RS ranks paths with more literal
	 * characters ahead of the "{user}" template. The regex flag is a primitive boolean, so it is
	 * false when absent, and max_matches defaults to 50.
	 */
	@GET
	@Path("find")
	@Operation(summary = "Get user autocompletion suggestions", description =
			"Gets autocompletion suggestions " +
					"based on the input", tags = "Users")
	@RequiresNoPermission
	Collection<String> autocompleteUserName(@QueryParam("token") String token, @QueryParam("regex") boolean regex,
			@QueryParam("max_matches") @DefaultValue("50") int maxMatches) throws StorageException;
}
