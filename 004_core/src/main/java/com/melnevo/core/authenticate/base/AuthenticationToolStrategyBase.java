package com.melnevo.core.authenticate.base;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class for all strategies of an authentication tool.
 *
 * @param <ServerDescription>
 * 		Type of the server configuration state (i.e. LDAP, TFS or Crowd server configuration)
 */
public abstract class AuthenticationToolStrategyBase<ServerDescription extends ServerDescriptionBase> {

	/**
	 * Server that is associated with this strategy.
	 */
	private final NamedServer<ServerDescription> server;

	/** Constructor. */
	protected AuthenticationToolStrategyBase(NamedServer<ServerDescription> namedServer) {
		// A strategy without a server is rejected at construction, so getServer never returns
		// null.
		CCSMAssert.isNotNull(namedServer);
		this.server = namedServer;
	}

	/** Returns the server this strategy is associated with. */
	protected final NamedServer<ServerDescription> getServer() {
		return server;
	}

}
