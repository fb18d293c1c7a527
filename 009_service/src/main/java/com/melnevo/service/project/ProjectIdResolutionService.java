/*
 * Resolves between internal and public project ids, limited to what the caller may see. The map
 * endpoint starts from the user's visible projects and keys each entry by its primary public id.
 * The two single-id endpoints go through resolveProject, which answers 404 when the caller may not
 * read the project and otherwise looks the id up in the global ProjectIndex.
 */
package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides routines for resolving internal and public project ids. Used for administration purposes as well as on the client for faster browsing.
 */
@Path("api/project-ids")
public class ProjectIdResolutionService extends ApiBase {

	/** Right-hand side of the internal/public map */
	public static class ProjectIdEntry {

		/**
		 * Serialized as "internalId": the one internal id behind the public ids in this entry.
		 */
		@JsonProperty("internalId")
		private final InternalProjectId internalProjectId;

		/**
		 * Serialized as "publicIds": every public id of the project, the primary one used as the
		 * map key included.
		 */
		@JsonProperty("publicIds")
		private final List<PublicProjectId> publicProjectIds;

		private ProjectIdEntry(InternalProjectId internalProjectId, List<PublicProjectId> publicProjectIds) {
			this.internalProjectId = internalProjectId;
			this.publicProjectIds = publicProjectIds;
		}
	}

	@GET
	@RequiresNoPermission(description = "Only projects visible to the user are returned.")
	@Operation(summary = "Get project IDs", tags = "Project", description = "Returns available internal and public "
			+ "project IDs, grouped by primary public ID.")
	public Map<PublicProjectId, ProjectIdEntry> getProjectIdMap() throws StorageException {
		// Collectors.toMap throws IllegalStateException on a duplicate key, so the primary public
		// ids of the visible projects must be distinct for this call to succeed.
		return getPermissions().getVisibleProjects(true, true).stream()
				.collect(Collectors.toMap(ProjectInfo::getPrimaryPublicId,
						info -> new ProjectIdEntry(info.getInternalId(), info.getPublicIds())));
	}

	@GET
	@Path("{projectId}")
	@RequiresNoPermission(description = "Only projects visible to the user are resolved.")
	@Operation(summary = "Get project IDs", tags = "Project", description = "Returns all public project IDs associated with the given ID.")
	public List<PublicProjectId> getPublicIds(
			@PathParam("projectId") IProjectId projectId)
			throws StorageException {
		// Accepts any IProjectId kind and returns every public id of the resolved project.
		return resolveProject(projectId).getPublicIds();
	}

	@GET
	@Path("{projectId}/internal")
	@RequiresNoPermission(description = "Only projects visible to the user are resolved.")
	@Operation(summary = "Get internal project ID", tags = "Project", description = "Returns the internal project ID "
			+ "associated with the given ID.")
	public InternalProjectId getInternalId(
			@PathParam("projectId") IProjectId projectId)
			throws StorageException {
		// Accepts any IProjectId kind and returns the single internal id of the resolved project.
		return resolveProject(projectId).getInternalId();
	}

	/** Convenience method for resolving a project id that is hidden for unauthorized users. */
	private ProjectInfo resolveProject(IProjectId projectId) throws StorageException {
		// A project that does not exist and one the user may not read give the same 404 message,
		// so the response does not show which case applies.
		if (!getPermissions().mayReadProject(projectId)) {
			throw new NotFoundException("Project %s doesn't exist or you don’t have the necessary permissions!"
					.formatted(projectId));
		}

		// Reached only after the read check passes, so the index lookup runs only for ids the user
		// may read.
		return openGlobalIndex(ProjectIndex.class).resolveProject(projectId);
	}

}
