/*
 * Supplies the LDAP-specific steps of group import to the shared base: finding a group by name on
 * one server and listing its members grouped by server. The base receives the group and user
 * indexes, the message broker and a function mapping an authentication tool to its provider.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.ImportGroupsStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;
import com.unboundid.ldap.sdk.LDAPException;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.function.FunctionWithException;

class LDAPImportGroupsStrategy extends ImportGroupsStrategyBase<LDAPServerDescription> {

	/**
	 * Used only for the member lookup, where it is handed to LDAPUtils.getUsersInGroup.
	 */
	private final ServerOptionIndex optionIndex;

	public LDAPImportGroupsStrategy(NamedServer<LDAPServerDescription> server, UserGroupIndex groupIndex,
			UserIndex userIndex, ServerOptionIndex optionIndex, IMessageBroker messageBroker,
			FunctionWithException<EAuthenticationTool, IAuthenticationToolProvider, StorageException> toolProviderFactory) {
		super(server, groupIndex, userIndex, messageBroker, toolProviderFactory);
		this.optionIndex = optionIndex;
	}

	@Override
	protected UserGroup findGroup(String groupName) throws AuthenticationToolException {
		// Looks up the group with this strategy's server description and server name.
		return LDAPUtils.findGroup(groupName, getServer().serverDescription(), getServer().name());
	}

	@Override
	protected ListMap<NamedServer<LDAPServerDescription>, String> getUsersInGroup(UserGroup group)
			throws StorageException, AuthenticationToolException {
		try {
			// LDAP errors become AuthenticationToolException with the cause kept; StorageException
			// passes through unchanged.
			return LDAPUtils.getUsersInGroup(getServer().name(), getServer().serverDescription(), group, optionIndex);
		} catch (LDAPException e) {
			throw new AuthenticationToolException("Group import failed", e);
		}
	}

}
