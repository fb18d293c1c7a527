package com.melnevo.core.authenticate.base;

import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for strategies that keep the users of a server in sync with Melnevo users.
 */
public abstract class SynchronizeUsersStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends AuthenticationToolStrategyBase<ServerDescription> implements ISynchronizeUsersStrategy {

	protected final UserIndex userIndex;

	protected SynchronizeUsersStrategyBase(NamedServer<ServerDescription> server, UserIndex userIndex) {
		super(server);
		this.userIndex = userIndex;
	}

	/**
	 * Filters all user based on the type of the configured authenticator (server) info and the target we were
	 * instantiated for.
	 */
	@Override
	public List<User> getUsersForServer() throws StorageException {
		return CollectionUtils.filter(userIndex.getAllUsers(), this::isUserIncluded);
	}

	private boolean isUserIncluded(User user) {
		String userAuthenticator = user.getAuthenticator();
		String strategyIdentifier = getAuthenticatorIdentifier();
		// Matches users whose authenticator starts with the strategy prefix and ends with the
		// server name. A name that is the suffix of another server name also matches.
		return userAuthenticator != null && strategyIdentifier != null && userAuthenticator.startsWith(
				strategyIdentifier) && isUserFromServer(user);
	}

	private boolean isUserFromServer(User user) {
		String authenticator = user.getAuthenticator();
		return authenticator != null && authenticator.endsWith(getServer().name());
	}

	/**
	 * Returns the prefix of the authenticator of users handled by this strategy.
	 */
	protected abstract String getAuthenticatorIdentifier();

}
