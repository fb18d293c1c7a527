/*
 * Synchronizes a single user by username against the GitHub organization server, importing or
 * updating the user through GitHubUtils.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.SynchronizeUsersStrategyBase;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

import java.util.Optional;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * {@link SynchronizeUsersStrategyBase} for GitHub.
 */
class GitHubSynchronizeUsersStrategy extends SynchronizeUsersStrategyBase<GitHubOrganizationDescription> {

	/**
	 * Kept here because the base constructor takes only the server and user index, while
	 * updateOrImportUser also needs the broker.
	 */
	private final IMessageBroker messageBroker;

	public GitHubSynchronizeUsersStrategy(NamedServer<GitHubOrganizationDescription> server, UserIndex userIndex,
			IMessageBroker messageBroker) {
		super(server, userIndex);
		this.messageBroker = messageBroker;
	}

	@Override
	public Optional<String> synchronizeUser(User user) throws StorageException, AuthenticationToolException {
		// Looks the user up by username. An empty Optional from the import stays empty; otherwise
		// the synchronized user's username is returned.
		return GitHubUtils.updateOrImportUser(user.getUsername(), getServer(), userIndex, messageBroker)
				.map(User::getUsername);
	}

	@Override
	protected String getAuthenticatorIdentifier() {
		// Fixed identifier for GitHub OAuth reported to the base class.
		return "GitHubOAuth";
	}

}
