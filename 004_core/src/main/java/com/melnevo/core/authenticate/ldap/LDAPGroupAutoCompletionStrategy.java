/*
 * Offers LDAP group names for auto completion by passing the typed prefix and the result limit to
 * LDAPUtils, using the description of the server this strategy was built for.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AutoCompletionStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import java.util.List;

/**
 * Auto completion strategy searching for groups in an LDAP server.
 */
class LDAPGroupAutoCompletionStrategy extends AutoCompletionStrategyBase<LDAPServerDescription> {

	/** Constructor. */
	public LDAPGroupAutoCompletionStrategy(NamedServer<LDAPServerDescription> server) {
		super(server);
	}

	@Override
	protected List<String> getAutoCompletions(String toComplete, int limit) throws AuthenticationToolException {
		return LDAPUtils.listGroupNamesWithPrefix(getServer().serverDescription(), toComplete, limit);
	}

}
