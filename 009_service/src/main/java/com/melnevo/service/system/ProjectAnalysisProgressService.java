/*
 * Serves the analysis progress of one project to callers who hold view permission on that project.
 * It opens the project's progress index and repository log index, and the base class combines them
 * into the returned descriptor list.
 */
package com.melnevo.service.system;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Exposes the data gathered by the {@link ProjectAnalysisProgressIndex} to the
 * Web-GUI.
 */
@Path("api/projects/{project}/analysis-progress")
public class ProjectAnalysisProgressService extends AnalysisProgressServiceBase {

	/** Get the project specific analysis progress. */
	@GET
	@Operation(summary = "Get project analysis progress", description = "Retrieves the project specific analysis progress.", tags = { "System",
			"Project" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<AnalysisProgressDescriptor> getProjectAnalysisProgress() throws StorageException {
		ProjectAnalysisProgressIndex progressIndex = openProjectIndex(ProjectAnalysisProgressIndex.class, null);
		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);
		// Both indexes are opened before the call because the base-class builder reads progress
		// entries and repository log data together.
		return createProgressDescriptors(progressIndex, logIndex);
	}

}
