/*
 * Answers user-name auto-completion for one LDAP server by passing the server's description, the
 * typed prefix and the result limit to LDAPUtils.listUserNamesWithPrefix.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AutoCompletionStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import java.util.List;

/**
 * Gets auto completions for user names from the configured LDAP server.
 */
/* package */ class LDAPUserAutoCompletionStrategy extends AutoCompletionStrategyBase<LDAPServerDescription> {

	public LDAPUserAutoCompletionStrategy(NamedServer<LDAPServerDescription> server) {
		super(server);
	}

	@Override
	protected List<String> getAutoCompletions(String toComplete, int limit) throws AuthenticationToolException {
		return LDAPUtils.listUserNamesWithPrefix(getServer().serverDescription(), toComplete, limit);
	}
}
