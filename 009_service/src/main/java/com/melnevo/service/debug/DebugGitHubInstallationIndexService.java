/*
 * Offers admin-only debug operations on the global GitHub installation index. The GET dumps its
 * four mappings as text, the POST re-synchronizes it against the configured GitHub applications,
 * and the DELETE empties its backing store. The three methods share no state except the logger;
 * each opens what it needs from global storage on every request.
 */
package com.melnevo.service.debug;

import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.repository.git.github.GitHubClientHelper;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

@Path("api/debug/github-installation-index")
public class DebugGitHubInstallationIndexService extends ApiBase {

	/**
	 * Passed to the synchronisation helper, so its messages are logged under this class.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@Operation(summary = "Get the GitHub installations content", tags = {
			"Debugging"
	})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getIndexContent() throws StorageException {
		GitHubInstallationIndex index = openGlobalIndex(GitHubInstallationIndex.class);

		StringBuilder stringBuilder = new StringBuilder();

		// Each section is the toString output of the mapping that the index returns, written under
		// a heading that names the direction of the mapping.
		stringBuilder.append("Organisation/User -> Installations:\n");
		stringBuilder.append(index.getAllOrganisationInstallations().toString());

		stringBuilder.append("\nInstallation -> App ID:\n");
		stringBuilder.append(index.getAllAppInstallations());

		stringBuilder.append("\nInstallation -> Repositories:\n");
		stringBuilder.append(index.getAllRepositoryInstallations());

		stringBuilder.append("\nApp ID -> Installations:\n");
		stringBuilder.append(index.getAllInstalledApps());

		return stringBuilder.toString();
	}

	@POST
	@Operation(summary = "Synchronizes the GitHub installation index along all integrated GitHub applications.", tags = {
			"Debugging"
	})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void synchronizeIndex() throws StorageException {
		GitHubInstallationIndex installationIndex = openGlobalIndex(GitHubInstallationIndex.class);
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		AccessTokenIndex accessTokenIndex = openGlobalIndex(AccessTokenIndex.class);
		// The helper gets server options, the installation index and the access-token index; it is
		// called with exactly these three indexes and this logger.
		GitHubClientHelper.performFullInstallationIndexSynchronisation(optionIndex, installationIndex, accessTokenIndex, LOGGER);
	}

	@DELETE
	@Operation(summary = "Clears the entire index", tags = {
			"Debugging"
	})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void clearIndex() throws StorageException {
		// Clears the store named github-installations directly through StorageUtils rather than
		// through the index object. Nothing is re-synchronized afterwards, so the index stays
		// empty until it is filled again.
		StorageUtils.clearStore(getGlobalStorageSystem().openStore("github-installations"));
	}

}
