/*
 * Refreshes one stored user from a Crowd server by re-running the import by username, and reports
 * whether the user still exists there. Users are updated through the user index from
 * SynchronizeUsersStrategyBase and the broker stored here.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.SynchronizeUsersStrategyBase;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;

class CrowdSynchronizeUsersStrategy extends SynchronizeUsersStrategyBase<CrowdServerDescription> {

	private static final Logger LOGGER = LogManager.getLogger();
	private final IMessageBroker messageBroker;

	public CrowdSynchronizeUsersStrategy(NamedServer<CrowdServerDescription> server, UserIndex userIndex,
										 IMessageBroker messageBroker) {
		super(server, userIndex);
		this.messageBroker = messageBroker;
	}

	@Override
	public Optional<String> synchronizeUser(User user) throws StorageException, AuthenticationToolException {
		// The same call the import strategy uses, so a user that is missing locally but present on
		// Crowd is stored as well.
		Optional<User> updatedUser = CrowdUtils.updateOrImportUser(user.getUsername(), getServer(), userIndex,
				messageBroker);
		// An empty result means the user is gone from Crowd. It is logged and returned as empty,
		// leaving the reaction to the caller.
		if (updatedUser.isEmpty()) {
			LOGGER.warn("User was not found on server: " + user.getUsername());
			return Optional.empty();
		}

		// Returns the username of the user passed in rather than of the updated one. For example,
		// syncing "alice" successfully yields Optional "alice".
		return Optional.of(user.getUsername());
	}

	@Override
	protected String getAuthenticatorIdentifier() {
		return CrowdAuthenticator.IDENTIFIER;
	}

}
