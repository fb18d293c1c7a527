/*
 * Fills the TFS slot of the shared user synchronization without supporting it: synchronizing any
 * user throws AuthenticationToolException.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.SynchronizeUsersStrategyBase;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

import java.util.Optional;

class TfsSynchronizeUsersStrategy
		extends SynchronizeUsersStrategyBase<TfsAuthorizationServerDescription> {
	public TfsSynchronizeUsersStrategy(NamedServer<TfsAuthorizationServerDescription> server, UserIndex userIndex) {
		super(server, userIndex);
	}

	@Override
	public Optional<String> synchronizeUser(User user) throws AuthenticationToolException {
		// Thrown for every user before any server contact, so no user ID is ever returned.
		throw new AuthenticationToolException("Cannot import users from TFS Authorization server.");
	}

	@Override
	protected String getAuthenticatorIdentifier() {
		return null;
	}

}
