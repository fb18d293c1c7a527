/*
 * REST endpoint that a post-commit hook calls with a repository URL. The shared update utility
 * receives that URL, the index layer and a callback that is handed the affected internal project
 * IDs. The callback checks the commit hook permission of the current request for every one of
 * those projects. The endpoint itself is marked as needing no permission, because the check is
 * done per affected project inside the callback.
 */
package com.melnevo.service.system;

import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.Set;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Contains a commit hook to trigger periodic jobs.
 */
@Path("api/post-commit-hook")
public class CommitHookService extends ApiBase {

	/** Service name */
	public static final String SERVICE_NAME = "post-commit-hook";

	/** Name of the parameter for the repository. */
	public static final String REPOSITORY_PARAMETER = "repository";

	private static final String REPOSITORY_PARAM_DESCRIPTION = "The URL of the repository affected. To determine triggers that should be scheduled, this URL must match the repository URLs used by the triggers. The protocol, path separators (/ vs \\\\) or trailing slashes are canonicalized automatically.";

	@POST
	@Operation(summary = "Trigger commit hook", description = "Allows to trigger periodic jobs via a commit hook.")
	@RequiresNoPermission(description = "The user needs the Trigger Commit Hook permission on all projects that are affected "
			+ "by the commit hook")
	@Consumes({ MediaType.WILDCARD })
	public void triggerCommitHookPost(
			@Parameter(description = REPOSITORY_PARAM_DESCRIPTION) @QueryParam(REPOSITORY_PARAMETER) String repository)
			throws StorageException {
		// The lambda captures the permissions of the current request, so each affected project is
		// checked against the caller's rights.
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repository, getIndexLayer(),
				projects -> checkPermissions(getPermissions(), projects));
	}

	/**
	 * Checking stops at the first project that fails. A storage error during the check is also
	 * turned into a ForbiddenException that keeps the original message and cause, so the caller
	 * gets a forbidden response rather than a storage error.
	 */
	private static void checkPermissions(ServicePermissions permissions,
			Set<InternalProjectId> externallyTriggeredProjects) {
		try {
			for (InternalProjectId project : externallyTriggeredProjects) {
				permissions.checkCommitHook(project);
			}
		} catch (StorageException | ForbiddenException e) {
			throw new ForbiddenException(e.getMessage(), e);
		}
	}

}
