/*
 * Imports one Crowd user by username for a named Crowd server. It uses the same
 * CrowdUtils.updateOrImportUser call as the Crowd user synchronization, writing through the stored
 * user index and message broker.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.ImportUsersStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

class CrowdImportUsersStrategy extends ImportUsersStrategyBase<CrowdServerDescription> {

	private final UserIndex userIndex;
	private final IMessageBroker messageBroker;

	public CrowdImportUsersStrategy(NamedServer<CrowdServerDescription> server, UserIndex userIndex,
									IMessageBroker messageBroker) {
		super(server);
		this.userIndex = userIndex;
		this.messageBroker = messageBroker;
	}

	@Override
	public List<User> importUser(String username) throws StorageException, AuthenticationToolException {
		// Updates the user if it is already stored, or imports it otherwise. An empty Optional
		// means the user was not found on the server.
		Optional<User> user = CrowdUtils.updateOrImportUser(username, getServer(), userIndex,
				messageBroker);
		// Turns the Optional into a list. The list is empty when the user was not found and
		// otherwise holds the single imported user.
		return CollectionUtils.emptyListIfEmpty(user);
	}
}
