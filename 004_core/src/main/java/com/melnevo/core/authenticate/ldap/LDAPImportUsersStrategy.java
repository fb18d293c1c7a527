/*
 * Imports one user by name from an LDAP server, updating or creating the stored user through
 * LDAPUtils with the option index, user index and message broker given at construction.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.ImportUsersStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

import java.util.List;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

class LDAPImportUsersStrategy extends ImportUsersStrategyBase<LDAPServerDescription> {

	private final ServerOptionIndex optionIndex;
	private final UserIndex userIndex;
	private final IMessageBroker messageBroker;

	public LDAPImportUsersStrategy(NamedServer<LDAPServerDescription> server, ServerOptionIndex optionIndex,
			UserIndex userIndex, IMessageBroker messageBroker) {
		super(server);
		this.optionIndex = optionIndex;
		this.userIndex = userIndex;
		this.messageBroker = messageBroker;
	}

	@Override
	public List<User> importUser(String userName) throws StorageException, AuthenticationToolException {
		// The list from LDAPUtils goes through CollectionUtils.emptyListIfEmpty before it is
		// returned; the user name is passed on without checks here.
		return CollectionUtils.emptyListIfEmpty(
				LDAPUtils.updateOrImportUser(userName, getServer().serverDescription(), getServer().name(), userIndex,
						optionIndex, messageBroker));
	}

}
