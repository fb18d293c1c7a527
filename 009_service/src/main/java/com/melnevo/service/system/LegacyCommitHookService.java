/*
 * Older commit hook endpoint that authenticates with a user name and access key passed as query
 * parameters instead of a login session. The GET and POST handlers both pass the repository to the
 * shared update utility with a callback. That callback authenticates the given user, builds the
 * user's service permissions from the global permission, group and project indices plus the
 * permission cache, and then checks the commit hook permission for each affected project. A
 * plain-text success response is returned once the utility call completes.
 */
package com.melnevo.service.system;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.PermissionCache;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.UserPermissionsProvider;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.Set;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;

/** Support the legacy commit hook with query parameter authentication. */
@Hidden
@LegacyApi
@Path("post-commit-hook")
public class LegacyCommitHookService extends ApiBase {

	/**
	 * These are the query parameter names for the credentials, so the access key is sent as part
	 * of the URL.
	 */
	private static final String USERNAME_PARAMETER = "user";
	private static final String ACCESS_KEY_PARAMETER = "access-token";

	/** Service name */
	public static final String SERVICE_NAME = "post-commit-hook";

	/** Name of the parameter for the repository. */
	private static final String REPOSITORY_PARAMETER = "repository";

	/**
	 * The same text documents the repository parameter of both handlers.
	 */
	private static final String REPOSITORY_PARAM_DESCRIPTION =
			"The URL of the repository affected or a prefix of the URL. To determine triggers that should be " +
					"scheduled, this URL must be a prefix of the repository URLs used by the triggers. So being too " +
					"detailed here might stop the hook from working.";

	private static final String USERNAME_PARAM_DESCRIPTION = "The name of the user used for authentication.";

	private static final String ACCESS_KEY_PARAM_DESCRIPTION = "The access key of the user used for authentication.";


	/**
	 * Behaves the same as the GET handler; both run the same scheduling call and permission
	 * callback.
	 */
	@POST
	@Operation(summary = "Trigger commit hook", description = "Allows to trigger periodic jobs via a commit hook.")
	@RequiresNoLogin
	public Response triggerCommitHookPost(
			@Parameter(description = REPOSITORY_PARAM_DESCRIPTION) @QueryParam(REPOSITORY_PARAMETER) String repository,
			@Parameter(description = USERNAME_PARAM_DESCRIPTION) @QueryParam(USERNAME_PARAMETER) String username,
			@Parameter(description = ACCESS_KEY_PARAM_DESCRIPTION) @QueryParam(ACCESS_KEY_PARAMETER) String accessKey)
			throws StorageException {
		// Permissions are built from the supplied credentials inside the callback, because this
		// endpoint requires no login and has no session user.
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repository, getIndexLayer(),
				projects -> checkPermissions(username, accessKey, projects));

		// Reached only if the utility call returns without throwing.
		return LegacyApiUtils.plainTextSuccess();
	}


	/**
	 * Same behaviour as the POST handler, but reachable with a GET request.
	 */
	@GET
	@Operation(summary = "Trigger commit hook", description = "Allows to trigger periodic jobs via a commit hook.")
	@RequiresNoLogin
	public Response triggerCommitHookGet(
			@Parameter(description = REPOSITORY_PARAM_DESCRIPTION) @QueryParam(REPOSITORY_PARAMETER) String repository,
			@Parameter(description = USERNAME_PARAM_DESCRIPTION) @QueryParam(USERNAME_PARAMETER) String username,
			@Parameter(description = ACCESS_KEY_PARAM_DESCRIPTION) @QueryParam(ACCESS_KEY_PARAMETER) String accessKey)
			throws StorageException {
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repository, getIndexLayer(),
				projects -> checkPermissions(username, accessKey, projects));

		return LegacyApiUtils.plainTextSuccess();
	}

	/**
	 * Authentication runs once per callback invocation, before any project is checked.
	 */
	private void checkPermissions(String username, String accessKey,
								  Set<? extends IProjectId> externallyTriggeredProjects) {
		try {
			ServicePermissions permissions = getServicePermissions(username, accessKey);
			for (IProjectId project : externallyTriggeredProjects) {
				permissions.checkCommitHook(project);
			}
		} catch (StorageException | ForbiddenException e) {
			// Failed authentication, a missing permission and a storage error are all reported as
			// InternalServerErrorException with the original message and cause. The newer
			// endpoint, by contrast, answers with ForbiddenException.
			throw new InternalServerErrorException(e.getMessage(), e);
		}
	}

	private ServicePermissions getServicePermissions(String username, String unencryptedAccessKey)
			throws StorageException {
		// A null result from the authentication handler is treated as failed authentication.
		User user = serviceInfo.getAuthenticationRequestHandler()
				.authenticateViaEncryptedAccessToken(username, unencryptedAccessKey);
		if (user == null) {
			// This exception is caught in checkPermissions and rethrown as a server error.
			throw new ForbiddenException("Invalid user or mismatch in access key!");
		}

		// Gets the PermissionCache access from the cache provider registered under the global key.
		SynchronizedCacheAccess<PermissionCache> permissionCacheAccess = serviceInfo.getIndexLayer()
				.getStorageCacheProvider().getCacheProvider("__global__")
				.getCacheAccess(PermissionCache.class);

		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		// Combines group membership, permission entries and the cache to determine the
		// authenticated user's permissions.
		UserPermissionsProvider userPermissionsProvider = new UserPermissionsProvider(groupIndex, permissionIndex,
				permissionCacheAccess);
		// Wraps the resolved user permissions together with the project and permission indices, so
		// that checkCommitHook can be called for each project.
		return new ServicePermissions(userPermissionsProvider.getUserPermissions(user), null, projectIndex,
				permissionIndex);
	}
}
