/*
 * Imports or refreshes a single Melnevo user from a GitHub application. importUser looks the name
 * up through the application using the access token index, then either updates an existing
 * GitHub-authenticated user or creates a new one with the application's default groups. It returns
 * a one-element list with the imported user, or an empty list when nothing was imported.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.IImportUsersStrategy;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Strategy for importing a {@link User} from GitHub. This strategy defines how the users are imported from
 * GitHub.
 */
class GitHubApplicationImportUsersStrategy implements IImportUsersStrategy {

	private static final Logger LOGGER = LogManager.getLogger();

	private final NamedApplication application;
	private final UserIndex userIndex;
	private final UserGroupIndex groupIndex;
	private final IMessageBroker messageBroker;
	private final AccessTokenIndex accessTokenIndex;

	public GitHubApplicationImportUsersStrategy(NamedApplication application, UserIndex userIndex,
												UserGroupIndex groupIndex, IMessageBroker messageBroker,
												AccessTokenIndex accessTokenIndex) {
		this.application = application;
		this.userIndex = userIndex;
		this.groupIndex = groupIndex;
		this.messageBroker = messageBroker;
		this.accessTokenIndex = accessTokenIndex;
	}

	@Override
	public List<User> importUser(String username) throws AuthenticationToolException, StorageException {
		LOGGER.debug("Importing user '{}' from GitHub application '{}'", username, application.name());
		User userToCreate = GitHubAuthenticationUtils
				.findUserInApplication(username, application, accessTokenIndex).orElse(null);
		// An empty list, not an exception, signals that the user was not found in any allowed
		// organization.
		if (userToCreate == null) {
			LOGGER.warn("User '{}' not found in any allowed GitHub organization", username);
            return new ArrayList<>();
		}

		User existingUser = userIndex.getUser(username);
		if (existingUser != null) {
			 // Only users whose authenticator ends with "GitHubOAuth" are overwritten; a user with
			 // no authenticator or a different one is left untouched and an empty list is
			 // returned.
			 if (existingUser.getAuthenticator() == null || !existingUser.getAuthenticator().endsWith("GitHubOAuth")) {
				LOGGER.warn(
						"User '{}' is already present in Melnevo, but has different authenticator {}. Skipping import",
						username, existingUser.getAuthenticator());
				return new ArrayList<>();
			}
			// Updating an existing user leaves its group memberships alone; default groups are
			// applied only to newly created users.
			UserUtils.updateUserInIndex(userIndex, userToCreate, null, messageBroker);
			LOGGER.debug("Updated user '{}' from GitHub", username);
		} else {
			// Groups are added to the user object before it is stored, so the new index entry
			// already carries the default groups; an empty groups setting adds none.
			UserGroupUtils.addUserToGroups(userToCreate, application.applicationDescription().getGroups(), groupIndex);
			userIndex.setUser(userToCreate, messageBroker);
			LOGGER.info("Created user '{}' from GitHub", username);
		}
		return List.of(userToCreate);
	}
}
