/*
 * Keeps local groups that stand for GitHub teams up to date for one GitHub application. A full run
 * collects the existing groups that originate from GitHub in the application's allowed
 * organizations. When the description enables automatic creation, it also adds groups for teams
 * that are not yet mapped and have at least one member who already exists as a local user. Every
 * group is then refreshed by handing its name to the injected import-groups strategy. The
 * single-group path checks that the group exists and has a remote group before taking that same
 * route.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.IImportGroupsStrategy;
import com.melnevo.core.authenticate.base.ISynchronizeGroupsStrategy;
import com.melnevo.core.authenticate.github.client.GitHubAuthClient;
import com.melnevo.core.authenticate.github.dto.Account;
import com.melnevo.core.authenticate.github.dto.GitHubTeam;
import com.melnevo.core.authenticate.github.dto.GitHubUser;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/**
 * Synchronizes GitHub teams from the GitHub Application as groups in Melnevo.
 */
class GitHubApplicationSynchronizeGroupsStrategy implements ISynchronizeGroupsStrategy {

	private static final Logger LOGGER = LogManager.getLogger();

	private final NamedApplication application;

	private final UserIndex userIndex;

	private final UserGroupIndex groupIndex;

	private final IImportGroupsStrategy importGroupsStrategy;

	private final AccessTokenIndex accessTokenIndex;

	public GitHubApplicationSynchronizeGroupsStrategy(NamedApplication application, UserIndex userIndex,
													  UserGroupIndex groupIndex, IImportGroupsStrategy importGroupsStrategy,
													  AccessTokenIndex accessTokenIndex) {
		this.application = application;
		this.userIndex = userIndex;
		this.groupIndex = groupIndex;
		this.importGroupsStrategy = importGroupsStrategy;
		this.accessTokenIndex = accessTokenIndex;
	}

	@Override
	public void synchronizeSingleGroup(String groupName) throws StorageException, AuthenticationToolException {
		// Runs immediately by delegating to the "Now" variant.
		synchronizeSingleGroupNow(groupName);
	}

	@Override
	public void synchronizeSingleGroupNow(String groupName) throws StorageException, AuthenticationToolException {
		// Rejects unknown groups and groups without a remote group, even though only the name is
		// passed on to the import.
		UserGroup group = groupIndex.getUserGroup(groupName);
		if (group == null) {
			throw new AuthenticationToolException("Group " + groupName + " not found!");
		}

		String remoteGroup = group.getRemoteGroup();
		if (remoteGroup == null) {
			throw new AuthenticationToolException("Remote group for " + groupName + " not found!");
		}

		synchronizeGroup(group.getName());
	}

	@Override
	public List<String> synchronizeAllGroups() throws StorageException, AuthenticationToolException {
		return synchronizeAllGroupsNow();
	}

	@Override
	public List<String> synchronizeAllGroupsNow() throws StorageException {
		// With no allowed organizations nothing is synchronized or created, and an empty list is
		// returned.
		List<String> allowedOrganizations = application.applicationDescription().getAllowedOrganizations();
		if (allowedOrganizations.isEmpty()) {
			LOGGER.warn("No allowed organizations configured for GitHub application {}, skipping team synchronization",
					application.name());
			return new ArrayList<>();
		}

		List<UserGroup> allGroupsForThisGitHubApp = createGroupsForGithubTeams(allowedOrganizations);
		// An AuthenticationToolException from one group is logged and the loop continues. A
		// StorageException propagates and aborts the remaining groups. Names of groups that failed
		// are still included in the returned list.
		for (UserGroup group : allGroupsForThisGitHubApp) {
			try {
				synchronizeGroup(group.getName());
			} catch (AuthenticationToolException e) {
				LOGGER.warn("Synchronizing group '{}' failed: {}", group, e.getMessage(), e);
			}
		}
		return allGroupsForThisGitHubApp.stream().map(UserGroup::getName).toList();
	}

	private List<UserGroup> createGroupsForGithubTeams(List<String> allowedOrganizations) throws StorageException {
		// Kept as a mutable list because processOrganization appends to the result, and groups
		// created for one organization are visible when the next organization is processed.
		List<UserGroup> allGroups = groupIndex.getAllUserGroups().getSecondList();
		List<UserGroup> allGroupsForThisApp = allGroups.stream()
				.filter(group -> group.originatesFrom(EAuthenticationTool.GITHUB, allowedOrganizations)).collect(CollectionUtils.toArrayList());

		// Without automatic team groups only groups that already exist are synchronized, and
		// GitHub is not contacted.
		if (!application.applicationDescription().createTeamGroupsAutomatically) {
			return allGroupsForThisApp;
		}

		for (String organization : allowedOrganizations) {
			allGroupsForThisApp.addAll(processOrganization(organization, allGroupsForThisApp, allGroups));
		}
		return allGroupsForThisApp;
	}

	private List<UserGroup> processOrganization(String organization, List<UserGroup> allGroupsForThisApp,
												List<UserGroup> allGroups) throws StorageException {
		List<UserGroup> groupsForThisAppAndOrg = new ArrayList<>();
		try {
			GitHubAuthClient client = GitHubAuthenticationUtils
					.createApplicationClientForOrganization(application, organization, accessTokenIndex);

			List<GitHubTeam> gitHubTeams = client.getOrganizationTeams(organization);
			// Drops teams whose name equals the remote group of any group already held for this
			// application. The match uses the team name only, so a team with the same name in
			// another allowed organization is dropped as well.
			gitHubTeams.removeIf(
					team -> allGroupsForThisApp.stream().anyMatch(
							existingGroup -> existingGroup.getRemoteGroup() != null && existingGroup.getRemoteGroup().equals(team.name())
					)
			);

			for (GitHubTeam team : gitHubTeams) {
				List<GitHubUser> members = getTeamMembersWithUserInMelnevo(organization, team, client);
				// Teams with no member known in Melnevo get no group, avoiding empty groups.
				if (members.isEmpty()) {
					continue;
				}
				// The helper may return empty, in which case the team gets no group.
				Optional<UserGroup> group = GitHubAuthenticationUtils.createMelnevoGroupForGitHubTeamSafe(application.applicationDescription(),
						groupIndex, team.name(),
						organization, allGroups,
						allGroupsForThisApp);
				group.ifPresent(groupsForThisAppAndOrg::add);
			}
		} catch (ServiceCallException | AuthenticationToolException e) {
			// A client or API failure stops processing this organization but keeps groups already
			// created for it; other organizations are still processed.
			LOGGER.error("Error fetching GitHub teams for organization {}. Groups may be not be synced fully.", organization, e);
		}
		return groupsForThisAppAndOrg;
	}

	private List<GitHubUser> getTeamMembersWithUserInMelnevo(String organization, GitHubTeam team,
															   GitHubAuthClient client)
			throws ServiceCallException, StorageException {
		// Fetches the team's members and keeps those whose login resolves to a local user.
		List<GitHubUser> members = client.getTeamMembers(organization, team);
		List<@Nullable User> tsUsers = userIndex.getUsers(members.stream().map(Account::getLogin).toList()).stream().toList();
		// Relies on getUsers returning one entry per login, in the same order, with null for
		// logins that have no user. For example, logins [a, b, c] with users [U, null, U] keep
		// members a and c.
		return IntStream.range(0, members.size()).filter(i -> tsUsers.get(i) != null).mapToObj(members::get).toList();
	}

	private void synchronizeGroup(String groupName) throws AuthenticationToolException, StorageException {
		// Synchronizing a group is exactly re-importing it by name.
		importGroupsStrategy.importGroup(groupName);
	}
}
