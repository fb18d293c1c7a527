/*
 * Declares the JAX-RS contract of the multi-project branch endpoints under the path set on the
 * implementing class: the merged branch list, the first UI branch at default-branch, and recent
 * branches at recent-branches. The string constants feed the OpenAPI annotations. All three
 * endpoints take the repeated projects query parameter, require no permission at the framework
 * level and are cached with maxAge 1 and an ETag from the analysis state and request contributors.
 */
package com.melnevo.service.repository;

import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

public interface IGlobalBranchesServiceApi {

	/**
	 * One shared query parameter name, so all three endpoints accept the same repeated projects
	 * parameter.
	 */
	String PROJECTS_PARAMETER = "projects";

	String PROJECTS_PARAMETER_DESCRIPTION = "A list of project IDs. When not specified it defaults to \"all projects\"";

	String GET_BRANCHES_SUMMARY = "Get multi project branches";

	String GET_BRANCHES_DESCRIPTION = "Gets the branches for multiple projects as BranchesInfo";

	String GET_FIRST_UI_BRANCH_NO_CONTENT_RESPONSE_DESCRIPTION = "No visible projects available.";

	String GET_FIRST_UI_BRANCH_SUMMARY = "Get multi project first UI branch.";

	String GET_FIRST_UI_BRANCH_DESCRIPTION = "Gets the branch to be displayed first in the UI for one of the specified projects.";

	String GET_RECENT_BRANCHES_SUMMARY = "Get multi project recent branches";

	String GET_RECENT_BRANCHES_DESCRIPTION = "Gets the recent branches for multiple projects.";

	/**
	 * No framework permission check applies; the implementation filters the project ids by the
	 * current user's permissions.
	 */
	@GET
    @RequiresNoPermission
    @Operation(summary = GET_BRANCHES_SUMMARY, description = GET_BRANCHES_DESCRIPTION, tags = "Project")
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
	BranchesInfo getGlobalBranchesGetRequest(
			@Parameter(description = PROJECTS_PARAMETER_DESCRIPTION) @QueryParam(PROJECTS_PARAMETER) List<PublicProjectId> projectIds,
			@BeanParam BranchesServiceRequestOptions branchesServiceRequestOptions) throws StorageException;

	/**
	 * A null return from the implementation produces the 204 response declared here.
	 */
	@GET
	@Path("default-branch")
    @RequiresNoPermission
    @Operation(summary = GET_FIRST_UI_BRANCH_SUMMARY, description = GET_FIRST_UI_BRANCH_DESCRIPTION, tags = "Project", responses = {
			@ApiResponse(responseCode = "204", description = GET_FIRST_UI_BRANCH_NO_CONTENT_RESPONSE_DESCRIPTION)
	})
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
	String getGlobalFirstUIBranchGetRequest(
			@Parameter(description = PROJECTS_PARAMETER_DESCRIPTION) @QueryParam(PROJECTS_PARAMETER) List<PublicProjectId> projectIds)
			throws StorageException;

	@GET
	@Path("recent-branches")
    @RequiresNoPermission
    @Operation(summary = GET_RECENT_BRANCHES_SUMMARY, description = GET_RECENT_BRANCHES_DESCRIPTION, tags = "Project")
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
	List<String> getGlobalRecentBranchesGetRequest(
			@Parameter(description = PROJECTS_PARAMETER_DESCRIPTION) @QueryParam(PROJECTS_PARAMETER) List<PublicProjectId> projectIds)
			throws StorageException;
}
