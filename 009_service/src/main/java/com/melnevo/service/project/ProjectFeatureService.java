/*
 * Answers three yes/no feature questions about one project, each from a different source. Review
 * findings come from the project's MetaIndex through ReviewAnalysisConfiguration. Merge requests
 * depend on whether the project storage holds a MergeRequestIndex. Spec-item analysis is decided
 * by the requirements connector descriptor base for the project's primary public id.
 */
package com.melnevo.service.project;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.configuration.ReviewAnalysisConfiguration;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

@SuppressWarnings("javadoc")
@Path("api/projects/{project}/feature")
public class ProjectFeatureService extends ApiBase {

	/** {@code GET /api/projects/{project}/feature/review-finding} */
	@GET
	@Path("review-finding")
	@Operation(summary = "Availability of review findings", description = "Returns true if review findings are "
			+ "enabled in the project", tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public boolean isReviewFindingsEnabled() throws StorageException {
		// Passes the project's MetaIndex to ReviewAnalysisConfiguration, which makes the decision.
		return ReviewAnalysisConfiguration.isCodeReviewFindingSupportEnabled(openProjectIndex(MetaIndex.class, null));
	}

	/** {@code GET /api/projects/{project}/feature/merge-request} */
	@GET
	@Path("merge-request")
	@Operation(summary = "Availability of merge requests", description = "Returns true if merge requests are "
			+ "configured for the project", tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public boolean isMergeRequestsEnabled() {
		// Only whether the index exists is checked, not what it contains, so a project with an
		// empty MergeRequestIndex still reports true.
		return getProjectStorageSystem().hasIndex(MergeRequestIndex.class);
	}

	/** {@code GET /api/projects/{project}/feature/spec-item} */
	@GET
	@Path("spec-item")
	@Operation(summary = "Availability of spec-item analysis", description = "Determines whether spec-item analysis is"
			+ " enabled for the project", tags = "Specification Items")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public boolean isSpecItemAnalysisEnabled() throws StorageException {
		// Takes the project from serviceInfo's primary public id instead of a path parameter, and
		// lets the descriptor base decide from it and the index layer.
		return RequirementsManagementToolConnectorDescriptorBase.isSpecItemAnalysisEnabled(
				serviceInfo.getPrimaryPublicId(), getIndexLayer());
	}

}
