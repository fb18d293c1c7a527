/*
 * Lists the line-based test coverage partitions of every project the caller can see. The
 * permission layer supplies the visible projects, so projects the user cannot view are left out of
 * the list rather than failing the request. For each project, its own storage system opens the
 * external-analysis partition index, and the partition names are paired with the project's public
 * ID.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;

/** Endpoint to list test gap partitions for all projects. */
@Path("api/test-coverage/line-based/partitions")
public class GlobalTgaPartitionsService extends ApiBase {

	/** List partitions of test coverage information for all projects. */
	@GET
	@Operation(summary = "Get test coverage partitions", description = "Returns a the available test coverage partitions." +
			" Each object contains a project and it's test partitions.", tags = { "Test Coverage" })
	@RequiresNoPermission(description = "Only partitions are returned for which the user has view permissions.")
	public List<ProjectPartitionsInfo> getAllGlobalLineBasedPartitions() throws StorageException {
		List<ProjectPartitionsInfo> projectPartitions = new ArrayList<>();
		List<ProjectInfo> visibleProjects = getPermissions().getVisibleProjects();
		// With no visible projects, the empty list is returned at once, so the client gets an
		// empty array rather than an error.
		if (visibleProjects.isEmpty()) {
			return projectPartitions;
		}

		for (ProjectInfo project : visibleProjects) {
			// The request is not bound to one project, so each project's storage is reached
			// through its internal ID.
			ExternalAnalysisPartitionIndex partitionIndex =
					getProjectStorageSystem(project.getInternalId())
							.openProjectIndex(ExternalAnalysisPartitionIndex.class, null);

			projectPartitions.add(new ProjectPartitionsInfo(project.getPrimaryPublicId(), partitionIndex.getCoveragePartitions()));
		}
		return projectPartitions;
	}

}
