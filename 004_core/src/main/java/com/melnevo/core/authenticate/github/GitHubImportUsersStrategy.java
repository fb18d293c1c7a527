/*
 * Imports or updates one GitHub user by name through GitHubAuthenticationUtils.updateOrImportUser.
 * It uses the server held by the base class along with the user index and message broker stored
 * here.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.ImportUsersStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

import java.util.List;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Strategy for importing users from GitHub. */
class GitHubImportUsersStrategy extends ImportUsersStrategyBase<GitHubOrganizationDescription> {

	/**
	 * Kept in fields because the base constructor takes only the server, yet the update-or-import
	 * call needs both.
	 */
	private final UserIndex userIndex;
	private final IMessageBroker messageBroker;

	public GitHubImportUsersStrategy(NamedServer<GitHubOrganizationDescription> server, UserIndex userIndex, IMessageBroker messageBroker) {
		super(server);
		this.userIndex = userIndex;
		this.messageBroker = messageBroker;
	}

	/** {@inheritDoc} */
	@Override
	public List<User> importUser(String gitHubUsername) throws StorageException, AuthenticationToolException {
		// The utility's result passes through CollectionUtils.emptyListIfEmpty before it is
		// returned. Storage and authentication failures propagate unchanged.
		return CollectionUtils.emptyListIfEmpty(
				GitHubAuthenticationUtils.updateOrImportUser(gitHubUsername, getServer(), userIndex, messageBroker));
	}
}
