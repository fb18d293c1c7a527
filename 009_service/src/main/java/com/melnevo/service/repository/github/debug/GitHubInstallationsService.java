/*
 * Provides one admin-only GET debug endpoint. It returns the organization and user names recorded
 * in the GitHub installation index as plain text, one name per line.
 */
package com.melnevo.service.repository.github.debug;

import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Debug services related to github installations.
 */
@Path("api/github/debug/app-installations/list")
public class GitHubInstallationsService extends ApiBase {

	/**
	 * Lists all known organizations/users with installations of the GitHub app for debugging.
	 */
	@GET
	@Operation(summary = "Returns GitHub installations.", description = "Lists all known organizations/users with installations of the GitHub app.", tags = {
			"Voting Connectors", "Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String listGitHubInstallations() throws StorageException {
		GitHubInstallationIndex installationIndex = openGlobalIndex(GitHubInstallationIndex.class);
		StringBuilder builder = new StringBuilder();
		// Each name is followed by a newline, so non-empty output ends with one. With no
		// installations the result is an empty string.
		for (String organizationOrUser : installationIndex.listInstalledOrganizationsOrUsers()) {
			builder.append(organizationOrUser).append("\n");
		}
		return builder.toString();
	}

}
