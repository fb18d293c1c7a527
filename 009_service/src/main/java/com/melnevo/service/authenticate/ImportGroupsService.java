/*
 * Imports every user of one remote group and makes the caller the group's owner. The local group
 * index is checked first, so an existing group name is rejected with 400 before any remote server
 * is contacted. Otherwise the provider for the server type builds an import strategy for the named
 * server, and that strategy performs the import. Only after it returns is the current user made
 * owner. Missing entities map to 404 and tool client errors to 400.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolClientException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.IImportGroupsStrategy;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.UserGroupIndex;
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
 * REST API to import a group from an user management server.
 */
@Path("api/auth/import/groups")
public class ImportGroupsService extends ApiBase {

	/**
	 * Carries both CREATE_USERS and CREATE_GROUPS in its permission annotation, and returns the
	 * user names that the strategy reports.
	 */
	@POST
	@Operation(summary = "Import group", description = "Imports all users of one group from a remote server. Returns the list of imported user names.", responses = {
			@ApiResponse(responseCode = "404", description = "The given server or group could not be found"),
			@ApiResponse(responseCode = "500", description = "The group already exists") }, tags = { "Users",
			"Groups" })
	@RequiresGlobalPermission({ EGlobalPermission.CREATE_USERS, EGlobalPermission.CREATE_GROUPS })
	@Path("{groupName}")
	public List<String> importGroup(
			@Parameter(description = "The name of the group that should be imported.") @PathParam("groupName") String groupName,
			@Parameter(description = "The name of the remote server.", required = true) @QueryParam("server-name") String serverName,
			@Parameter(description = "The type of the remote server (e.g. ldap or crowd).", required = true) @QueryParam("server-type") EAuthenticationTool serverType)
			throws StorageException, AuthenticationToolException {

		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class);
		// A non-null lookup means the group already exists locally; rejecting it here avoids any
		// remote call.
		if (groupIndex.getUserGroup(groupName) != null) {
			throw new BadRequestException("Group '" + groupName + "' already exists. Cannot import existing groups!");
		}

		try {
			IAuthenticationToolProvider toolProvider = AuthenticationToolUtils.getProvider(serverType,
					getGlobalStorageSystem(), serviceInfo.getMessageBroker());
			IImportGroupsStrategy groupImportStrategy = toolProvider.createImportGroupsStrategy(serverName);
			List<String> users = groupImportStrategy.importGroup(groupName);
			// Runs only after importGroup returned without throwing, so a failed import leaves no
			// ownership entry for groupName.
			getPermissions().createPermissionModifier()
					.makeCurrentUserOwner(EBasicPermissionScope.GROUPS, groupName);
			return users;
		} catch (AuthenticationEntityNotFoundException e) {
			// Any of the three calls above may throw this; it is mapped to 404 with the original
			// message and cause.
			throw new NotFoundException(e.getMessage(), e);
		} catch (AuthenticationToolClientException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

}
