/*
 * Exposes administrative REST endpoints for looking into and emptying the global Jira cache. Both
 * GET endpoints open JiraGlobalCacheIndex from the global storage: one lists every stored
 * connection configuration, and the other lists the issue ids stored under one configuration id.
 * The two DELETE endpoints share a path and differ only in the trailing {configurationId} segment.
 * One wipes a whole named store, and the other asks the index to drop a single configuration. All
 * four require the ACCESS_ADMINISTRATIVE_SERVICES global permission.
 */
package com.melnevo.service.issues.jira.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.issues.jira.cache.JiraGlobalCacheIndex;
import com.melnevo.index.issues.jira.synchronization.JiraConnectionConfiguration;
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
 * Debugging endpoint to inspect the global Jira cache index and manually delete the global Jira cache
 */
@Path("api/jira/debug/global-cache")
public class DebugJiraGlobalCacheService extends ApiBase {

	@Operation(
			summary = "Returns an overview of the content in the global Jira cache index",
			tags = {"Debugging"}
	)
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<JiraConnectionConfiguration> getCacheInformation() throws StorageException {
		JiraGlobalCacheIndex index = openGlobalIndex(JiraGlobalCacheIndex.class);
		List<JiraConnectionConfiguration> allConfigurations = index.getAllConfigurations();
		// Each configuration goes through anonymizePassword before the list is returned, so the
		// JSON response never carries the stored password value as read from the index.
		allConfigurations.forEach(JiraConnectionConfiguration::anonymizePassword);
		return allConfigurations;
	}

	@Operation(
			summary = "Returns a list of all ticket ids known for a configuration id.",
			tags = {"Debugging"}
	)
	@GET
	@Path("{configurationId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<String> getConfigurationInformation(@PathParam("configurationId") int configurationId)
			throws StorageException {
		// Because the path parameter is an int, JAX-RS answers 404 for a segment that cannot be
		// parsed as an integer, such as "abc", and this method never runs.
		JiraGlobalCacheIndex index = openGlobalIndex(JiraGlobalCacheIndex.class);
		return index.getAllStoredIssueIds(configurationId);
	}

	@Operation(
			summary = "Clears the entire global Jira cache",
			tags = {"Debugging"}
	)
	@DELETE
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void clearCache() throws StorageException {
		// Works on the raw store, looked up by its name, rather than through the index, so every
		// entry in that store is removed whatever configuration it belongs to.
		StorageUtils.clearStore(getGlobalStorageSystem().openStore("jira-global-cache"));
	}

	@Operation(
			summary = "Clears the global Jira cache for the given configuration id",
			tags = {"Debugging"}
	)
	@DELETE
	@Path("{configurationId}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void clearCache(@PathParam("configurationId") int configurationId) throws StorageException {
		JiraGlobalCacheIndex index = openGlobalIndex(JiraGlobalCacheIndex.class);
		// Unlike the parameterless clearCache, this removal goes through the index and is limited
		// to the given configuration id.
		index.clearForConfigurationId(configurationId);
	}
}
