/*
 * Provides POST endpoints that synchronize Melnevo users with a named remote authentication
 * server, either all users at once or one user by name. Both endpoints get a user synchronization
 * strategy through getSynchronizeUsersStrategy, which resolves the provider for the server type
 * and binds it to the server name. The single-user endpoint first loads the user from the global
 * user index and rejects unknown names before the remote server is involved. Tool not-found errors
 * map to HTTP 404 and tool client errors to HTTP 400.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolClientException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.ISynchronizeUsersStrategy;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * The Melnevo users are synchronized with the Melnevo users from a remote
 * server.
 */
@Path("api/auth/synchronization/users")
public class SynchronizeUsersService extends ApiBase {

	/**
	 * Returns the names the strategy reports as updated, passed through unchanged.
	 */
	@POST
	@Operation(summary = "Synchronize users", description = "Synchronizes all users with a remote server."
			+ " Returns the names of updated users.", responses = {
					@ApiResponse(responseCode = "404", description = "The given server could not be found") }, tags = {
							"Users" })
	@RequiresGlobalPermission(EGlobalPermission.CREATE_USERS)
	public List<String> synchronizeAllUsers(
			@Parameter(description = "The name of the remote server.", required = true) @QueryParam("server-name") String serverName,
			@Parameter(description = "The type of the remote server (e.g. ldap or crowd).", required = true) @QueryParam("server-type") EAuthenticationTool serverType)
			throws StorageException, AuthenticationToolException {
		try {
			return getSynchronizeUsersStrategy(serverName, serverType).synchronizeUsers();
		} catch (AuthenticationEntityNotFoundException e) {
			throw new NotFoundException(e.getMessage(), e);
		} catch (AuthenticationToolClientException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/** Synchronize a specific user. */
	@POST
	@Operation(summary = "Synchronize user", description = "Synchronizes the given user with a remote server.", responses = {
			@ApiResponse(responseCode = "404", description = "The given server or group could not be found") }, tags = {
					"Users" })
	@RequiresGlobalPermission(EGlobalPermission.CREATE_USERS)
	@Path("{userName}")
	public void synchronizeUser(
			@Parameter(description = "The name of the user that should be synchronized.") @PathParam("userName") String userName,
			@Parameter(description = "The name of the remote server.", required = true) @QueryParam("server-name") String serverName,
			@Parameter(description = "The type of the remote server (e.g. ldap or crowd).", required = true) @QueryParam("server-type") EAuthenticationTool serverType)
			throws StorageException, AuthenticationToolException {
		// The user is looked up locally first, so a name unknown to Melnevo fails with 404 before
		// any strategy is created or the remote server is contacted.
		User user = openGlobalIndex(UserIndex.class).getUser(userName);
		if (user == null) {
			throw new NotFoundException("User not found: " + userName);
		}
		try {
			// The strategy receives the loaded User object rather than the name; not-found errors
			// raised while creating the strategy or synchronizing also end as 404.
			getSynchronizeUsersStrategy(serverName, serverType).synchronizeUser(user);
		} catch (AuthenticationEntityNotFoundException e) {
			throw new NotFoundException(e.getMessage(), e);
		} catch (AuthenticationToolClientException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/** Gets the {@link ISynchronizeUsersStrategy} for a server. */
	private ISynchronizeUsersStrategy getSynchronizeUsersStrategy(String serverName,
			EAuthenticationTool serverType) throws StorageException, AuthenticationToolException {
		// Shared by both endpoints: builds a fresh provider from the server type, the global
		// storage system and the service's message broker, then binds the strategy to the server
		// name. Exceptions go back to the callers, which translate them into HTTP errors.
		IAuthenticationToolProvider toolProvider = AuthenticationToolUtils.getProvider(serverType,
				getGlobalStorageSystem(), serviceInfo.getMessageBroker());
		return toolProvider.createSynchronizeUsersStrategy(serverName);
	}

}
