/*
 * Plugs TFS into the user import step, where every request fails with AuthenticationToolException
 * instead of importing.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.ImportUsersStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.user.User;

import java.util.List;

class TfsImportUsersStrategy
		extends ImportUsersStrategyBase<TfsAuthorizationServerDescription> {

	public TfsImportUsersStrategy(NamedServer<TfsAuthorizationServerDescription> server) {
		super(server);
	}

	@Override
	public List<User> importUser(String userName) throws AuthenticationToolException {
		// Thrown for any userName, including null or empty, without contacting the server.
		throw new AuthenticationToolException("Cannot import users from TFS Authorization server.");
	}

}
