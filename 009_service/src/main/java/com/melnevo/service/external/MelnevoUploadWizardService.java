/*
 * Serves two GET endpoints for the upload wizard of one project: one lists the usernames the
 * caller may edit who also hold the external-upload permission on that project, and one returns a
 * ready-made command line for a chosen user. The command-line endpoint first runs
 * createAndStoreEncryptedAccessKey, which checks that the user exists and is editable, then stores
 * a new key. It then passes that key to createTSUploadInvocation, which escapes and joins the
 * request values. The list endpoint reads the user, permission, group and project indexes through
 * the global index layer.
 */
package com.melnevo.service.external;

import com.melnevo.core.authenticate.melnevo.accesskeys.AccessKeyHandler;
import com.melnevo.core.authenticate.melnevo.accesskeys.EncryptedAccessKeyIndex;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.PermissionCache;
import com.melnevo.core.permissions.PermissionFilter;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.UserPermissionsProvider;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.net.URI;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service providing endpoints needed for rendering, creating and using the Melnevo Upload wizard.
 */
@Path("api/projects/{project}/ts-upload-wizard")
public class MelnevoUploadWizardService extends ApiBase {

	/**
	 * Endpoint for getting the input needed to render the Melnevo Upload wizard.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Input for the Melnevo Upload wizard.", description = "Returns the input needed to render the" +
			" " +
			"Melnevo Upload wizard in the UI.")
	public MelnevoUploadWizardInput getMelnevoUploadWizardInput(
			@PathParam("project") PublicProjectId projectId) throws StorageException {
		return new MelnevoUploadWizardInput(getUsersWithUploadPermission(projectId));
	}

	/**
	 * Returns a list of all users who are editable by the current user and have the upload permission on the project
	 * with the given {@code projectId}.
	 */
	protected List<String> getUsersWithUploadPermission(PublicProjectId projectId) throws StorageException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		// Built from the current caller's lookup for the USERS scope, keyed by username, so only
		// users the caller may EDIT pass.
		PermissionFilter<User, EBasicPermission> filter =
				new PermissionFilter<>(getPermissions().getPermissionLookup(EBasicPermissionScope.USERS),
						User::getUsername, EBasicPermission.EDIT);
		// Takes the User half of every user index entry, so every user is checked, not only users
		// linked to this project.
		List<User> editableUsers = filter.filter(userIndex.getAllEntries().extractSecondList());

		// Permission cache from the "__global__" provider, shared with the provider built below.
		SynchronizedCacheAccess<PermissionCache> permissionCacheAccess =
				getIndexLayer().getStorageCacheProvider().getCacheProvider("__global__")
						.getCacheAccess(PermissionCache.class);
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		// One provider is built once and reused for every user in the filter below.
		UserPermissionsProvider userPermissionsProvider =
				new UserPermissionsProvider(groupIndex, permissionIndex, permissionCacheAccess);

		// filterWithException lets the predicate throw StorageException, which aborts the whole
		// listing.
		List<User> usersWithUploadPermission = CollectionUtils.filterWithException(editableUsers,
				user -> hasUploadPermission(user, projectId, projectIndex, permissionIndex, userPermissionsProvider));
		return CollectionUtils.map(usersWithUploadPermission, User::getUsername);
	}

	/**
	 * Evaluates EXTERNAL_UPLOADS for the given user, not for the caller, by wrapping that user's
	 * own permissions in a ServicePermissions scoped to the project.
	 */
	private static boolean hasUploadPermission(User user, PublicProjectId projectId, ProjectIndex projectIndex,
											   PermissionIndex permissionIndex,
										UserPermissionsProvider userPermissionsProvider) throws StorageException {
		ServicePermissions permissions = new ServicePermissions(userPermissionsProvider.getUserPermissions(user),
				projectId, projectIndex, permissionIndex);
		return permissions.userHasProjectPermission(EProjectPermission.EXTERNAL_UPLOADS);
	}

	/**
	 * Creates a new encrypted access key for the given user and stores it. The current user needs the permission to
	 * edit the given user.
	 */
	protected String createAndStoreEncryptedAccessKey(String userName) throws StorageException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		User uploadUser = userIndex.getUser(userName);
		// An unknown name becomes a 404 before any permission check or key creation happens.
		if (uploadUser == null) {
			throw new NotFoundException("User with username " + userName + " was not found.");
		}
		// Runs before the key is created, so no key is stored if this call throws.
		getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, uploadUser.getUsername(),
				EBasicPermission.EDIT);

		// The returned key string is what later fills the -a option of the command line.
		return AccessKeyHandler.createAndStoreEncryptedAccessKey(userName,
				openGlobalIndex(EncryptedAccessKeyIndex.class));
	}

	/** Endpoint providing the invocation needed to execute a valid <code>melnevo-upload</code>. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("ts-upload-invocation")
	@Operation(summary = "Get a valid melnevo-upload invocation.", description = "Allows the user to get a valid " +
			"melnevo-upload invocation that the Melnevo Upload wizard UI created.")
	public String getMelnevoUploadInvocation(@BeanParam TSUploadCommandRequest request) throws StorageException {
		// Each call to this GET endpoint creates and stores another key for the requested user.
		String accessKey = createAndStoreEncryptedAccessKey(request.userName);
		// The base URI of the current request becomes the -s server value.
		return createTSUploadInvocation(request, serviceInfo.getRequestBaseUri(), accessKey);
	}

	/**
	 * Builds a single command line, for example melnevo-upload -s <base url> -p <project> -u
	 * <user> -a <key> -t "<partition>" -f <format>. Only the partition is quoted, so it may
	 * contain spaces; the other values are inserted without quotes.
	 */
	private static String createTSUploadInvocation(TSUploadCommandRequest request, URI baseUrl, String userAccessKey) {
		StringBuilder invocation = new StringBuilder("melnevo-upload");
		invocation.append(" -s ").append(baseUrl);
		invocation.append(" -p ").append(request.projectId);
		// Example: a user named O'Neil is written as O\'Neil.
		invocation.append(" -u ").append(escapeInputParameters(request.userName));
		invocation.append(" -a ").append(userAccessKey);
		// Example: a partition of my "team" becomes "my \"team\"", with escaping done before the
		// outer quotes are added.
		invocation.append(" -t ").append(wrapWithQuotationMarks(escapeInputParameters(request.partition)));
		// The enum's toString value is used, unescaped, like the base URL, project and key.
		invocation.append(" -f ").append(request.format.toString());
		return invocation.toString();
	}

	/**
	 * Puts a backslash before each double or single quote, so the value cannot end the surrounding
	 * quotes early.
	 */
	private static String escapeInputParameters(String input) {
		return StringUtils.escapeChars(input, CollectionUtils.asMap(
				Pair.createPair("\"", "\\\""),
				Pair.createPair("'", "\\'")
		));
	}

	private static String wrapWithQuotationMarks(String input) {
		return StringUtils.surroundWith(input, "\"", "\"");
	}

	/**
	 * Its fields are filled by JAX-RS from the project path segment and the user, partition and
	 * format query parameters; nothing in the code assigns them, which is why "unused" is
	 * suppressed.
	 */
	private static class TSUploadCommandRequest {

		@Parameter(required = true,
				description = "The project ID to which the external coverage report should be uploaded")
		@SuppressWarnings("unused")
		@PathParam("project")
		private PublicProjectId projectId;

		@Parameter(required = true, description = "The Melnevo user which should be used to perform the upload")
		@SuppressWarnings("unused")
		@QueryParam("user")
		private String userName;

		@Parameter(required = true, description = "The partition in which to store the uploaded coverage in Melnevo")
		@SuppressWarnings("unused")
		@QueryParam("partition")
		private String partition;

		@Parameter(required = true, description = "The format of the external upload data")
		@SuppressWarnings("unused")
		@QueryParam("format")
		private EReportFormat format;

	}
}
