/*
 * Maps GitHub accounts and organization teams onto local users and groups through a
 * GitHubAuthClient. The OAuth login path fetches the user with that user's own token, creates a
 * local user only when creation is allowed and the user belongs to one of their visible
 * organizations, records verified e-mails as aliases, saves the user and then stores the token.
 * The organization-based methods build a client from the NamedServer's credentials and check
 * membership before importing a user or listing their teams. Every team query goes through
 * getTeam, which scans the organization's teams for an exact name match.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.github.client.GitHubAuthClient;
import com.melnevo.core.authenticate.github.dto.Account;
import com.melnevo.core.authenticate.github.dto.GitHubOrganization;
import com.melnevo.core.authenticate.github.dto.GitHubTeam;
import com.melnevo.core.authenticate.github.dto.GitHubUser;
import com.melnevo.core.authenticate.github.index.OAuthTokenIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

public class GitHubAuthenticationUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The API base URL is derived from the server's name, and the client authenticates with the
	 * configured username and password rather than a user token.
	 */
	private static GitHubAuthClient createOrganizationClient(
			NamedServer<GitHubOrganizationDescription> organization) {
		return new GitHubAuthClient(GitHubUtils.getApiBaseUrl(organization.name()),
				organization.serverDescription().username, organization.serverDescription().password, LOGGER);
	}

	/**
	 * Returns empty when the GitHub login has no local user and either creation on first login is
	 * off or the user belongs to none of their organizations; an existing local user skips the
	 * membership check entirely.
	 */
	public static Optional<User> getOrCreateAuthenticatedUser(String accessToken, String serverUrl,
															  GitHubApplicationDescription description,
															  UserIndex userIndex, UserGroupIndex groupIndex,
															  OAuthTokenIndex oAuthTokenIndex,
															  IMessageBroker messageBroker)
			throws StorageException, AuthenticationToolException {
		// No username is given and the access token takes the password slot, so every call below
		// acts as the logged-in GitHub user.
		GitHubAuthClient client = new GitHubAuthClient(GitHubUtils.getApiBaseUrl(serverUrl), null, accessToken, LOGGER);
		GitHubUser user;
		try {
			user = client.getUser();
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException("Failed to get authenticated GitHub user from " + serverUrl + ".",
					e);
		}
		// Local users are matched by taking the GitHub login as the username.
		User melnevoUser = userIndex.getUser(user.getLogin());
		if (melnevoUser == null) {
			// Because of short-circuiting, the organization calls to GitHub are only made when
			// creation on first login is enabled.
			if (!description.createUserOnFirstLogin || !userIsMemberOfGithubOrganization(description, user, client)) {
				return Optional.empty();
			}
			// A null organization name yields the plain "GitHubOAuth" authenticator.
			melnevoUser = convertGitHubUser(user, null);
			UserGroupUtils.addUserToGroups(melnevoUser, description.getGroups(), groupIndex);
		}
		// This runs for existing users too, so aliases are refreshed on every login before the
		// user is saved.
		addEmailsToAliases(client, melnevoUser, user);
		userIndex.setUser(melnevoUser, messageBroker);

		// Store the OAuth token of the user
		oAuthTokenIndex.storeUserOAuthToken(melnevoUser.getUsername(),
				new OAuthTokenIndex.OAuthToken(user.getLogin(), accessToken));

		return Optional.of(melnevoUser);
	}

	/**
	 * Only organizations returned for the user's own token are checked; this returns true at the
	 * first one the user is a member of and false for an empty list.
	 */
	private static boolean userIsMemberOfGithubOrganization(GitHubApplicationDescription description, GitHubUser user,
															GitHubAuthClient client)
			throws AuthenticationToolException {
		try {
			List<GitHubOrganization> organizations = client.getOrganizations();
			for (GitHubOrganization organization : organizations) {
				if (client.isUserMemberOfOrganization(organization, user)) {
					return true;
				}
			}
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException(
					"Could not retrieve organizations or members for organization for Github application " + description.urlName, e);
		}
		return false;
	}

	private static void addEmailsToAliases(GitHubAuthClient client, User melnevoUser,
										   GitHubUser gitHubUser) throws AuthenticationToolException {
		List<String> emails;
		try {
			emails = new ArrayList<>(client.getVerifiedUserEMails());
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException("Failed to get verified user email addresses from GitHub.", e);
		}
		// The primary address is dropped so it is not also stored as an alias; List.remove drops
		// only its first occurrence.
		if (!StringUtils.isEmpty(melnevoUser.getEmailAddress())) {
			emails.remove(melnevoUser.getEmailAddress());
		}
		melnevoUser.addAliases(emails);

		// The noreply address is added on every login, and convertGitHubUser already adds it for
		// newly created users.
		melnevoUser.addAliases(getGitHubNoReplyUserEmail(gitHubUser));
	}

	/**
	 * Returns empty when the user is not a member of the configured organization; otherwise the
	 * converted user is written to the index.
	 */
	public static Optional<User> updateOrImportUser(String username,
													NamedServer<GitHubOrganizationDescription> organization,
													UserIndex userIndex, IMessageBroker messageBroker)
			throws StorageException, AuthenticationToolException {

		User user = findUser(username, organization);

		if (user == null) {
			return Optional.empty();
		}

		UserUtils.updateUserInIndex(userIndex, user, null, messageBroker);

		return Optional.of(user);
	}

	/**
	 * Membership is checked before the user's details are fetched, and a non-member gives null
	 * rather than an exception.
	 */
	private static @Nullable User findUser(String username,
										   NamedServer<GitHubOrganizationDescription> organization)
			throws AuthenticationToolException {

		GitHubAuthClient client = createOrganizationClient(organization);
		try {
			if (!client.isUserMemberOfOrganization(organization.serverDescription().organizationName, username)) {
				return null;
			}
			GitHubUser user = client.getUser(username);
			return convertGitHubUser(user, organization.name());
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException("Fetching user failed!", e);
		}
	}

	/**
	 * With a non-empty organization name the authenticator is built from "GitHubOAuth" and that
	 * name; a missing GitHub e-mail becomes an empty string.
	 */
	private static User convertGitHubUser(GitHubUser user, String organizationName) {
		Pair<String, String> fullName = GitHubUtils.parseFullName(user.getName());
		String authenticator = "GitHubOAuth";
		if (!StringUtils.isEmpty(organizationName)) {
			authenticator = AuthenticationToolUtils.buildAuthenticator(authenticator, organizationName);
		}
		String userEmail = StringUtils.emptyIfNull(user.getEmail());
		User melnevoUser =
				new User(user.getLogin(), fullName.getFirst(), fullName.getSecond(), userEmail, authenticator);
		melnevoUser.addAliases(getGitHubNoReplyUserEmail(user));
		return melnevoUser;
	}

	private static String getGitHubNoReplyUserEmail(GitHubUser gitHubUser) {
		return gitHubUser.getId() + "+" + gitHubUser.getLogin() + "@users.noreply.github.com";
	}

	/**
	 * Throws AuthenticationEntityNotFoundException when no team name matches exactly; otherwise
	 * the group takes the team's name and records teamName and the server name.
	 */
	public static UserGroup findTeam(String teamName, NamedServer<GitHubOrganizationDescription> organization)
			throws AuthenticationToolException {
		Optional<GitHubTeam> team = getTeam(teamName, organization);
		if (team.isEmpty()) {
			throw new AuthenticationEntityNotFoundException("Group " + teamName + " was not found!");
		}
		return new UserGroup(team.get().name(), EAuthenticationTool.GITHUB, teamName, organization.name());
	}

	/**
	 * The team is looked up by the group's name, and an unknown team gives an empty list instead
	 * of an error. The member list is fetched with a second client built from the same
	 * organization credentials.
	 */
	public static List<String> getUserNamesFromGroup(NamedServer<GitHubOrganizationDescription> organization,
													 UserGroup group) throws AuthenticationToolException {
		Optional<GitHubTeam> team = getTeam(group.getName(), organization);
		if (team.isEmpty()) {
			return CollectionUtils.emptyList();
		}

		GitHubAuthClient client = createOrganizationClient(organization);
		try {
			List<GitHubUser> users =
					client.getTeamMembers(organization.serverDescription().organizationName, team.get());
			return CollectionUtils.map(users, Account::getLogin);
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException("Fetching users from group '" + group.getName() + "' failed!", e);
		}
	}

	/**
	 * Throws AuthenticationEntityNotFoundException when the user is not an organization member;
	 * otherwise each organization team is checked with its own membership call, so the number of
	 * requests grows with the team count.
	 */
	public static Set<String> getGroupsOfUser(NamedServer<GitHubOrganizationDescription> organization,
											  User user) throws AuthenticationToolException {

		String organizationName = organization.serverDescription().organizationName;
		String username = user.getUsername();

		if (findUser(user.getUsername(), organization) == null) {
			throw new AuthenticationEntityNotFoundException(
					"User '%s' is not part of the GitHub organization: %s".formatted(username, organizationName));
		}

		Set<String> result = new HashSet<>();
		GitHubAuthClient client = createOrganizationClient(organization);
		try {
			List<GitHubTeam> teams = client.getOrganizationTeams(organization.serverDescription().organizationName);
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
	 * The comparison is case-sensitive, and the first team with an equal name wins; no match
	 * yields empty.
	 */
	private static Optional<GitHubTeam> getTeam(String teamName,
												NamedServer<GitHubOrganizationDescription> organization)
			throws AuthenticationToolException {
		GitHubAuthClient client = createOrganizationClient(organization);
		try {
			List<GitHubTeam> teams = client.getOrganizationTeams(organization.serverDescription().organizationName);
			for (GitHubTeam team : teams) {
				if (team.name().equals(teamName)) {
					return Optional.of(team);
				}
			}
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException("Fetching group failed!", e);
		}
		return Optional.empty();
	}

	public static boolean teamExists(NamedServer<GitHubOrganizationDescription> organization, String teamName)
			throws AuthenticationToolException {
		return getTeam(teamName, organization).isPresent();
	}

	/**
	 * The client has no credentials and uses the server URL as given rather than through
	 * getApiBaseUrl; it exchanges the authorization code with the application's client id and
	 * secret. Unlike the other methods, a ServiceCallException is passed on unwrapped.
	 */
	public static String requestAccessToken(String authenticationCode,
											GitHubApplicationDescription applicationDescription)
			throws ServiceCallException {
		GitHubAuthClient client = new GitHubAuthClient(applicationDescription.serverUrl, null, null, LOGGER);
		return client.requestUserAccessToken(applicationDescription.clientId, applicationDescription.clientSecret,
				authenticationCode);
	}

}
