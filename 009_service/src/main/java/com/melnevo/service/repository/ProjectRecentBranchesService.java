/*
 * Serves and records the current user's recently visited branches of a project over REST. A POST
 * stores a visit with the current time in the user index. A GET reads that user's branch list back
 * and keeps only branches that are still live and visible to the user, capped at a fixed count.
 * The static helper holds the filtering logic, so callers that already have open indexes can reuse
 * it without going through the HTTP endpoint.
 */
package com.melnevo.service.repository;

import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.User;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.user.UserRecentlyInteractedBranchesIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service for data about recently visited branches for a project
 */
@Path("api/projects/{project}/recent-branches")
public class ProjectRecentBranchesService extends ApiBase {

	/**
	 * Max recent branches that we want to return
	 */
	public static final int MAX_RECENT_BRANCHES = 5;

	/**
	 * Returns the first branches that the currently logged-in user has recently opened
	 */
	@GET
	@Operation(summary = "Get recent branches", description = "Returns the recently visited branches.", tags = {
			"Project"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = {
			AnalysisStateContributor.class,
			RequestContributor.class,
			UserRecentlyInteractedBranchesAnalysisStateContributor.class
	})
	public List<String> getRecentBranches() throws StorageException {
		// The repository change index is opened only to obtain the repository status, which
		// decides which branch names still count as live.
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = openProjectIndex(
				ProjectRepositoryChangeIndex.class, null);
		// The same user-scoped index that registerVisitedBranch writes to, so a visit posted
		// earlier shows up here.
		UserRecentlyInteractedBranchesIndex userRecentlyInteractedBranchesIndex = openProjectIndex(
				UserRecentlyInteractedBranchesIndex.class, null);
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex
				.getRepositoryStatus();
		// Delegates to the static overload with the request's permissions and user, keeping the
		// endpoint free of filtering logic.
		return getRecentBranches(getPermissions(), userRecentlyInteractedBranchesIndex, repositoryStatus, getUser());
	}

	/**
	 * Inserts the given branch into the ordered list of recently visited branches.
	 */
	@POST
	@Path("{branchName}")
	@Operation(summary = "Mark branch as visited", description = "Adds the given branch to the list of recently viewed branches.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public void registerVisitedBranch(@PathParam("branchName") String branchName) throws StorageException {
		// Opened per request with no extra arguments, matching the read path so both endpoints see
		// the same index.
		UserRecentlyInteractedBranchesIndex userRecentlyInteractedBranchesIndex = openProjectIndex(
				UserRecentlyInteractedBranchesIndex.class, null);
		// The wall-clock time in milliseconds is stored with the visit. The branch name is stored
		// as given. Names that are not live branches are dropped later on read instead of being
		// rejected here.
		userRecentlyInteractedBranchesIndex.registerInteractedBranch(getUser(), branchName,
				System.currentTimeMillis());
	}

	/**
	 * Calculates the recent branches
	 */
	public static List<String> getRecentBranches(ServicePermissions servicePermissions,
												 UserRecentlyInteractedBranchesIndex userRecentlyInteractedBranchesIndex,
												 ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus,
												 User currentUser) throws StorageException {
		// The live branch collection is computed once, because the receiver of the method
		// reference is evaluated before streaming. Each recent branch is then tested with
		// contains, keeping the index's order. Example: 8 recent names, 2 of them deleted, leaves
		// 6, and limit keeps the first 5.
		return userRecentlyInteractedBranchesIndex.getRecentlyInteractedBranches(currentUser).stream()
				.filter(ProjectBranchesService.getLiveBranches(servicePermissions, repositoryStatus,
						currentUser.getUsername())::contains)
				.limit(MAX_RECENT_BRANCHES).collect(Collectors.toList());
	}
}
