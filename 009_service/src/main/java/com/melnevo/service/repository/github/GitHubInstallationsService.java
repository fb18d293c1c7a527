/*
 * Serves a plain-text debug listing of the organizations and users recorded in the global GitHub
 * installation index, one per line. The GET endpoint requires the global administrative-services
 * permission and only reads the index.
 */
package com.melnevo.service.repository.github;

import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;

@Path("api/debug/github/app-installations/list")
public class GitHubInstallationsService extends ApiBase {

	/** Lists all installations of GitHub Apps. */
	@GET
	@Operation(summary = "Returns GitHub installations.", description = "Lists all known organizations/users with installations of the GitHub app.", tags = {
			"Voting Connectors", "Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String listGitHubInstallations() throws StorageException {
		// The index is global rather than per project, so the listing is not limited to the
		// caller's project.
		GitHubInstallationIndex installationIndex = openGlobalIndex(GitHubInstallationIndex.class);

		StringBuilder builder = new StringBuilder();
		// A newline follows every name, including the last. Entries a and b produce a, newline, b,
		// newline, and an empty index yields an empty string.
		for (String organizationOrUser : installationIndex.listInstalledOrganizationsOrUsers()) {
			builder.append(organizationOrUser).append("\n");
		}

		return builder.toString();
	}
}
