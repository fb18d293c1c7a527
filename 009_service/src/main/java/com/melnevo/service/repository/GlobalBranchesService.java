/*
 * Implements the multi-project branch endpoints declared by IGlobalBranchesServiceApi. Each
 * request narrows the given project ids to those the current user may see, reads per-project
 * indexes from each project's storage system and combines the results: branch sets are unioned
 * with live branches taking precedence, recent branch lists are concatenated without duplicates,
 * and the first UI branch is taken from one of the visible projects. Sorting and pagination of
 * branches and the per-project recent-branch logic are delegated to ProjectBranchesService and
 * ProjectRecentBranchesService.
 */
package com.melnevo.service.repository;

import com.melnevo.core.permissions.PermissionUtils;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.user.UserRecentlyInteractedBranchesIndex;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.Path;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Multi project branches service */
@Path("api/branches")
public class GlobalBranchesService extends ApiBase implements IGlobalBranchesServiceApi {

	@Override
	public BranchesInfo getGlobalBranchesGetRequest(List<PublicProjectId> projectIds,
													BranchesServiceRequestOptions branchesServiceRequestOptions)
			throws StorageException {

		// Filtering by visibility first lets an empty result return an empty BranchesInfo;
		// getBranchesInfo's reduce needs at least one project.
		List<? extends IProjectId> projects = PermissionUtils.getVisibleProjectIds(getGlobalStorageSystem(),
				getPermissions(), projectIds);
		if (projects.isEmpty()) {
			return new BranchesInfo();
		}

		String username = getUser().getUsername();

		BranchesInfo mergedBranchesInfo = getBranchesInfo(projects, username, branchesServiceRequestOptions.isOnlyLive());

		// Merging happens before sorting and paging, so pagination covers the combined branch set
		// rather than each project separately.
		return ProjectBranchesService.getSortedAndPaginatedBranchesInfo(mergedBranchesInfo,
				branchesServiceRequestOptions);
	}

	@Override
	public String getGlobalFirstUIBranchGetRequest(List<PublicProjectId> projectIds) throws StorageException {
		List<PublicProjectId> projects;

		// Only this endpoint expands an empty list itself, to all primary public project ids.
		if (projectIds.isEmpty()) {
			projectIds = getIndexLayer().openProjectIndex().getAllPrimaryPublicProjectIds();
		}

		// Drops ids that don't resolve to a project or whose project is being deleted.
		projectIds = CollectionUtils.filterWithException(projectIds, projectId ->
				getIndexLayer().openProjectIndex().tryResolveProject(projectId)
						.map(projectInfo -> !projectInfo.isDeleting())
						.orElse(false));

		projects = PermissionUtils.getVisibleProjectIds(getGlobalStorageSystem(),
				getPermissions(), projectIds);

		// Returning null yields the documented 204 response.
		if (projects.isEmpty()) {
			return null;
		}
		// For each project a preselected UI branch wins over the MetaIndex default branch name;
		// the default name is read even when a preselected branch exists.
		List<String> defaultBranchNamesList = CollectionUtils.mapWithException(projects, projectId -> {
			MetaIndex metaIndex = serviceInfo.getProjectStorageSystem(projectId).openProjectIndex(MetaIndex.class,
					null);
			String defaultBranchName =  metaIndex.getDefaultBranchName();
			return getPreselectedUIBranchName(projectId).orElse(defaultBranchName);
		});
		// CollectionUtils.getAny picks one name from the list; no priority between projects is
		// applied here.
		return CollectionUtils.getAny(defaultBranchNamesList);
	}


	/**
	 * Empty when the project no longer resolves or has no preselected UI branch set.
	 */
	private Optional<String> getPreselectedUIBranchName(PublicProjectId projectId) throws StorageException {
		return getIndexLayer().openProjectIndex().tryResolveProject(projectId)
				.flatMap(projectInfo -> Optional.ofNullable(projectInfo.getPreselectedUIBranch()));
	}

	@Override
	public List<String> getGlobalRecentBranchesGetRequest(List<PublicProjectId> projectIds) throws StorageException {
		List<PublicProjectId> projects = PermissionUtils.getVisibleProjectIds(getGlobalStorageSystem(),
				getPermissions(), projectIds);
		if (projects.isEmpty()) {
			return CollectionUtils.emptyList();
		}

		// Per project, opens the repository change index and the user's
		// recently-interacted-branches index and lets ProjectRecentBranchesService compute that
		// project's list.
		List<List<String>> recentBranches = CollectionUtils.mapWithException(projects, projectId -> {
			ProjectRepositoryChangeIndex projectRepositoryChangeIndex = serviceInfo.getProjectStorageSystem(projectId).openProjectIndex(ProjectRepositoryChangeIndex.class, null);
			UserRecentlyInteractedBranchesIndex userRecentlyInteractedBranchesIndex = serviceInfo.getProjectStorageSystem(projectId).openProjectIndex(UserRecentlyInteractedBranchesIndex.class, null);
			ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex.getRepositoryStatus();
			return ProjectRecentBranchesService.getRecentBranches(getPermissions(), userRecentlyInteractedBranchesIndex,
					repositoryStatus, getUser());
		});
		// Flattens in project order and removes duplicates keeping the first occurrence, e.g.
		// [main, dev] and [main, fix] become [main, dev, fix].
		return recentBranches.stream().flatMap(Collection::stream)
				.distinct()
				.collect(Collectors.toList());

	}

	private BranchesInfo getBranchesInfo(List<? extends IProjectId> projects, String username, boolean isOnlyLive)
			throws StorageException {
		// Computes one BranchesInfo per visible project from its repository change index.
		List<BranchesInfo> branchesMap = CollectionUtils.mapWithException(projects, project -> {
			ProjectRepositoryChangeIndex projectRepositoryChangeIndex = serviceInfo.getProjectStorageSystem(project).openProjectIndex(ProjectRepositoryChangeIndex.class, null);
			return ProjectBranchesService.getBranchesInfo(getPermissions(),  isOnlyLive, projectRepositoryChangeIndex, username);
		});
		// reduce().get() requires a non-empty project list; getGlobalBranchesGetRequest returns
		// early when the list is empty.
		return branchesMap.stream().reduce(GlobalBranchesService::mergeBranchesInfo).get() ;
	}


	@SuppressWarnings({"rawtypes", "unchecked"})
	private static BranchesInfo mergeBranchesInfo(BranchesInfo first, BranchesInfo second) {
		// Each category is the union of both inputs before precedence is applied.
		Set<String> mergedLiveBranches = CollectionUtils.unionSet(first.getLiveBranches(), second.getLiveBranches());
		Set<String> mergedDeletedBranches = CollectionUtils.unionSet(first.getDeletedBranches(), second.getDeletedBranches());
		Set<String> mergedAnonymousBranches = CollectionUtils.unionSet(first.getAnonymousBranches(), second.getAnonymousBranches());
		Set<String> mergedVirtualBranches = CollectionUtils.unionSet(first.getVirtualBranches(), second.getVirtualBranches());

		// If a branch occurs in the appropriate list, it should not also occur in the "less important" list
		mergedDeletedBranches.removeAll(mergedLiveBranches);
		// Anonymous branches also lose names that are live or deleted; virtual branches are not
		// checked against other categories. Example: live {main}, deleted {main, old}, anonymous
		// {old, tmp} gives deleted {old} and anonymous {tmp}.
		mergedAnonymousBranches.removeAll(mergedLiveBranches);
		mergedAnonymousBranches.removeAll(mergedDeletedBranches);

		BranchesInfo mergedBranchesInfo = new BranchesInfo();
		// Empty categories are skipped rather than added as empty sets.
		if (!mergedLiveBranches.isEmpty()) {
			mergedBranchesInfo.addLiveBranches(mergedLiveBranches);
		}
		if (!mergedDeletedBranches.isEmpty()) {
			mergedBranchesInfo.addDeletedBranches(mergedDeletedBranches);
		}
		if (!mergedAnonymousBranches.isEmpty()) {
			mergedBranchesInfo.addAnonymousBranches(mergedAnonymousBranches);
		}
		if (!mergedVirtualBranches.isEmpty()) {
			mergedBranchesInfo.addVirtualBranches(mergedVirtualBranches);
		}
		return mergedBranchesInfo;
	}

}
