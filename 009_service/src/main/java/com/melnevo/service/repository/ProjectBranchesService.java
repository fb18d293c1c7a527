/*
 * Serves a project's branch lists over REST in two forms: the deprecated Legacy64BranchesInfo and
 * the newer BranchesInfo. Both start from the repository status in the project's
 * ProjectRepositoryChangeIndex. They drop the branches the caller may not see through
 * filterHiddenBranches, take the live set from getLiveBranches and treat every other visible
 * branch as deleted. The newer endpoints then either intersect the result with an exact list of
 * names, or run a case-insensitive search, sort, and cut one page that spans the live, deleted,
 * anonymous and virtual lists in that order. The static getBranchesInfo is also used by
 * ProjectImportantBranchesService to build the same BranchesInfo.
 */
package com.melnevo.service.repository;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.core.user.User;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.user.UserRecentlyInteractedBranchesIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.service.project.branch_tags.BranchTagSupplier;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.GitRefUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;

@Path("api/projects/{project}/branches")
public class ProjectBranchesService extends ApiBase {

	private static final String GET_BRANCHES_WITH_PAGINATION_DESCRIPTION = "Returns the specified range of sorted branches (or all if no range specified), including/excluding deleted/anonymous branches or the sorted filtered branches based on the defined branchesFilter/regexFilter as BranchesInfo.";

	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_3_0, deprecatedSince = EMelnevoVersion.VERSION_6_5_0)
	@Operation(summary = "Get branches info", description = "Gets the branches info containing a branch alias specific to the requesting user for the precommit branch.", tags = {
			"Project" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
	public Legacy64BranchesInfo getBranches() throws StorageException {
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = openProjectIndex(ProjectRepositoryChangeIndex.class,
				null);
		UserRecentlyInteractedBranchesIndex userRecentlyInteractedBranchesIndex = openProjectIndex(
				UserRecentlyInteractedBranchesIndex.class, null);
		// Permissions and user come from the current request, so pre-commit visibility and recent
		// branches are specific to the caller.
		return getBranchesInfo(getPermissions(), getUser(), projectRepositoryChangeIndex,
				userRecentlyInteractedBranchesIndex);
	}

	private Legacy64BranchesInfo getBranchesInfo(ServicePermissions servicePermissions, User currentUser,
			ProjectRepositoryChangeIndex projectRepositoryChangeIndex,
			UserRecentlyInteractedBranchesIndex userRecentlyInteractedBranchesIndex) throws StorageException {
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex
				.getRepositoryStatus();
		Set<String> allBranches = filterHiddenBranches(servicePermissions, repositoryStatus.getBranchNames(),
				currentUser.getUsername());
		Set<String> liveBranches = getLiveBranches(getPermissions(), repositoryStatus, currentUser.getUsername());
		// Keeps the index's own order of recently interacted branches, drops any that are not live
		// for this caller, and caps the list at five entries.
		List<String> recentBranches = userRecentlyInteractedBranchesIndex.getRecentlyInteractedBranches(currentUser)
				.stream().filter(liveBranches::contains).limit(5).collect(Collectors.toList());
		// Deleted branches are the visible branches that are not live. Both lists are sorted with
		// NumbersAwareStringComparator, and the Legacy64BranchesInfo constructor then moves
		// anonymous names out of both lists into its anonymous list.
		return new Legacy64BranchesInfo(repositoryStatus.getDefaultBranchName(),
				CollectionUtils.sort(liveBranches, NumbersAwareStringComparator.INSTANCE),
				CollectionUtils.sort(CollectionUtils.differenceSet(allBranches, liveBranches),
						NumbersAwareStringComparator.INSTANCE), recentBranches);
	}

	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_6_5_0)
	@Operation(summary = "Get branches", description = GET_BRANCHES_WITH_PAGINATION_DESCRIPTION, tags = {
			"Project" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
	public BranchesInfo getBranchesGetRequest(@BeanParam BranchesServiceRequestOptions branchesServiceRequestOptions)
			throws StorageException {
		// isOnlyLive decides whether deleted, anonymous and virtual branches are added at all, and
		// the user name decides which pre-commit branches stay visible.
		BranchesInfo branchesInfo = getBranchesInfo(getPermissions(), branchesServiceRequestOptions.isOnlyLive(),
				openProjectIndex(ProjectRepositoryChangeIndex.class, null), getUser().getUsername());

		List<String> branchesFilter = branchesServiceRequestOptions.getExactBranchesFilter();
		// A non-empty exact filter takes precedence: the search filter, start offset and limit are
		// then ignored, and the matching names of every category are returned without paging.
		if (branchesFilter != null && !branchesFilter.isEmpty()) {
			return getSortedAndFilteredBranchesInfo(branchesInfo, branchesFilter);
		}

		return getSortedAndPaginatedBranchesInfo(branchesInfo, branchesServiceRequestOptions);
	}

	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_6_5_0)
	@Operation(summary = "Get branches", description = GET_BRANCHES_WITH_PAGINATION_DESCRIPTION, tags = {
			"Project" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public BranchesInfo getBranchesPostRequest(@BeanParam BranchesServiceRequestOptions branchesServiceRequestOptions)
			throws StorageException {
		// Shares the GET handling, so both verbs return the same result for the same options;
		// unlike the GET method, this one carries no @Cache annotation.
		return getBranchesGetRequest(branchesServiceRequestOptions);
	}

	/**
	 * Filters live, deleted and anonymous branches before adding them to BranchesInfo object.
	 */
	public static BranchesInfo getBranchesInfo(ServicePermissions servicePermissions, boolean isOnlyLive,
			ProjectRepositoryChangeIndex projectRepositoryChangeIndex, String currentUser) throws StorageException {
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex
				.getRepositoryStatus();
		// Visible names: virtual connector branches are removed, and for callers without
		// administrative access, so are other users' pre-commit branches.
		Set<String> allBranches = filterHiddenBranches(servicePermissions, repositoryStatus.getBranchNames(),
				currentUser);
		Set<String> liveBranches = getLiveBranches(servicePermissions, repositoryStatus, currentUser);
		// Virtual branches are taken from the unfiltered names because filterHiddenBranches has
		// already removed them from allBranches.
		Set<String> virtualBranches = getVirtualBranches(repositoryStatus.getBranchNames());

		// Both getNonAnonymousBranches calls add to this set as a side effect, so it collects
		// anonymous names from the live and the deleted side together, while the returned sets
		// hold only named branches.
		Set<String> anonymousBranches = new HashSet<>();
		Set<String> nonAnonymousLiveBranches = getNonAnonymousBranches(liveBranches, anonymousBranches);
		Set<String> nonAnonymousDeletedBranches = getNonAnonymousBranches(
				CollectionUtils.differenceSet(allBranches, liveBranches), anonymousBranches);

		BranchesInfo branchesInfo = new BranchesInfo();
		branchesInfo.addLiveBranches(nonAnonymousLiveBranches);

		// With isOnlyLive, only named live branches are added; anonymous live branches are dropped
		// as well rather than reported separately.
		if (!isOnlyLive) {
			branchesInfo.addDeletedBranches(nonAnonymousDeletedBranches);
			branchesInfo.addAnonymousBranches(anonymousBranches);
			branchesInfo.addVirtualBranches(virtualBranches);
		}

		return branchesInfo;
	}

	/**
	 * Adds to the given branch info the tags that the given supplier assigns to its live, deleted, anonymous and
	 * virtual branches.
	 */
	public static void populateBranchTags(BranchesInfo branchesInfo, BranchTagSupplier branchTagSupplier) {
		// Tags are looked up once per name in the union, and a branch whose supplier returns no
		// tags gets no entry at all.
		for (String branch : CollectionUtils.unionSet(branchesInfo.getAllBranches(), branchesInfo.getVirtualBranches())) {
			List<String> tags = branchTagSupplier.getTagsForBranch(branch);
			if (!tags.isEmpty()) {
				branchesInfo.addBranchTags(branch, tags);
			}
		}
	}

	private static Set<String> getVirtualBranches(Set<String> branchNames) {
		return CollectionUtils.filterToSet(branchNames, ProjectBranchesService::isVirtualBranch);
	}

	/**
	 * Adds given currentUserName's pre-commit branch to the corresponding user's list of all branches based on their
	 * permission and filters not currently used branches names for the given UI
	 */
	public static Set<String> getLiveBranches(ServicePermissions servicePermissions,
			ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus, String currentUser) {
		Set<String> allBranches = filterHiddenBranches(servicePermissions, repositoryStatus.getBranchNames(),
				currentUser);
		Set<String> liveBranches = repositoryStatus.getLiveBranchNames();
		// Adds the default branch and every visible pre-commit branch to the status's live names.
		// retainAll then keeps only visible names, so a live or default branch that
		// filterHiddenBranches hides is dropped. Example: live {a}, default d, visible {a, d, x}
		// gives {a, d}, and x later counts as deleted.
		liveBranches.add(repositoryStatus.getDefaultBranchName());
		liveBranches.addAll(CollectionUtils.filter(allBranches, PreCommitUtils::isPreCommitBranch));
		liveBranches.retainAll(allBranches);
		return liveBranches;
	}

	/**
	 * Filters their pre-commit branches if the user has no admin service access. Also hides virtual branches that are
	 * programmatically managed by the Melnevo connectors.
	 */
	private static Set<String> filterHiddenBranches(ServicePermissions servicePermissions, Set<String> branches,
			String currentUser) {
		// Callers with administrative access keep every pre-commit branch that is not virtual.
		// Other callers keep only the pre-commit branches whose extracted user name equals
		// currentUser, and for those the virtual check is skipped. Any other branch is kept unless
		// it is virtual.
		boolean hasAdminServiceAccess = servicePermissions
				.hasGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES);
		return CollectionUtils.filterToSet(branches, branch -> {
			if (!hasAdminServiceAccess && PreCommitUtils.isPreCommitBranch(branch)) {
				return PreCommitUtils.extractUserName(branch).equals(currentUser);
			}

			return !isVirtualBranch(branch);
		});
	}

	private static boolean isVirtualBranch(String branch) {
		return SpecItemIndex.isRequirementsManagementConnectorBranch(branch);
	}

	/**
	 * Splits sourceBranches: named branches go into the returned set, and anonymous ones are added
	 * to the caller-supplied anonymousBranches, which acts as an output parameter.
	 */
	private static Set<String> getNonAnonymousBranches(Set<String> sourceBranches, Set<String> anonymousBranches) {
		Set<String> result = new HashSet<>();
		for (String branchName : sourceBranches) {
			if (GitRefUtils.isAnonymousBranchName(branchName)) {
				anonymousBranches.add(branchName);
			} else {
				result.add(branchName);
			}
		}
		return result;
	}

	/**
	 * Gets the subset of branchesInfo based on wanted branchesFilter
	 */
	private static BranchesInfo getSortedAndFilteredBranchesInfo(BranchesInfo branchesInfo,
			List<String> branchesFilter) {

		List<String> liveBranches = branchesInfo.getLiveBranches();
		List<String> deletedBranches = branchesInfo.getDeletedBranches();
		List<String> anonymousBranches = branchesInfo.getAnonymousBranches();
		List<String> virtualBranches = branchesInfo.getVirtualBranches();

		BranchesInfo filteredBranchesInfo = new BranchesInfo();
		// A filter entry selects a branch only if it occurs in that category's list, and entries
		// that match no branch add nothing.
		filteredBranchesInfo.addLiveBranches(CollectionUtils.intersectionSet(branchesFilter, liveBranches));
		filteredBranchesInfo.addDeletedBranches(CollectionUtils.intersectionSet(branchesFilter, deletedBranches));
		filteredBranchesInfo.addAnonymousBranches(CollectionUtils.intersectionSet(branchesFilter, anonymousBranches));
		filteredBranchesInfo.addVirtualBranches(CollectionUtils.intersectionSet(branchesFilter, virtualBranches));
		// The intersections are unordered sets, so the result is sorted before it is returned.
		filteredBranchesInfo.sortBranches();
		return filteredBranchesInfo;
	}

	/**
	 * Get a sorted and paginated branchesInfo based on specified pagination parameters and search filters.
	 */
	public static BranchesInfo getSortedAndPaginatedBranchesInfo(BranchesInfo branchesInfo,
			BranchesServiceRequestOptions branchesServiceRequestOptions) {

		String filter = branchesServiceRequestOptions.getFilter();
		if (filter != null) {
			// The filter is lower-cased here because getFilteredBranches lower-cases only the
			// branch names. The search returns sets, which is why sorting happens afterwards.
			branchesInfo = searchBranches(filter.toLowerCase(), branchesInfo);
		}

		// A start offset at or past getCurrentBranchesCount() yields an empty BranchesInfo instead
		// of a page; for example, 25 matches with startOffset 25 returns nothing.
		if (branchesServiceRequestOptions.getStartOffset() >= branchesInfo.getCurrentBranchesCount()) {
			return new BranchesInfo();
		}

		// Sorting must precede paging so that the same offsets select the same branches on
		// repeated requests.
		branchesInfo.sortBranches();
		return getPaginatedBranchesInfo(branchesServiceRequestOptions, branchesInfo);
	}

	private static BranchesInfo getPaginatedBranchesInfo(BranchesServiceRequestOptions branchesServiceRequestOptions,
														 BranchesInfo branchesInfo) {
		// endOffset is exclusive. A limit of 0 means no limit, and an end past the count is
		// clamped: startOffset 10, limit 20 and 25 branches give endOffset 25, so 15 branches are
		// returned.
		int endOffset = branchesServiceRequestOptions.getStartOffset() + branchesServiceRequestOptions.getLimit();

		if (endOffset > branchesInfo.getCurrentBranchesCount() || branchesServiceRequestOptions.getLimit() == 0) {
			endOffset = branchesInfo.getCurrentBranchesCount();
		}

		int startOffset = branchesServiceRequestOptions.getStartOffset();

		return getPaginatedBranchesInfo(startOffset, endOffset, branchesInfo);
	}

	/**
	 * Get paginated branchesInfo based on index offset parameters
	 */
	private static BranchesInfo getPaginatedBranchesInfo(int startOffset, int endOffset, BranchesInfo branchesInfo) {
		BranchesInfo paginatedBranchesInfo = new BranchesInfo();

		// Treats the four lists as one sequence in the order live, deleted, anonymous, virtual,
		// with startOffset inclusive and endOffset exclusive, both kept relative to the list being
		// visited.
		PairList<List<String>, Consumer<List<String>>> branchesWithApplier = new PairList<>();
		branchesWithApplier.add(branchesInfo.getLiveBranches(), paginatedBranchesInfo::addLiveBranches);
		branchesWithApplier.add(branchesInfo.getDeletedBranches(), paginatedBranchesInfo::addDeletedBranches);
		branchesWithApplier.add(branchesInfo.getAnonymousBranches(), paginatedBranchesInfo::addAnonymousBranches);
		branchesWithApplier.add(branchesInfo.getVirtualBranches(), paginatedBranchesInfo::addVirtualBranches);

		for (Pair<List<String>, Consumer<List<String>>> branchAndConsumer : branchesWithApplier) {
			List<String> branchesList = branchAndConsumer.getFirst();
			Consumer<List<String>> paginatedBranchesConsumer = branchAndConsumer.getSecond();

			// After a slice, endOffset shrinks by the slice end and startOffset resets to 0.
			// Example with sizes 3, 4, 2 and 1 and offsets 5 to 8: live is skipped (5 to 2, 8 to
			// 5), deleted gives indexes 2 and 3 and leaves endOffset 1, anonymous gives index 0,
			// and virtual gets nothing, so positions 5 to 7 are returned.
			if (endOffset > 0 && startOffset < branchesList.size()) {
				int branchesEndOffset = Math.min(endOffset, branchesList.size());
				paginatedBranchesConsumer.accept(branchesList.subList(startOffset, branchesEndOffset));
				endOffset -= branchesEndOffset;
				startOffset = 0;
			}

			// startOffset is 0 after a slice, so this step runs only for a list that the start
			// lies entirely beyond.
			if (startOffset != 0) {
				// offsets are relative to the next list once this one is skipped
				startOffset -= branchesList.size();
				endOffset -= branchesList.size();
			}
		}

		return paginatedBranchesInfo;
	}

	/**
	 * Get the branches info containing branches with partial/complete match of the search filter
	 */
	private static BranchesInfo searchBranches(String filter, BranchesInfo branchesInfo) {
		BranchesInfo matchingBranchesInfo = new BranchesInfo();

		matchingBranchesInfo.addLiveBranches(getFilteredBranches(filter, branchesInfo.getLiveBranches()));
		matchingBranchesInfo.addDeletedBranches(getFilteredBranches(filter, branchesInfo.getDeletedBranches()));
		matchingBranchesInfo.addAnonymousBranches(getFilteredBranches(filter, branchesInfo.getAnonymousBranches()));
		matchingBranchesInfo.addVirtualBranches(getFilteredBranches(filter, branchesInfo.getVirtualBranches()));

		return matchingBranchesInfo;
	}

	/**
	 * Get branches with partial/complete match of the search filter
	 */
	private static Set<String> getFilteredBranches(String filter, List<String> branches) {
		// Does a case-insensitive substring test on the name. A pre-commit branch also matches
		// when the filter is part of the fixed text "'s pre-commit branch", so a search for
		// pre-commit finds every visible pre-commit branch. The filter must already be lower case.
		return branches.stream()
				.filter(branch -> branch.toLowerCase().contains(filter)
						|| (PreCommitUtils.isPreCommitBranch(branch)
						&& "'s pre-commit branch".toLowerCase().contains(filter)))
				.collect(Collectors.toSet());
	}
}
