package com.melnevo.core.authenticate.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.github.client.GitHubAppClient;
import com.melnevo.core.authenticate.github.client.GitHubAuthClient;
import com.melnevo.core.authenticate.github.dto.Account;
import com.melnevo.core.authenticate.github.dto.GitHubOrganization;
import com.melnevo.core.authenticate.github.dto.GitHubTeam;
import com.melnevo.core.authenticate.github.dto.GitHubUser;
import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.core.authenticate.github.index.OAuthTokenIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Utility to work with GitHub as an authentication provider. */
public final class GitHubAuthenticationUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private static GitHubAuthClient createOrganizationClient(NamedServer<GitHubOrganizationDescription> organization) {
		return new GitHubAuthClient(GitHubUtils.getApiBaseUrl(organization.name()),
				organization.serverDescription().username, organization.serverDescription().password, LOGGER);
	}

	/**
	 * Returns the backing Melnevo user for the given access token for the given
	 * GitHub server.
	 */
	public static Optional<User> getOrCreateAuthenticatedUser(String accessToken, String serverUrl,
															  GitHubApplicationDescription description, UserIndex userIndex,
															  UserGroupIndex groupIndex, OAuthTokenIndex oAuthTokenIndex, IMessageBroker messageBroker)
			throws StorageException, AuthenticationToolException {
		// The token goes in the password slot with no username, so every call below runs as the
		// logging-in user, not as an organization account.
		GitHubAuthClient authClient = new GitHubAuthClient(GitHubUtils.getApiBaseUrl(serverUrl), null,
				accessToken, LOGGER);
		GitHubUser user;
		try {
			user = authClient.getUser();
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException("Failed to get authenticated GitHub user from '" + serverUrl + "'.",
					e);
		}
		// Runs before any lookup or creation, so a user outside every allowed organization gets no
		// Melnevo account and no stored token. An empty allowed list always yields empty here.
		if (!userIsInAllowedGitHubOrganizations(description, authClient)) {
			return Optional.empty();
		}

		User melnevoUser = userIndex.getUser(user.getLogin());
		if (melnevoUser == null) {
			if (!description.createUserOnFirstLogin) {
				return Optional.empty();
			}
			// A null organization gives the plain "GitHubOAuth" authenticator rather than one
			// bound to an organization.
			melnevoUser = convertGitHubUser(user, null);
			UserGroupUtils.addUserToGroups(melnevoUser, description.getGroups(), groupIndex);
		}

		// Sync failures are only logged, so a GitHub team lookup error never blocks the login
		// itself.
		if (description.syncTeamsOnLogin) {
			try {
				synchronizeUserTeamMemberships(authClient, melnevoUser, user.getLogin(), description, groupIndex);
			} catch (StorageException | AuthenticationToolException e) {
				LOGGER.error("Error during synchronization of team memberships for {}", melnevoUser, e);
			}
		}

		addEmailsToAliases(authClient, melnevoUser, user);

		// The user is persisted only after groups and aliases are updated, so a single write
		// carries all changes. The token is stored under the Melnevo username, keyed to the
		// GitHub login.
		userIndex.setUser(melnevoUser, messageBroker);
		oAuthTokenIndex.storeUserOAuthToken(melnevoUser.getUsername(),
				new OAuthTokenIndex.OAuthToken(user.getLogin(), accessToken));
		return Optional.of(melnevoUser);
	}

	private static boolean userIsInAllowedGitHubOrganizations(GitHubApplicationDescription description,
															 GitHubAuthClient authClient) throws AuthenticationToolException {
		List<String> appAndUserOrganizations = getOrganizationsForAppAndUser(description, authClient).stream()
				.map(Account::getLogin).toList();
		List<String> lowerCaseAllowedOrgs = description.getAllowedOrganizations().stream().map(String::toLowerCase)
				.toList();
		// Both sides are lower-cased, so "MyOrg" in the configuration matches a GitHub login
		// "myorg".
		return appAndUserOrganizations.stream().map(String::toLowerCase).anyMatch(lowerCaseAllowedOrgs::contains);
	}

	private static List<GitHubOrganization> getOrganizationsForAppAndUser(GitHubApplicationDescription description,
			GitHubAuthClient authClient) throws AuthenticationToolException {
		try {
			List<GitHubOrganization> organizations = authClient.getOrganizations();
			return organizations;
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException("Could not retrieve organizations for Github application '"
					+ description.urlName + "'.", e);
		}
	}

	/**
	 * Adds the verified e-mail addresses and the no reply e-mail of the GitHub user
	 * as aliases to {@code melnevoUser}.
	 */
	private static void addEmailsToAliases(GitHubAuthClient client, User melnevoUser, GitHubUser gitHubUser)
			throws AuthenticationToolException {
		List<String> emails;
		try {
			emails = new ArrayList<>(client.getVerifiedUserEMails());
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException("Failed to get verified user email addresses from GitHub.", e);
		}
		// An empty or null primary address skips the removal, leaving every verified address as an
		// alias.
		if (!StringUtils.isEmpty(melnevoUser.getEmailAddress())) {
			// the primary email address of the user is not added as an alias
			emails.remove(melnevoUser.getEmailAddress());
		}
		melnevoUser.addAliases(emails);
		// Re-adding this alias on every login keeps it tracking the current login after a rename.
		melnevoUser.addAliases(getGitHubNoReplyUserEmail(gitHubUser));
	}

	/**
	 * Attempts to update the user information in the user index. If the user does
	 * not already exist, the user is added
	 */
	public static Optional<User> updateOrImportUser(String username,
			NamedServer<GitHubOrganizationDescription> organization, UserIndex userIndex,
			IMessageBroker messageBroker) throws StorageException, AuthenticationToolException {
		User user = findUser(username, organization);
		if (user == null) {
			return Optional.empty();
		}
		UserUtils.updateUserInIndex(userIndex, user, null, messageBroker);
		return Optional.of(user);
	}

	/**
	 * Returns a single user in the given GitHub organization that matches the given
	 * username or {@code null} if no such user was found.
	 */
	private static @Nullable User findUser(String username,
			NamedServer<GitHubOrganizationDescription> organization) throws AuthenticationToolException {
		// A fresh client is built from the organization's stored credentials on each call.
		return findUser(username, organization.name(), createOrganizationClient(organization));
	}

	/**
	 * Returns the user or {@code null} if the user is not a member of the given
	 * organization.
	 */
	public static @Nullable User findUser(String username, String organizationName,
			GitHubAuthClient client) throws AuthenticationToolException {
		try {
			// Membership is checked first, so users outside the organization are never fetched or
			// converted.
			if (!client
					.isUserMemberOfOrganization(organizationName, username)) {
				// If the user is not in the organization, don't import them.
				return null;
			}
			GitHubUser user = client.getUser(username);
			return convertGitHubUser(user, organizationName);
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException("Fetching user failed!", e);
		}
	}

	private static User convertGitHubUser(GitHubUser user,
			String organizationName) {
		Pair<String, String> fullName = GitHubUtils.parseFullName(user.getName());
		String authenticator = "GitHubOAuth";
		if (!StringUtils.isEmpty(organizationName)) {
			authenticator = AuthenticationToolUtils.buildAuthenticator(authenticator, organizationName);
		}
		// A user with no public e-mail gets an empty address rather than null.
		String userEmail = StringUtils.emptyIfNull(user.getEmail());
		User melnevoUser = new User(user.getLogin(), fullName.getFirst(), fullName.getSecond(),
				userEmail, authenticator);
		melnevoUser.addAliases(getGitHubNoReplyUserEmail(user));
		return melnevoUser;
	}

	/**
	 * Returns the no reply e-mail used for commits on GitHub.
	 * <p>
	 * When a user changes their username on Github, the commits with the old
	 * username are now linked to the new (current) Github user account. Therefore,
	 * the login name must be used to create this no reply e-mail address.
	 */
	private static String getGitHubNoReplyUserEmail(GitHubUser gitHubUser) {
		return gitHubUser.getId() + "+" + gitHubUser.getLogin() + "@users.noreply.github.com";
	}

	/**
	 * Returns the {@link UserGroup} for the given GitHub team name or throws an
	 * {@link AuthenticationToolException} if no such group was found.
	 */
	public static UserGroup findTeam(String teamName, NamedServer<GitHubOrganizationDescription> organization)
			throws AuthenticationToolException {
		Optional<GitHubTeam> team = getTeam(teamName, organization);
		if (team.isEmpty()) {
			throw new AuthenticationEntityNotFoundException("Group '" + teamName + "' was not found!");
		}
		// The GitHub team's name becomes the group name, and the requested team name becomes its
		// remote group.
		return new UserGroup(team.get().name(), EAuthenticationTool.GITHUB, teamName, organization.name());
	}

	/**
	 * Returns the list of usernames in the given GitHub team or an empty list if no
	 * such team was found.
	 */
	public static List<String> getUserNamesFromGroup(NamedServer<GitHubOrganizationDescription> organization,
			UserGroup group) throws AuthenticationToolException {
		Optional<GitHubTeam> team = getTeam(group.getName(), organization);
		if (team.isEmpty()) {
			return CollectionUtils.emptyList();
		}
		GitHubAuthClient client = createOrganizationClient(organization);
		try {
			// The team is looked up under the organization in the server description, not under
			// organization.name().
			List<GitHubUser> users = client.getTeamMembers(organization.serverDescription().organizationName,
					team.get());
			return CollectionUtils.map(users, Account::getLogin);
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException("Fetching users from group '" + group.getName() + "' failed!", e);
		}
	}

	/**
	 * Returns the set of Melnevo groups to which a given Melnevo {@link User}
	 * belongs by querying the remote GitHub server on which he is registered.
	 */
	public static Set<String> getGroupsOfUser(
			NamedServer<GitHubOrganizationDescription> organization, User user) throws AuthenticationToolException {
		String organizationName = organization.serverDescription().organizationName;
		String username = user.getUsername();
		// This throws rather than returning an empty set, so callers can tell a removed user from
		// one with no teams.
		if (findUser(user.getUsername(), organization) == null) {
			throw new AuthenticationEntityNotFoundException(
					"User '%s' is not part of the GitHub organization '%s'.".formatted(username, organizationName));
		}
		Set<String> result = new HashSet<>();
		GitHubAuthClient client = createOrganizationClient(organization);
		try {
			// One membership request is made per team of the configured organization.
			List<GitHubTeam> teams = client.getOrganizationTeams(organizationName);
			for (GitHubTeam team : teams) {
				if (client.isUserMemberOfTeam(organizationName, team, username)) {
					result.add(team.name());
				}
			}
			return result;
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException("Fetching user groups failed!", e);
		}
	}

	/**
	 * Returns the team for the given organization and team name or an empty
	 * {@link Optional} if no such team exists.
	 */
	private static Optional<GitHubTeam> getTeam(String teamName,
			NamedServer<GitHubOrganizationDescription> organization) throws AuthenticationToolException {
		GitHubAuthClient client = createOrganizationClient(organization);
		try {
			List<GitHubTeam> teams = client.getOrganizationTeams(organization.serverDescription().organizationName);
			for (GitHubTeam team : teams) {
				// The match is exact and case-sensitive, and the first matching team wins.
				if (team.name().equals(teamName)) {
					return Optional.of(team);
				}
			}
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException("Fetching group failed!", e);
		}
		return Optional.empty();
	}

	/** Whether the given team exists in the GitHub organization. */
	public static boolean teamExists(NamedServer<GitHubOrganizationDescription> organization, String teamName)
			throws AuthenticationToolException {
		return getTeam(teamName, organization).isPresent();
	}

	/** Requests an access token for a user with the given authentication code. */
	public static String requestAccessToken(String authenticationCode,
			GitHubApplicationDescription applicationDescription) throws ServiceCallException {
		// The client has no credentials and uses the server URL as given, not the API base URL,
		// because the code exchange identifies the app by client id and secret.
		GitHubAuthClient client = new GitHubAuthClient(applicationDescription.serverUrl, null, null, LOGGER);
		return client.requestUserAccessToken(applicationDescription.clientId,
				applicationDescription.clientSecret, authenticationCode);
	}

	/**
	 * Synchronizes team memberships: creates missing Melnevo groups for GitHub
	 * teams and adds/removes the user from relevant groups based on their current
	 * team memberships on GitHub.
	 */
	private static void synchronizeUserTeamMemberships(GitHubAuthClient authClient,
													  User melnevoUser, String githubUsername,
													  GitHubApplicationDescription application, UserGroupIndex groupIndex)
			throws StorageException, AuthenticationToolException {
		List<String> allowedOrganizations = application.getAllowedOrganizations();
		// With no allowed organizations there is nothing to scope the groups to, so existing
		// memberships are left untouched.
		if (allowedOrganizations.isEmpty()) {
			LOGGER.debug("No allowed organizations configured for GitHub app {}, skipping team synchronization",
					application.urlName);
			return;
		}

		List<GitHubAuthClient.OrganizationTeam> userTeams;
		try {
			userTeams = authClient.getUserTeams(allowedOrganizations, githubUsername);
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException(
					"Failed to fetch team memberships for user '" + githubUsername + "' from GitHub.", e);
		}

		Set<String> currentGroupsForUser = new HashSet<>();
		// This holds every group, not only GitHub ones. It is used to detect name clashes with
		// groups from other sources.
		List<UserGroup> internalGroups = groupIndex.getAllUserGroups().getSecondList();
		// Only groups from this tool and these organizations are candidates for removal, so
		// memberships in manually managed groups are never dropped.
		List<UserGroup> allTsGroupsForThisApp = groupIndex.getAllUserGroups().getSecondList().stream()
				.filter(group -> group.originatesFrom(EAuthenticationTool.GITHUB, allowedOrganizations))
				.collect(CollectionUtils.toArrayList());
		for (GitHubAuthClient.OrganizationTeam orgTeam : userTeams) {
			Optional<UserGroup> groupForThisTeam = createMelnevoGroupForGitHubTeamSafe(application,
					groupIndex, orgTeam.team().name(), orgTeam.organizationName(), internalGroups,
					allTsGroupsForThisApp);

			// Add to current groups and to the groups to check
			groupForThisTeam.ifPresent(group -> {
				currentGroupsForUser.add(group.getName());
				// A newly created group is appended so the check below also sees it. A group
				// already listed may be added twice, which only repeats the same add decision.
				groupForThisTeam.ifPresent(allTsGroupsForThisApp::add);
			});
		}

		// Any candidate group not produced from the user's current teams is scheduled for removal.
		UserGroupCheckResult userMembershipCheck = checkGroupMembershipForSingleUser(melnevoUser,
				currentGroupsForUser, allTsGroupsForThisApp);

		UserGroupUtils.addUserToGroups(melnevoUser, userMembershipCheck.groupsToAdd(), groupIndex);
		UserGroupUtils.removeUserFromGroups(melnevoUser, userMembershipCheck.groupsToRemove(), groupIndex);

		LOGGER.debug("Synchronized team memberships for user {}: added to {} groups, removed from {} groups",
				githubUsername, userMembershipCheck.groupsToAdd().size(),
				userMembershipCheck.groupsToRemove().size());
	}

	/** Creates a TS group for the given GitHub team if it does not yet exist. */
	public static Optional<UserGroup> createMelnevoGroupForGitHubTeamSafe(GitHubApplicationDescription application,
			UserGroupIndex groupIndex, String githubTeamName, String organizationName, List<UserGroup> internalGroups,
			List<UserGroup> allTsGroupsForThisApp) throws StorageException {
		String tsGroupName = buildGroupName(application, githubTeamName, organizationName);

		/* If we create the groups automatically, we have to ensure that no group that
		 * does not originate from this app already exists with the same name. */
		if (application.createTeamGroupsAutomatically) {
			boolean groupExistsButIsNotFromThisApp = internalGroups.stream()
					.anyMatch(group -> group.getName().equals(tsGroupName)
							&& !group.originatesFrom(EAuthenticationTool.GITHUB, application.getAllowedOrganizations()));
			if (groupExistsButIsNotFromThisApp) {
				LOGGER.error(
						"Skipping team '{}' from organization '{}' because a manually created group with name '{}' already exists (createTeamGroupsAutomatically is enabled)",
						githubTeamName, organizationName, tsGroupName);
				return Optional.empty();
			}
		}

		// With automatic creation off, no team maps to a group. Sync then can only remove
		// memberships.
		if (!application.createTeamGroupsAutomatically) {
			return Optional.empty();
		}

		// group creation with auto flag and no group with the same name exists yet:

		UserGroup groupToCreateOrUpdate = allTsGroupsForThisApp.stream().filter(
								group -> githubTeamName.equals(group.getRemoteGroup())
										&& organizationName.equals(group.getRemoteServer()))
						.findFirst().orElse(null);
		if (groupToCreateOrUpdate == null) {
			groupToCreateOrUpdate = createNewGroup(groupIndex, githubTeamName, organizationName, tsGroupName);
		}
		return Optional.of(groupToCreateOrUpdate);
	}

	private static @NonNull String buildGroupName(GitHubApplicationDescription application, String githubTeamName,
			String organizationName) {
		// Example: prefix "gh_", organization "acme" and team "dev" give "gh_acme_dev".
		return application.teamGroupPrefix + organizationName + "_" + githubTeamName;
	}

	private static UserGroup createNewGroup(UserGroupIndex groupIndex, String githubTeamName, String organizationName,
			String tsGroupName) throws StorageException {
		UserGroup groupToCreateOrUpdate;
		groupToCreateOrUpdate = new UserGroup(tsGroupName, EAuthenticationTool.GITHUB, githubTeamName, organizationName);

		// The lock is taken inside try, so if lock() itself throws, unlock() in finally runs
		// without the lock being held.
		Lock lock = groupIndex.getUpdateLock();
		try {
			lock.lock();
			groupIndex.setGroup(groupToCreateOrUpdate);
			LOGGER.info("Created Melnevo group '{}' for GitHub team '{}' in organization '{}'", tsGroupName,
					githubTeamName, organizationName);
			AuditLogs.createUserGroup(groupToCreateOrUpdate.getName(),
					CollectionUtils.asUnmodifiable(Collections.emptySet()));
		} finally {
			lock.unlock();
		}
		return groupToCreateOrUpdate;
	}

	/**
	 * Checks which groups the given user should be added to and removed from based
	 * on their current team memberships on GitHub.
	 */
	public static UserGroupCheckResult checkGroupMembershipForSingleUser(User melnevoUser,
			Set<String> currentGroupsOfUser, List<UserGroup> allGroupsToCheck) {
		List<String> groupsToAdd = new ArrayList<>();
		List<String> groupsToRemove = new ArrayList<>();
		for (UserGroup group : allGroupsToCheck) {
			String username = melnevoUser.getUsername();
			boolean userInGroup = group.containsUser(username);

			// Matching is by group name, so the names in currentGroupsOfUser must be built the
			// same way as the group names.
			boolean shouldBeInGroup = currentGroupsOfUser.contains(group.getName());
			if (userInGroup && !shouldBeInGroup) {
				groupsToRemove.add(group.getName());
			} else if (!userInGroup && shouldBeInGroup) {
				groupsToAdd.add(group.getName());
			}
		}
		return new UserGroupCheckResult(groupsToAdd, groupsToRemove);
	}

	/**
	 * Contains the result of a group membership check: lists of groups to add/remove
	 * the user to/from.
	 */
	public record UserGroupCheckResult(List<String> groupsToAdd, List<String> groupsToRemove) {
	}

	/**
	 * Creates an authenticated client for a specific organization using GitHub App
	 * installation token.
	 */
	public static GitHubAuthClient createApplicationClientForOrganization(NamedApplication application,
			String organizationName, AccessTokenIndex accessTokenIndex)
			throws AuthenticationToolException, StorageException {
		GitHubApplicationDescription description = application.applicationDescription();
		GitHubAppClient appClient = new GitHubAppClient(description, accessTokenIndex, LOGGER);

		try {
			// The installation is matched case-insensitively by account login. If the app is not
			// installed there, this throws rather than falling back.
			long installationId = appClient.getAllInstallations().stream()
					.filter(installation -> installation.getAccountName().equalsIgnoreCase(organizationName))
					.findFirst()
					.map(Installation::getId)
					.orElseThrow(() -> new AuthenticationEntityNotFoundException(
							"GitHub App is not installed in organization '" + organizationName + "'."));

			String installationToken = appClient.getOrCreateInstallationToken(installationId);
			// The client authenticates as the app installation, independent of any user token.
			return new GitHubAuthClient(GitHubUtils.getApiBaseUrl(application.applicationDescription().serverUrl), null,
					installationToken, LOGGER);
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException(
					"Failed to create GitHub client for organization '" + organizationName + "'.", e);
		}
	}

	/**
	 * Returns the list of usernames in the given GitHub team using GitHub App
	 * authentication.
	 */
	public static Set<String> getUserNamesFromApplicationGroup(NamedApplication application,
															   UserGroup group, AccessTokenIndex accessTokenIndex)
			throws AuthenticationToolException, StorageException {
		String remoteGroupName = group.getRemoteGroup();
		String organizationName = group.getRemoteServer();

		// Without both the remote team and the organization, a lookup is impossible, so this
		// yields an empty set, not an error.
		if (StringUtils.isEmpty(remoteGroupName) || StringUtils.isEmpty(organizationName)) {
			LOGGER.warn("Group {} does not have valid remote group mapping (remoteGroup={}, remoteServer={})",
					group.getName(), remoteGroupName, organizationName);
			return CollectionUtils.emptySet();
		}

		GitHubAuthClient client = createApplicationClientForOrganization(application, organizationName,
				accessTokenIndex);
		try {
			List<GitHubTeam> teams = client.getOrganizationTeams(organizationName);
			Optional<GitHubTeam> team = teams.stream().filter(t -> t.name().equals(remoteGroupName))
					.findFirst();
			if (team.isEmpty()) {
				LOGGER.warn("Team {} not found in organization {}", remoteGroupName, organizationName);
				return CollectionUtils.emptySet();
			}

			List<GitHubUser> users = client.getTeamMembers(organizationName, team.get());
			return new HashSet<>(CollectionUtils.map(users, Account::getLogin));
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException(
					"Fetching users from team '" + remoteGroupName + "' failed in organization '" + organizationName
							+ "'.", e);
		}
	}

	/**
	 * Finds a user in the given GitHub application's allowed organizations using
	 * GitHub App authentication.
	 */
	public static Optional<User> findUserInApplication(String username,
													  NamedApplication application, AccessTokenIndex accessTokenIndex)
			throws AuthenticationToolException, StorageException {
		List<String> allowedOrganizations = application.applicationDescription().getAllowedOrganizations();

		// Organizations are tried in configured order, and the first one where the user is a
		// member wins.
		for (String organizationName : allowedOrganizations) {
			GitHubAuthClient client = createApplicationClientForOrganization(application, organizationName,
					accessTokenIndex);
			try {
				if (!client.isUserMemberOfOrganization(organizationName, username)) {
					continue;
				}
				GitHubUser user = client.getUser(username);
				return Optional.of(convertGitHubUser(user, organizationName));
			} catch (ServiceCallException e) {
				LOGGER.debug("Failed to fetch user {} from organization {}: {}", username, organizationName,
						e.getMessage());
			}
		}
		return Optional.empty();
	}

	private GitHubAuthenticationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
