/*
 * Exposes admin-only REST endpoints for inspecting and clearing the global Jira cache index. Both
 * GET endpoints open JiraGlobalCacheIndex through the base class. One returns all connection
 * configurations, with password anonymization applied to each before serialization. The other
 * returns the issue ids stored for one configuration id. The DELETE without a path segment wipes
 * the whole "jira-global-cache" store through StorageUtils, while the DELETE with an id asks the
 * index to drop only that configuration's entries.
 */
package com.melnevo.service.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.issues.jira.JiraConnectionConfiguration;
import com.melnevo.index.issues.jira.JiraGlobalCacheIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Debugging service for the Jira cache index
 */
@Path("api/debug/jira-global-cache")
public class DebugJiraGlobalCacheService extends ApiBase {

	/**
	 * Shared tag value so all four operations are grouped together in the generated OpenAPI
	 * documentation.
	 */
	private static final String DEBUGGING = "Debugging";

	@GET
	@Operation(summary = "Returns an overview of the content in the global Jira cache index", tags = DEBUGGING)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.APPLICATION_JSON)
	public List<JiraConnectionConfiguration> getCacheInformation() throws StorageException {
		JiraGlobalCacheIndex index = openGlobalIndex(JiraGlobalCacheIndex.class);
		List<JiraConnectionConfiguration> allConfigurations = index.getAllConfigurations();
		// Applied to every configuration in the list before it is returned, so the JSON response
		// does not carry the stored passwords.
		allConfigurations.forEach(JiraConnectionConfiguration::anonymizePassword);
		return allConfigurations;
	}

	@GET
	@Path("{configurationId}")
	@Operation(summary = "Returns a list of all ticket ids known for a configuration id.", tags = DEBUGGING)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.APPLICATION_JSON)
	public List<String> getConfigurationInformation(
			@PathParam("configurationId") int configurationId) throws StorageException {
		JiraGlobalCacheIndex index = openGlobalIndex(JiraGlobalCacheIndex.class);
		// The id is bound as an int path segment, so a non-numeric segment is rejected by JAX-RS
		// before this method runs.
		return index.getAllStoredIssueIds(configurationId);
	}

	@DELETE
	@Operation(summary = "Clears the entire global Jira cache", tags = DEBUGGING)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void clearCache() throws StorageException {
		// Clears the raw store by name instead of going through the index, so it removes
		// everything in it regardless of configuration id.
		StorageUtils.clearStore(getGlobalStorageSystem().openStore("jira-global-cache"));
	}

	@DELETE
	@Path("{configurationId}")
	@Operation(summary = "Clears the global Jira cache for the given configuration id", tags = DEBUGGING)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void clearCache(@PathParam("configurationId") int configurationId) throws StorageException {
		JiraGlobalCacheIndex index = openGlobalIndex(JiraGlobalCacheIndex.class);
		// Unlike the parameterless overload, this leaves entries of other configuration ids
		// untouched; the two overloads differ only by the extra path segment.
		index.clearForConfigurationId(configurationId);
	}

}
