/*
 * Admin-only debug endpoints over a project's repository-to-trigger mappings. They list all
 * mappings as plain text or remove a single one. Each request opens the project's
 * RepositoryToTriggerMappingIndex anew. The listing is produced by this class's generateDump
 * override, which feeds the inherited dump mechanism.
 */
package com.melnevo.service.merge_request.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.repository.base.RepositoryToTriggerMappingIndex;
import com.melnevo.service.base.debug.DebugDumpServiceBase;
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
 * Debugging service for viewing the contents of the
 * {@link RepositoryToTriggerMappingIndex}.
 */
@Path("api/projects/{project}/merge-requests/debug/repository-trigger-mapping-index")
public class DebugRepositoryToTriggerMappingIndexService extends DebugDumpServiceBase {
	/**
	 * Returns the entire repository to trigger mappings contents (for a given
	 * project).
	 */
	@GET
	@Operation(summary = "Get repository to trigger mappings", description = "Returns all the mappings of " +
			"repositories to triggers for the given project.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getRepositoryToTriggerMappings() throws StorageException {
		// The text returned here comes from the generateDump override below.
		return getDebugDumpResults();
	}

	/**
	 * Deletes a single specific mapping.
	 */
	@DELETE
	@Path("{repositoryPath}/{triggerName}")
	@Operation(summary = "Deletes the mapping corresponding to the provided repository path/URL and trigger name", tags
			= "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteRepositoryToTriggerMapping(@PathParam("repositoryPath") String repositoryPath,
												 @PathParam("triggerName") String triggerName)
			throws StorageException {
		// Both path values are taken as single segments, because a JAX-RS template variable does
		// not match "/" by default. A repository path or URL containing slashes must therefore
		// arrive percent-encoded.
		RepositoryToTriggerMappingIndex repositoryToTriggerMappingIndex = openProjectIndex(
				RepositoryToTriggerMappingIndex.class, null);
		// The mapping is identified by the pair of repository path and trigger name exactly as
		// received.
		repositoryToTriggerMappingIndex.removeMapping(repositoryPath, triggerName);
	}

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		RepositoryToTriggerMappingIndex repositoryToTriggerMappingIndex = openProjectIndex(
				RepositoryToTriggerMappingIndex.class, null);
		// Reads every mapping at once as string pairs. An empty index writes nothing.
		PairList<String, String> allMappings = repositoryToTriggerMappingIndex.getAllMappings();
		// Each pair becomes one line "first: second", for example "repo-a: nightly".
		allMappings.forEach(entry -> {
			writer.print(entry.getFirst());
			writer.print(": ");
			writer.println(entry.getSecond());
		});
	}
}
