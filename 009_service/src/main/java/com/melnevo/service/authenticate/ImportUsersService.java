/*
 * Imports a single user from a remote user management server and makes the caller that user's
 * owner. A user already present in the local index is rejected with 400 before the remote server
 * is used. The import strategy, built by the provider for the server type and name, returns the
 * imported users. An empty result is turned into 404, and ownership is granted only after a
 * non-empty result. The response is the requested user name.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolClientException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.IImportUsersStrategy;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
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

/** REST API to import a user from an user management server. */
@Path("api/auth/import/users")
public class ImportUsersService extends ApiBase {

	/**
	 * Needs CREATE_USERS. The response body is the user name from the path, not a name read from
	 * the imported User objects.
	 */
	@POST
	@Operation(summary = "Import user", description = "Imports one user from a remote server. Returns the name of the imported user.", responses = {
			@ApiResponse(responseCode = "404", description = "The given server or user could not be found"),
			@ApiResponse(responseCode = "500", description = "The user already exists") }, tags = { "Users" })
	@RequiresGlobalPermission(EGlobalPermission.CREATE_USERS)
	@Path("{userName}")
	public String importUser(
			@Parameter(description = "The name of the user that should be imported.") @PathParam("userName") String userName,
			@Parameter(description = "The name of the remote server.", required = true) @QueryParam("server-name") String serverName,
			@Parameter(description = "The type of the remote server (e.g. ldap or crowd).", required = true) @QueryParam("server-type") EAuthenticationTool serverType)
			throws StorageException, AuthenticationToolException {

		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		// A non-null lookup means the name is taken locally, so the import stops here with 400.
		if (userIndex.getUser(userName) != null) {
			throw new BadRequestException(
					"User '%s' already exists. Cannot import existing users!".formatted(userName));
		}

		try {
			IAuthenticationToolProvider toolProvider = AuthenticationToolUtils.getProvider(serverType,
					getGlobalStorageSystem(), serviceInfo.getMessageBroker());
			IImportUsersStrategy userImportStrategy = toolProvider.createImportUsersStrategy(serverName);
			List<User> users = userImportStrategy.importUser(userName);
			// An empty list means the server returned no such user, e.g. "User 'alice' not found
			// on <type> server: corp". This NotFoundException is not one of the caught types, so
			// it leaves the method unchanged.
			if (users.isEmpty()) {
				throw new NotFoundException(
						"User '%s' not found on %s server: %s".formatted(userName, serverType, serverName));
			}
			// Reached only for a non-empty import, so no owner entry is written for a user that
			// was not found.
			getPermissions().createPermissionModifier()
					.makeCurrentUserOwner(EBasicPermissionScope.USERS, userName);
			return userName;
		} catch (AuthenticationEntityNotFoundException e) {
			// Entity-not-found errors from the provider or the strategy become 404 with the
			// original message.
			throw new NotFoundException(e.getMessage(), e);
		} catch (AuthenticationToolClientException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

}
