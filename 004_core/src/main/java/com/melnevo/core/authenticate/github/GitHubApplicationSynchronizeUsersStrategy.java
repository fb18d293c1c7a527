/*
 * Decides which local users belong to a GitHub application and confirms that a single user is
 * still in one of its organizations. The users of an application are the members of
 * GitHub-originated groups that have a remote group and belong to the allowed organizations.
 * Synchronizing a user searches the allowed organizations in order and, at the first one where the
 * user is found, updates the stored user and reports the username.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.ISynchronizeUsersStrategy;
import com.melnevo.core.authenticate.github.client.GitHubAuthClient;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Synchronizes users imported via GitHub App.
 */
class GitHubApplicationSynchronizeUsersStrategy implements ISynchronizeUsersStrategy {

	private final NamedApplication application;

	private final UserIndex userIndex;

	private final UserGroupIndex userGroupIndex;

	private final AccessTokenIndex accessTokenIndex;

	private final IMessageBroker messageBroker;

	public GitHubApplicationSynchronizeUsersStrategy(NamedApplication application, UserGroupIndex userGroupIndex,
													 UserIndex userIndex, AccessTokenIndex accessTokenIndex,
													 IMessageBroker messageBroker) {
		this.application = application;
		this.userIndex = userIndex;
		this.userGroupIndex = userGroupIndex;
		this.accessTokenIndex = accessTokenIndex;
		this.messageBroker = messageBroker;
	}

	@Override
	public List<User> getUsersForServer() throws StorageException {
		// Unlike the group strategies, this filter also requires a non-null remote group.
		List<UserGroup> groupsForThisGitHubApp = userGroupIndex.getAllUserGroups().getSecondList().stream()
				.filter(group -> group.getRemoteGroup() != null
						&& group.originatesFrom(EAuthenticationTool.GITHUB,
						application.applicationDescription().getAllowedOrganizations()))
				.toList();

		// Collected into a set so that a user in several groups is looked up once.
		Set<String> userNames = groupsForThisGitHubApp.stream().flatMap(group -> group.getUserNames().stream())
				.collect(Collectors.toSet());

		// Usernames without a stored user come back as null and are dropped.
		return userIndex.getUsers(new ArrayList<>(userNames)).stream().filter(Objects::nonNull).toList();
	}

	@Override
	public Optional<String> synchronizeUser(User user) throws StorageException, AuthenticationToolException {
		// Check if the user still exists in allowed organizations
		Optional<String> result = Optional.empty();
		// Organizations are tried in configured order, and the loop stops at the first match, so
		// the user is updated at most once. With no allowed organizations the result is empty and
		// GitHub is not contacted. Exceptions from client creation or lookup are not caught here
		// and abort the remaining organizations.
		for (String organization : application.applicationDescription().getAllowedOrganizations()) {
			GitHubAuthClient client = GitHubAuthenticationUtils
					.createApplicationClientForOrganization(application, organization, accessTokenIndex);
			User userInOrganization = GitHubAuthenticationUtils.findUser(user.getUsername(), organization, client);
			if (userInOrganization != null) {
				UserUtils.updateUserInIndex(userIndex, user, null, messageBroker);
				result = Optional.of(user.getUsername());
				break;
			}
		}
		// Empty when the user was found in none of the allowed organizations.
		return result;
	}
}
