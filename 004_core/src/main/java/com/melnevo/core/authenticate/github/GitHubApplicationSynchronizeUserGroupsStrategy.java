/*
 * Recomputes which GitHub team groups a single user belongs to for one application. For each
 * allowed organization it asks GitHub for the user's teams and maps each team to an existing group
 * or a newly created one, collecting the group names. The collected names and all of the
 * application's groups then go to checkGroupMembershipForSingleUser, which returns the groups to
 * add the user to and remove the user from. Those changes are applied to the group index.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.ISynchronizeUserGroupsStrategy;
import com.melnevo.core.authenticate.github.client.GitHubAuthClient;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * {@link ISynchronizeUserGroupsStrategy} for GitHub applications.
 */
class GitHubApplicationSynchronizeUserGroupsStrategy implements ISynchronizeUserGroupsStrategy {

	private static final Logger LOGGER = LogManager.getLogger();

	private final NamedApplication application;

	private final UserGroupIndex groupIndex;

	private final AccessTokenIndex accessTokenIndex;

	public GitHubApplicationSynchronizeUserGroupsStrategy(NamedApplication application, UserGroupIndex groupIndex,
														  AccessTokenIndex accessTokenIndex) {
		this.application = application;
		this.groupIndex = groupIndex;
		this.accessTokenIndex = accessTokenIndex;
	}

	/**
	 * Updates all {@link UserGroup}s this user belongs to by adding them to all groups where the user belongs to the
	 * directly mapped GitHub groups and by removing the user from all groups that don't.
	 * <p>
	 * Returns a list of group names this user belongs to.
	 */
	@Override
	public List<String> synchronizeUserGroups(User user) throws StorageException {
		LOGGER.debug("Synchronizing groups for user '{}' from GitHub application '{}'", user.getUsername(),
				application.name());

		List<String> allowedOrganizations = application.applicationDescription().getAllowedOrganizations();
		// Returns early without touching any memberships when no organization is allowed.
		if (allowedOrganizations.isEmpty()) {
			LOGGER.debug("No allowed organizations configured for GitHub app {}, skipping team synchronization",
					application.name());
			return CollectionUtils.emptyList();
		}

		// A set, so a group reached through more than one team is counted once.
		Set<String> groupsUserIsMemberOf = new HashSet<>();

		List<UserGroup> allGroups = groupIndex.getAllUserGroups().getSecondList();
		// Mutable because processOrganization appends newly created groups, so later teams and
		// organizations see them as existing.
		List<UserGroup> allTsGroupsForThisApp = allGroups.stream()
				.filter(group -> group.originatesFrom(EAuthenticationTool.GITHUB, allowedOrganizations))
				.collect(CollectionUtils.toArrayList());

		for (String organizationName : allowedOrganizations) {
			processOrganization(user, organizationName, allGroups, allTsGroupsForThisApp, groupsUserIsMemberOf);
		}

		GitHubAuthenticationUtils.UserGroupCheckResult userMembershipCheck = GitHubAuthenticationUtils
				.checkGroupMembershipForSingleUser(user, groupsUserIsMemberOf, allTsGroupsForThisApp);

		// Additions are applied before removals, using the lists from the membership check.
		UserGroupUtils.addUserToGroups(user, userMembershipCheck.groupsToAdd(), groupIndex);
		UserGroupUtils.removeUserFromGroups(user, userMembershipCheck.groupsToRemove(), groupIndex);

		LOGGER.debug("Synchronized team memberships for user {}: added to {} groups, removed from {} groups",
				user.getUsername(), userMembershipCheck.groupsToAdd().size(),
				userMembershipCheck.groupsToRemove().size());

		// Returned in hash-set order, not in team or organization order.
		return new ArrayList<>(groupsUserIsMemberOf);
	}

	private void processOrganization(User user, String organizationName, List<UserGroup> allGroups,
									 List<UserGroup> allTsGroupsForThisApp, Set<String> groupsUserIsMemberOf) throws StorageException {
		try {
			GitHubAuthClient client = GitHubAuthenticationUtils
					.createApplicationClientForOrganization(application, organizationName, accessTokenIndex);
			// Queries one organization at a time, with a client created for that organization.
			List<GitHubAuthClient.OrganizationTeam> userTeams = client.getUserTeams(List.of(organizationName),
					user.getUsername());

			for (GitHubAuthClient.OrganizationTeam orgTeam : userTeams) {
				Optional<UserGroup> groupForThisTeam = GitHubAuthenticationUtils
						.createMelnevoGroupForGitHubTeamSafe(application.applicationDescription(), groupIndex,
								orgTeam.team().name(),
								orgTeam.organizationName(), allGroups, allTsGroupsForThisApp);
				// Records the membership and appends the group to the application's group list, so
				// the membership check also considers groups created in this run.
				groupForThisTeam.ifPresent(group -> {
					groupsUserIsMemberOf.add(group.getName());
					groupForThisTeam.ifPresent(allTsGroupsForThisApp::add);
				});
			}

		} catch (ServiceCallException | AuthenticationToolException e) {
			// A failure for one organization is logged and the remaining organizations are still
			// processed. Teams handled before the failure keep their recorded memberships.
			LOGGER.warn("Failed to fetch team memberships for user {} from organization {}: {}",
					user.getUsername(), organizationName, e.getMessage(), e);
		}
	}
}
