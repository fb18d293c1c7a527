/*
 * Shows and edits a project's mappings from repositories to triggers. The GET delegates to
 * getDebugDumpResults of DebugDumpServiceBase, which calls back into generateDump with a
 * PrintWriter. generateDump prints each stored pair on its own line as "repository: trigger". The
 * DELETE removes a single pair identified by the repository name or URL and the trigger name taken
 * from the path.
 */
package com.melnevo.service.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.repository.base.RepositoryToTriggerMappingIndex;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.PrintWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Debug service for the {@link RepositoryToTriggerMappingIndex}.
 */
@Path("api/projects/{project}/debug/repository-trigger-mapping-index")
public class DebugRepositoryToTriggerMappingIndexService extends DebugDumpServiceBase {

	@GET
	@Operation(summary = "Get repository to trigger mappings", description = "Returns all the mappings of repositories to triggers for the given project.", tags = {
			"Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getRepositoryToTriggerMappings() throws StorageException {
		// The returned text is whatever the base class builds around the output of generateDump.
		return getDebugDumpResults();
	}

	@DELETE
	@Path("{repositoryName}/{triggerName}")
	@Operation(summary = "Deletes the mapping corresponding to the provided repository name/URL and trigger name", tags = {
			"Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteRepositoryToTriggerMapping(@PathParam("repositoryName") String repositoryName,
			@PathParam("triggerName") String triggerName) throws StorageException {
		RepositoryToTriggerMappingIndex repositoryToTriggerMappingIndex = openProjectIndex(
				RepositoryToTriggerMappingIndex.class, null);
		// Each value comes from a single path segment, so a repository URL containing '/' must be
		// percent-encoded by the client to match the template.
		repositoryToTriggerMappingIndex.removeMapping(repositoryName, triggerName);
	}

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		RepositoryToTriggerMappingIndex repositoryToTriggerMappingIndex = openProjectIndex(
				RepositoryToTriggerMappingIndex.class, null);
		PairList<String, String> allMappings = repositoryToTriggerMappingIndex.getAllMappings();
		// Example: the pair ("repo-a", "nightly") prints the line "repo-a: nightly"; lines follow
		// the order of the PairList.
		allMappings.forEach(entry -> {
			writer.print(entry.getFirst());
			writer.print(": ");
			writer.println(entry.getSecond());
		});
	}

}
