/*
 * Exposes two POST endpoints that synchronize Melnevo groups, and the users in them, with a named
 * remote authentication server. Each request resolves a provider for the given server type from
 * the global storage system and the service's message broker. It asks that provider for a group
 * synchronization strategy bound to the server name and leaves the actual work to the strategy.
 * Not-found errors from the tool become HTTP 404 and tool client errors become HTTP 400, while
 * storage errors and other tool exceptions pass through unchanged.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolClientException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.ISynchronizeGroupsStrategy;
import com.melnevo.core.permissions.roles.EGlobalPermission;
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

/** Groups from remote servers will automatically be synchronized with Melnevo. */
@Path("api/auth/synchronization/groups")
public class SynchronizeGroupsService extends ApiBase {

	/**
	 * Returns the group names reported by the strategy as they are; this endpoint adds no
	 * filtering or ordering of its own.
	 */
	@POST
	@Operation(summary = "Synchronize groups", description = "Synchronizes all groups with a remote server. Will also automatically update all users in the groups. "
			+ "In case groups are deleted on the server, the process will remove all users (and additional remote server information) from them, "
			+ "but will not delete them, in order to preserve access rights. Returns a list containing the names of the synchronized groups.", responses = {
					@ApiResponse(responseCode = "404", description = "The given server could not be found") }, tags = {
							"Users", "Groups" })
	@RequiresGlobalPermission({ EGlobalPermission.CREATE_USERS, EGlobalPermission.CREATE_GROUPS })
	public List<String> synchronizeAllGroups(
			@Parameter(description = "The name of the remote server.", required = true) @QueryParam("server-name") String serverName,
			@Parameter(description = "The type of the remote server (e.g. ldap or crowd).", required = true) @QueryParam("server-type") EAuthenticationTool serverType)
			throws StorageException, AuthenticationToolException {
		try {
			// A new provider is resolved on every call, so this class keeps no state between
			// requests.
			IAuthenticationToolProvider toolProvider = AuthenticationToolUtils.getProvider(serverType,
					getGlobalStorageSystem(), serviceInfo.getMessageBroker());
			// The server name is not checked here; an unknown server surfaces from the strategy
			// factory or the synchronization as AuthenticationEntityNotFoundException and is
			// mapped to 404 below.
			return toolProvider.createSynchronizeGroupsStrategy(serverName).synchronizeAllGroups();
		} catch (AuthenticationEntityNotFoundException e) {
			// Keeps the tool's message and cause so the client sees which server or group was not
			// found.
			throw new NotFoundException(e.getMessage(), e);
		} catch (AuthenticationToolClientException e) {
			// Errors the tool attributes to the request itself are returned as 400 instead of a
			// server error.
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/**
	 * Same flow as synchronizeAllGroups, but for the single group named in the path.
	 */
	@POST
	@Operation(summary = "Synchronize group", description = "Synchronizes the given group with a remote server. Will also automatically update all users in the group. "
			+ "In case the group is deleted on the server, the process will remove all users (and additional remote server information) from it, "
			+ "but will not delete it, in order to preserve access rights.", responses = {
					@ApiResponse(responseCode = "404", description = "The given server or group could not be found") }, tags = {
							"Users", "Groups" })
	@RequiresGlobalPermission({ EGlobalPermission.CREATE_USERS, EGlobalPermission.CREATE_GROUPS })
	@Path("{groupName}")
	public void synchronizeSingleGroup(
			@Parameter(description = "The name of the group that should be synchronized.") @PathParam("groupName") String groupName,
			@Parameter(description = "The name of the remote server.", required = true) @QueryParam("server-name") String serverName,
			@Parameter(description = "The type of the remote server (e.g. ldap or crowd).", required = true) @QueryParam("server-type") EAuthenticationTool serverType)
			throws StorageException, AuthenticationToolException {
		try {
			IAuthenticationToolProvider toolProvider = AuthenticationToolUtils.getProvider(serverType,
					getGlobalStorageSystem(), serviceInfo.getMessageBroker());
			ISynchronizeGroupsStrategy synchronizeGroupsStrategy = toolProvider.createSynchronizeGroupsStrategy(serverName);

			// The group name goes to the strategy unchecked, so an unknown group can only be
			// reported by the strategy, which ends as 404 through the catch below.
			synchronizeGroupsStrategy.synchronizeSingleGroup(groupName);
		} catch (AuthenticationEntityNotFoundException e) {
			throw new NotFoundException(e.getMessage(), e);
		} catch (AuthenticationToolClientException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

}
