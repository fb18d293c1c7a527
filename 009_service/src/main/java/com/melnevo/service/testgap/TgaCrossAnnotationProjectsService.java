/*
 * Lists the projects the caller may see whose IDs match the current project's cross-annotation
 * pattern and which hold at least one coverage partition. The pattern comes from a project option.
 * If the option is absent or its pattern is empty, an empty list is returned without checking any
 * projects.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.project.ProjectOptionRegistry;
import com.melnevo.core.options.CrossAnnotationProjectsOption;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service class for determining cross-annotation source project
 */
@Path("api/projects/{project}/cross-annotation-projects")
public class TgaCrossAnnotationProjectsService extends ApiBase {

	/**
	 * Returns a list with project IDs that can be referenced in cross-annotation coverage requests
	 */
	@GET
	@Operation(summary = "Get cross-annotation projects", description = "Returns projects that have coverage partitions and "
			+ "whose id match the cross-annotation pattern of the current project.", tags = "Test Coverage")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<PublicProjectId> getCrossAnnotationProjects() throws StorageException {
		// The list is filled in the order of the visible-projects list and is returned empty on
		// every early exit.
		List<PublicProjectId> projectIds = new ArrayList<>();

		// The lookup returns null when the option is not available, which is handled below.
		CrossAnnotationProjectsOption projectOptionValues = ProjectOptionRegistry.getInstance().getOption("<p>",
				"cross-annotation-projects", null,
				CrossAnnotationProjectsOption.class, openProjectIndex(ProjectOptionIndex.class, null));

		// check if option enabled and pattern set
		if (projectOptionValues == null || projectOptionValues.crossAnnotationPattern.isEmpty()) {
			// An empty list here means cross-annotation is not configured, not that no project
			// matched.
			return projectIds;
		}

		// The pattern is compiled once and reused for every project in the loop.
		Pattern crossAnnotationPattern = Pattern.compile(projectOptionValues.crossAnnotationPattern);
		// Only projects the current user can see are candidates, so the result never reveals IDs
		// outside the caller's permissions.
		List<ProjectInfo> visibleProjects = getPermissions().getVisibleProjects();
		// check for partitions
		for (ProjectInfo currentProject : visibleProjects) {
			// Matching uses the primary public ID, and that same ID is what gets returned.
			String projectId = currentProject.getPrimaryPublicId().projectId;
			// matches() requires the whole ID to fit the pattern. For example, "core-.*" accepts
			// "core-api" but not "x-core-api".
			if (crossAnnotationPattern.matcher(projectId).matches()) {
				// A project's partition index is opened only after its ID matches, so non-matching
				// projects cost no storage access.
				ExternalAnalysisPartitionIndex partitionIndex = getProjectStorageSystem(currentProject.getInternalId())
						.openProjectIndex(ExternalAnalysisPartitionIndex.class, null);
				// A matching project without coverage partitions is left out, since it has nothing
				// to cross-annotate.
				if (!partitionIndex.getCoveragePartitions().isEmpty()) {
					projectIds.add(currentProject.getPrimaryPublicId());
				}
			}
		}
		// May be empty if no visible project both matches and has coverage partitions.
		return projectIds;
	}
}
